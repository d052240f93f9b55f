/*
 * Carries one document and its pages through a share. It can be written to and restored from an
 * Android Parcel, passes itself to ExportUtil to produce PDF or text files and keeps their paths,
 * and lazily joins the pages' OCR text into one cached string.
 */
package com.elvotia.app.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.ExportUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.StringUtil;

import java.io.File;
import java.util.List;

public class PSShareDocumentBean implements Parcelable {
    public PSDocument document;
    public List<PSPage> pageList;
    public File pdfFilePath;
    public File txtFilePath;
    public String outputFileNameWithOutExtention;
    public String ocr;

    public PSShareDocumentBean() {

    }

    /**
     * Reads fields in exactly the order that writeToParcel writes them; changing one order without
     * the other misreads every later field.
     */
    protected PSShareDocumentBean(Parcel in) {
        document = in.readParcelable(PSDocument.class.getClassLoader());
        pageList = in.createTypedArrayList(PSPage.CREATOR);
        pdfFilePath = (File) in.readSerializable();
        txtFilePath = (File) in.readSerializable();
        outputFileNameWithOutExtention = in.readString();
        ocr = in.readString();
    }

    public static final Creator<PSShareDocumentBean> CREATOR = new Creator<PSShareDocumentBean>() {
        @Override
        public PSShareDocumentBean createFromParcel(Parcel in) {
            return new PSShareDocumentBean(in);
        }

        @Override
        public PSShareDocumentBean[] newArray(int size) {
            return new PSShareDocumentBean[size];
        }
    };

    /**
     * Replaces pdfFilePath with the file the export returns. If the export throws PSException, the
     * assignment never happens and the old path stays.
     */
    public void createPDF(File tempShareFolder, PSGlobal.PSShareFileSize shareFileSize, boolean isOverWriteExistingFile) throws PSException {
        this.pdfFilePath = ExportUtil.exportToPDF(tempShareFolder, this, shareFileSize, isOverWriteExistingFile);
    }

    public void createTXT(File tempShareFolder) throws PSException {
        this.txtFilePath = ExportUtil.exportToTXT(tempShareFolder, this);
    }

    /**
     * The result is cached in ocr on the first call and never rebuilt, even if pageList changes;
     * an ocr value restored from a parcel is kept as well. Pages without finished OCR are skipped.
     * Example: pages "a", an unfinished page and "b" build "a\nb\n", which is trimmed to "a\nb".
     * With no OCR pages the cache holds the empty string, not null.
     */
    public String getOCRText() {
        if (ocr == null) {
            StringBuffer allOCRText = new StringBuffer("");
            for (int j = 0; j < this.pageList.size(); j++) {
                PSPage page = this.pageList.get(j);
                if (page.isOcrDone()) {
                    allOCRText.append(page.ocr);
                    allOCRText.append("\n");
                }
            }
            ocr = allOCRText.toString().trim();
        }
        return ocr;
    }

    public boolean hasOCRText() {
        return !StringUtil.isEmpty(getOCRText());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(document, flags);
        dest.writeTypedList(pageList);
        dest.writeSerializable(pdfFilePath);
        dest.writeSerializable(txtFilePath);
        dest.writeString(outputFileNameWithOutExtention);
        dest.writeString(ocr);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
