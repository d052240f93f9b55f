/*
 * Describes one share request: the documents to share, the file type and size, and a temporary
 * folder. A new object takes its type, size and overwrite defaults from PSSettings, while
 * shareType stays null until it is set. The OCR fields are filled lazily by getOCRDocument and
 * travel with the object when it is parceled.
 */
package com.elvotia.app.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;

public class PSShareObject implements Parcelable {
    public PSGlobal.PSShareType shareType;
    public PSGlobal.PSShareFileType shareFileType;
    public PSGlobal.PSShareFileSize shareFileSize;
    public ArrayList<PSShareDocumentBean> shareDocumentBeanList;
    public File tempShareFolder;
    /**
     * Null means the OCR subset has not been computed yet, and getOCRDocument uses that as its
     * trigger.
     */
    public ArrayList<PSShareDocumentBean> shareDocumentOcrList = null;
    /**
     * Holds the encoded byte length of allOCRText, not its character count. It stays 0, and
     * allOCRText stays empty, until getOCRDocument runs.
     */
    public long shareDocumentOcrSize = 0;
    public String allOCRText = "";
    public boolean overwriteExistingFile;

    public PSShareObject() {
        this.shareFileType = PSSettings.sharedInstance().defaultShareFileType;
        this.shareFileSize = PSSettings.sharedInstance().defaultShareFileSize;
        this.overwriteExistingFile = PSSettings.sharedInstance().overwriteExistingFile;
    }

    /**
     * Enums arrive as ordinals, with -1 for null, so reordering the constants of these enums
     * changes how parceled values map back. The field order must match writeToParcel.
     */
    protected PSShareObject(Parcel in) {
        int tmpShareType = in.readInt();
        shareType = tmpShareType == -1 ? null : PSGlobal.PSShareType.values()[tmpShareType];
        int tmpShareFileType = in.readInt();
        shareFileType = tmpShareFileType == -1 ? null : PSGlobal.PSShareFileType.values()[tmpShareFileType];
        int tmpShareFileSize = in.readInt();
        shareFileSize = tmpShareFileSize == -1 ? null : PSGlobal.PSShareFileSize.values()[tmpShareFileSize];
        shareDocumentBeanList = in.createTypedArrayList(PSShareDocumentBean.CREATOR);
        tempShareFolder = (File) in.readSerializable();
        shareDocumentOcrList = in.createTypedArrayList(PSShareDocumentBean.CREATOR);
        shareDocumentOcrSize = in.readLong();
        allOCRText = in.readString();
        overwriteExistingFile = in.readByte() != 0;
    }

    public static final Creator<PSShareObject> CREATOR = new Creator<PSShareObject>() {
        @Override
        public PSShareObject createFromParcel(Parcel in) {
            return new PSShareObject(in);
        }

        @Override
        public PSShareObject[] newArray(int size) {
            return new PSShareObject[size];
        }
    };

    public int allDocumentCount() {
        return shareDocumentBeanList.size();
    }

    /**
     * Sums the pages of every document bean, so each bean's pageList must be non-null.
     */
    public int allPageCount() {
        int pageCount = 0;
        for (PSShareDocumentBean documentBean : shareDocumentBeanList) {
            pageCount = pageCount + documentBean.pageList.size();
        }
        return pageCount;
    }

    /**
     * Runs its body only once. It selects the documents that have OCR text, joins their text with
     * newlines, trims it and then measures the encoded size. Later calls return the cached list
     * even if shareDocumentBeanList has changed.
     */
    public ArrayList<PSShareDocumentBean> getOCRDocument() {
        if (shareDocumentOcrList == null) {
            shareDocumentOcrList = new ArrayList<>();
            StringBuffer sb = new StringBuffer("");
            for (int i = 0; i < shareDocumentBeanList.size(); i++) {
                PSShareDocumentBean shareDocumentBean = shareDocumentBeanList.get(i);
                if (shareDocumentBean.hasOCRText()) {
                    shareDocumentOcrList.add(shareDocumentBean);
                    sb.append(shareDocumentBean.getOCRText()).append("\n");
                }
            }
            allOCRText = sb.toString().trim();
            try {
                // PrintWriter encodes with the default charset, so the size counts bytes; for
                // example, "é" adds 2 under UTF-8. A failure only prints the stack trace and
                // leaves the size unchanged.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                PrintWriter pw = new PrintWriter(baos);
                pw.print(allOCRText);
                pw.flush();
                pw.close();
                baos.close();
                shareDocumentOcrSize = baos.size();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return shareDocumentOcrList;
    }

    public int allOCRDocument() {
        return getOCRDocument().size();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(shareType == null ? -1 : shareType.ordinal());
        dest.writeInt(shareFileType == null ? -1 : shareFileType.ordinal());
        dest.writeInt(shareFileSize == null ? -1 : shareFileSize.ordinal());
        dest.writeTypedList(shareDocumentBeanList);
        dest.writeSerializable(tempShareFolder);
        // A null list is written as null and read back as null, so an OCR subset that was never
        // computed stays uncomputed after unparceling.
        dest.writeTypedList(shareDocumentOcrList);
        dest.writeLong(shareDocumentOcrSize);
        dest.writeString(allOCRText);
        dest.writeByte((byte) (overwriteExistingFile ? 1 : 0));
    }
}
