/*
 * Locates the app's folders and files, builds file names, cleans up old share folders and turns
 * files into Uris that other apps can open. The public storage and save folders are computed here
 * from the external storage state. The document, image, share, convert and backup locations all
 * come from PSStorage.defaultStorage(). Each name builder passes its result through
 * _sanitizeFileNameString. The one piece of shared state is updateStrictMode, which toUri sets the
 * first time it falls back to a file Uri.
 */
package com.elvotia.app.util;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.elvotia.app.PSApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.bean.PSShareDocumentBean;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class FileUtil {

    /**
     * Set by toUri after its first fallback, so the VM policy is replaced at most once per
     * process.
     */
    static boolean updateStrictMode = false;

    /**
     * Uses a "Elvotia" folder on external storage when it is mounted, otherwise one under the
     * app's private files directory. The folder is not created here.
     */
    public static String defaultAppStoragePath(){

        String absoluteStoragePath = null;

        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if(!externalStorageAvailable){

            File internalStorage = new File(PSApplication.getAppContext().getFilesDir(), "Elvotia");

            absoluteStoragePath = internalStorage.getAbsolutePath();

        }else{
            File externalStorage = new File(Environment.getExternalStorageDirectory(), "Elvotia");
            absoluteStoragePath = externalStorage.getAbsolutePath();
        }

        Log.i("ABS", absoluteStoragePath);
        return absoluteStoragePath;
    }


    public static File defaultAppStorageBackupPath(){

        // Sibling of the storage folder, so ".../Elvotia" becomes ".../Elvotia_Backup".
        return new File(FileUtil.defaultAppStoragePath() + "_Backup");
    }


    /**
     * Returns null when external storage isn't mounted, unlike defaultAppStoragePath, which falls
     * back to the internal files folder. The folder is not created here.
     */
    public static String pathForSaveToStorageFolder(){

        String outputFolderPath = null;

        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            File externalStorage = new File(Environment.getExternalStorageDirectory(), "Elvotia_PDF");

            outputFolderPath = externalStorage.getAbsolutePath();

        }

        return outputFolderPath;
    }

    /**
     * Replaces each of : \ / * ? | < > with an underscore, so "a/b:c" becomes "a_b_c". Spaces,
     * dots and all other characters are kept.
     */
    public static  String _sanitizeFileNameString(String fileName){

        fileName = fileName.replaceAll("[:\\\\/*?|<>]", "_");

        return fileName;
    }

    public static File pathForDocumentFolder(){

        return PSStorage.defaultStorage().getAppStorageDir();

    }

    public static File pathForOriginalImageFolder(){

        return PSStorage.defaultStorage().getOriginalImageDir();
    }

    public static File pathForRootShareFolder(){

        return PSStorage.defaultStorage().getShareDir();

    }

    public static File pathForPdfConvertFolder(){

        return PSStorage.defaultStorage().getPdfConvertDir();
    }


    public static File pathForBackupCropFile(){
        return PSStorage.defaultStorage().getBackup_crop_file();
    }

    public static File pathForBackupResultFile(){
        return PSStorage.defaultStorage().getBackup_result_file();
    }

    public static File pathForTempCompressJPGFile(){

        return PSStorage.defaultStorage().getTemp_compress_jpeg_file();
    }

    /**
     * The result of mkdirs is ignored, and a folder that already exists is returned as it is, with
     * its contents.
     */
    public static File createTempShareFolder(String folderName){

        File folder = new File(pathForRootShareFolder(), folderName);
        folder.mkdirs();

        return folder;

    }

    /**
     * Age is whole minutes since lastModified, truncated by integer division. An entry is removed
     * only when it is strictly older than expMin: with expMin 30, an entry 30 min 59 s old counts
     * as 30 and is kept.
     */
    public static void deleteExpiredShareFolder(int expMin, File exceptFolder) throws PSException {
        File root = pathForRootShareFolder();
        File[] childFiles = root.listFiles();

        long now = (new Date()).getTime();

        long diff = 0;

        // exceptFolder is matched by absolute path and is skipped whatever its age.
        for(File childFile:childFiles){

            if(exceptFolder!=null && childFile.getAbsolutePath().equals(exceptFolder.getAbsolutePath())){
                continue;
            }

            diff = now - childFile.lastModified();

            diff = diff/1000;
            diff = diff/60;

            if(diff > expMin) {

                if(childFile.isDirectory()) {
                    // A PSException from deleteFolder ends the loop, so later entries are left for
                    // the next run.
                    deleteFolder(childFile);
                }else{
                    //单文件, 分享单个文件使用
                    childFile.delete();
                }
            }
        }

    }


    /**
     * Prefix "Scan" and ext "pdf" give "Scan_<random UUID>.pdf". Sanitizing covers the whole
     * string, so a slash in the prefix or the extension also becomes an underscore.
     */
    public static String safeUniqueFileNameWithPrefix(String fileNamePrefix, String ext){

        String _name = String.format("%s_%s.%s", fileNamePrefix, UUID.randomUUID().toString(), ext);
        _name = FileUtil._sanitizeFileNameString(_name);

        return _name;
    }

    public static String safeDatetimeFileNameWithPrefix(String fileNamePrefix, String ext){

        // Locale.ENGLISH keeps the digits ASCII whatever the device locale. The stamp has
        // one-second resolution, so two names made in the same second with the same prefix come
        // out equal.
        SimpleDateFormat df = new SimpleDateFormat("MMddyyyy_HHmmss", Locale.ENGLISH);
        String _name = String.format("%s_%s.%s", fileNamePrefix, df.format(new Date()), ext);
        _name = FileUtil._sanitizeFileNameString(_name);

        return _name;
    }

    /**
     * Any failure from commons-io's recursive delete is wrapped in PSException, so this method
     * either returns true or throws.
     */
    public static boolean deleteFolder(File fldr) throws PSException {

        try {
            FileUtils.deleteDirectory(fldr);
            return true;
        }catch (Exception ex){
            throw new PSException(ex);
        }

    }





    /**
     * Gives each bean an output name that is unique within the list, ignoring case, in list order;
     * the first bean with a name keeps it. Null or blank titles become "Document" before
     * sanitizing.
     */
    public static void createUniqueDocumentOutputFileNameWithOutExtention(List<PSShareDocumentBean> beans){

        List<String> tmpFileList = new ArrayList<String>();

        for(int i =0; i < beans.size(); i++){

            PSShareDocumentBean psShareDocumentBean = beans.get(i);
            String documentTitle = psShareDocumentBean.document.documentTitle;

            if(documentTitle == null || documentTitle.trim().length() == 0){
                documentTitle = "Document";
            }

            String uniqueFileName = FileUtil._sanitizeFileNameString(documentTitle);

            // Suffixes start at _2. Titles "Report", "report", "Report" become "Report",
            // "report_2" and "Report_3", because "report_2" is already taken when the third title
            // is checked.
            if(tmpFileList.contains(uniqueFileName.toLowerCase())){
                int idx = 1;

                while (true){

                    idx += 1;
                    String candidateName = FileUtil._sanitizeFileNameString(uniqueFileName + "_" + idx);

                    if(!tmpFileList.contains(candidateName.toLowerCase())){
                        uniqueFileName = candidateName;
                        break;
                    }
                }
            }

            psShareDocumentBean.outputFileNameWithOutExtention = uniqueFileName;

            PSGlobal.PSLog("FileName:"+ uniqueFileName);

            tmpFileList.add(uniqueFileName.toLowerCase());

        }



    }

    public static ArrayList<Uri> toUriList(List<File> files) {
        ArrayList<Uri> uriList = new ArrayList<>();
        for (File file : files) {
            uriList.add(toUri(file));
        }
        return uriList;
    }

    public static Uri toUri(File file) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            return Uri.fromFile(file);

        } else {
            try {
                return FileProvider.getUriForFile(PSApplication.getAppContext(), "com.elvotia.app.provider", file);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                if (!updateStrictMode){
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());
                    updateStrictMode = true;
                }
                return Uri.fromFile(file);
            }
        }
    }

    public static int getDirectoryId(PSDocument document) {
        return document != null ? document.documentID : 0;
    }

    /**
     * Compares absolute path strings without resolving links or "..". The added "/" stops "/a/bc"
     * from counting as inside "/a/b", and a folder is not its own subfolder.
     */
    public static boolean isSubfolder(File parent, File child) {
        boolean isSubDir = false;
        if (child.getAbsolutePath().startsWith(parent.getAbsolutePath() + "/")) {
            isSubDir = true;
        }
        return isSubDir;
    }

    public static boolean isPossibleInAppFolder(Uri parentUri) {
        String decodedChild = parentUri.getPath();
        // When decoding fails, the raw path is used. Any path segment ending in ":Elvotia" counts
        // as a match.
        try { decodedChild = URLDecoder.decode(parentUri.getPath(), "UTF-8"); } catch (UnsupportedEncodingException e) {}
        for (String part: decodedChild.split("/")) {
            if (part.endsWith(":Elvotia")) return true;
        }
        return false;
    }

}
