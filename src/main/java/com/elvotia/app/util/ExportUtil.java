/*
 * Static helpers for sharing documents: writing a share bean's pages as a PDF through libharu or
 * its OCR text as a TXT file, picking JPEG quality for reduced share sizes, recompressing images,
 * filling email intents from saved settings, and naming backup files. PDF export looks up the
 * document's paper size and adds one page per existing result image. Each image may first be
 * recompressed to a temporary JPEG. It is then drawn inside the margins, either aspect-fit and
 * centered or stretched. Failures while writing are rethrown as PSException.
 */
package com.elvotia.app.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.draekko.libharu.PdfDocument;
import com.draekko.libharu.PdfImage;
import com.draekko.libharu.PdfPage;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.PSPaperSize;
import com.elvotia.app.model.bean.PSShareDocumentBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ExportUtil {

    public static File exportToPDF(File toDir, PSShareDocumentBean bean, PSGlobal.PSShareFileSize fileSize, boolean overwriteExistingFile) throws PSException {

        String outputPdfFileName = bean.outputFileNameWithOutExtention + ".pdf";
        File outputFile = new File(toDir, outputPdfFileName);
        // Without overwriteExistingFile an existing file is never reused: _1, _2, ... are tried
        // until a name is free, e.g. Scan.pdf, then Scan_1.pdf. With it the fixed name is used
        // even if the file exists.
        if (!overwriteExistingFile) {
            int i = 0;
            while(outputFile.exists()) {
                outputPdfFileName = bean.outputFileNameWithOutExtention + "_" + (++i) + ".pdf";
                outputFile = new File(toDir, outputPdfFileName);
            }
        }

        PSDocument psDoc = bean.document;

        List<PSPage> psPages = bean.pageList;

        int paperSizeId = bean.document.paperSizeID;

        // The paper size is loaded from the database by the document's ID and mapped to a libharu
        // size by getSize; every page gets that size and the document's orientation.
        PSPaperSize psPaperSize = PSStorage.defaultStorage().dbService().selectPSPaperSizeByID(paperSizeId);

        PdfDocument pdfDoc = new PdfDocument();
        pdfDoc.setCompressionMode(PdfDocument.CompressionMode.COMP_ALL);

        PdfPage.PageSize pdfPageSize = getSize(psPaperSize);

        PdfPage.PageDirection pageDirection = PdfPage.PageDirection.PORTRAIT;
        if (psDoc.pageOrientation ==  PSGlobal.PSDocumentPageOrientation.kPSDocumentPageOrientationLandscape){
            pageDirection = PdfPage.PageDirection.LANDSCAPE;
        }
        // AspectFit or AspectFill?
        PSGlobal.PSDocumentPageContentMode pageContentMode = psDoc.pageContentMode;
        float marginLeft = psDoc.pageMarginLeft;
        float marginTop = psDoc.pageMarginTop;
        float marginBottom = psDoc.pageMarginBottom;
        float marginRight = psDoc.pageMarginRight;

        try {
            for (int i = 0; i < psPages.size(); ++i) {
                PSPage page = psPages.get(i);

                File inputJpgFile = page.absoluteResultImagePath();

                // Pages without a result image file are skipped, so the PDF can have fewer pages
                // than the bean's list, or none at all.
                if (inputJpgFile.exists() == false) {
                    continue;
                }

                PdfPage pdfPage = pdfDoc.addPage();
                pdfPage.setSize(pdfPageSize, pageDirection);
                float pdfPageWidth = pdfPage.getWidth();
                float pdfPageHeight = pdfPage.getHeight();
                System.out.println("xxx:"+pdfPageWidth+","+pdfPageHeight);
                String targetImagePath = inputJpgFile.getAbsolutePath();
                // For any reduced size, the result image is re-encoded to a temporary JPEG at the
                // quality from getImageCompressionLevel, and that file is drawn instead.
                if (fileSize != PSGlobal.PSShareFileSize.kPSShareFileSizeActual) {
                    File compressedJpgFile = FileUtil.pathForTempCompressJPGFile();
                    compressJPG(page.absoluteResultImagePath(), compressedJpgFile, getImageCompressionLevel(fileSize, page.jpgQuality));
                    targetImagePath = compressedJpgFile.getAbsolutePath();
                }

                // This is the drawable area inside the margins; without aspect-fit, the image is
                // stretched to fill all of it.
                float width = pdfPageWidth - marginLeft - marginRight;
                float height = pdfPageHeight  - marginTop- marginBottom;
                float x = marginLeft;
                float y = marginTop;

                if (pageContentMode == PSGlobal.PSDocumentPageContentMode.kPSDocumentPageContentModeAspectFit) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // Only the image bounds are decoded here, not the pixels.
                    BitmapFactory.decodeFile(targetImagePath, options);

                    int imgWidth = options.outWidth;
                    int imgHeight = options.outHeight;
                    float tmpWidthRatio = width/imgWidth;
                    float tmpHeightRatio = height/imgHeight;
                    // The smaller ratio wins so the image fits both ways. E.g. an area of 595 x
                    // 842 and an image of 1000 x 2000 give ratios 0.595 and 0.421, so the drawn
                    // size becomes 421 x 842.
                    if ( tmpWidthRatio < tmpHeightRatio ) {
                        height = tmpWidthRatio * imgHeight;
                    }
                    else {
                        width = tmpHeightRatio * imgWidth;
                    }
                    // This centers the fitted image in the margin area; in the example with zero
                    // margins, x = (595 - 421) / 2 = 87 and y stays at the top margin.
                    x =  (pdfPageWidth - marginLeft - marginRight - width) / 2 + marginLeft;
                    y =  (pdfPageHeight - marginTop - marginBottom - height) / 2 + marginTop;
                }

                PdfImage pdfImage = new PdfImage(pdfDoc, targetImagePath, false);
                pdfImage.drawImage(x, y, width, height);
            }

            // The PDF is written only after all pages are added; the temp JPEG path is then
            // requested again and deleted if that file exists.
            pdfDoc.saveToFile(outputFile.getAbsolutePath());

            File tmpFile = FileUtil.pathForTempCompressJPGFile();
            if (tmpFile.exists()) {
                tmpFile.delete();
            }

            return outputFile;
        }
        catch (Exception e) {
            throw new PSException(e);
        }
    }

    public static File exportToTXT(File toDir, PSShareDocumentBean bean) throws PSException {
        // Unlike PDF export there is no overwrite option here: an existing name always gets a _1,
        // _2, ... suffix until a free one is found.
        String outputTxtFileName = bean.outputFileNameWithOutExtention + ".txt";
        File outputFile = new File(toDir, outputTxtFileName);
        int i = 0;
        while(outputFile.exists()) {
            outputTxtFileName = bean.outputFileNameWithOutExtention + "_" + (++i) + ".txt";
            outputFile = new File(toDir, outputTxtFileName);
        }


        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new FileOutputStream(outputFile));
            // The bean's whole OCR text is written as is, using the platform default encoding of
            // PrintWriter.
            pw.print(bean.getOCRText());
            pw.flush();
            return outputFile;
        }
        catch (Exception e) {
            throw new PSException(e);
        }
        finally {
            try {
                pw.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps stored paper-size IDs to libharu page sizes; any ID not listed falls back to A4.
     */
    private static PdfPage.PageSize getSize(PSPaperSize psPaperSize) {
        switch (psPaperSize.paperSizeID) {
            case 35:
                return PdfPage.PageSize.LETTER;
            case 14:
                return PdfPage.PageSize.B4;
            case 4:
                return PdfPage.PageSize.A3;
            case 6:
                return PdfPage.PageSize.A5;
            case 15:
                return PdfPage.PageSize.B5;
            case 37:
                return PdfPage.PageSize.LEDGER;
            case 36:
                return PdfPage.PageSize.LEGAL;
            case 42:
                return PdfPage.PageSize.ANSI_E;
            case 41:
                return PdfPage.PageSize.ANSI_D;
            case 40:
                return PdfPage.PageSize.ANSI_C;
            case 38:
                return PdfPage.PageSize.TABLIOD;
            case 39:
                return PdfPage.PageSize.EXECUTIVE;
            case 62:
                return PdfPage.PageSize.BUSINESS_CARD;
            default:
                return PdfPage.PageSize.A4;
        }
    }


    /**
     * Saved recipients and subject are applied only when the intent targets an explicit component
     * whose package is in the email app list; implicit intents are left untouched.
     */
    public static void checkForePrepareIntentForEmail(Intent intent){

        String packageName = intent.getComponent() != null? intent.getComponent().getPackageName(): null;

        if(packageName == null){
            return;
        }

        List<String> appList = Arrays.asList(PSGlobal.EMAIL_APPS);

        int index = appList.indexOf(packageName);

        if(index >= 0){
            prepareIntentForEmail(intent);
        }

        return;
    }

    /**
     * Turns a SENDTO intent into SEND with the message/rfc822 type; intents with other actions are
     * left as they are.
     */
    public static void fixIntentForEmail(Intent intent){

        if(Intent.ACTION_SENDTO.equals(intent.getAction())){
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
        }

        return;
    }


    /**
     * Each setting is added only when it has non-blank text. To, Cc and Bcc are split on ';' into
     * arrays, so two entries joined by ';' give a two-element array, while the subject is passed
     * whole.
     */
    public static void  prepareIntentForEmail(Intent intent){
        PSSettings psSettings = PSSettings.sharedInstance();

        if(psSettings.emailTo.trim().length() > 0){
            intent.putExtra(Intent.EXTRA_EMAIL, psSettings.emailTo.split(";"));
        }


        if(psSettings.emailCc.trim().length() > 0){
            intent.putExtra(Intent.EXTRA_CC, psSettings.emailCc.split(";"));
        }

        if(psSettings.emailBcc.trim().length() > 0){
            intent.putExtra(Intent.EXTRA_BCC, psSettings.emailBcc.split(";"));
        }


        if(psSettings.emailSubject.trim().length() > 0){
            intent.putExtra(Intent.EXTRA_SUBJECT, psSettings.emailSubject);
        }
    }


    /**
     * Pages saved at quality 100 get 80, 60 or 40 for Medium, Small and Smallest. Pages saved at
     * any other quality get one step lower: 60, 40 or 20. Actual or any other size keeps 100.
     */
    public static int getImageCompressionLevel(PSGlobal.PSShareFileSize fileSize, int pageJpgQuality) {
        int compressionLevel = 100; // kPSShareFileSizeActual;
        if (pageJpgQuality == 100) {
            if (fileSize == PSGlobal.PSShareFileSize.kPSShareFileSizeMedium) {
                compressionLevel = 80;
            }
            else if (fileSize == PSGlobal.PSShareFileSize.kPSShareFileSizeSmall) {
                compressionLevel = 60;
            }
            else if (fileSize == PSGlobal.PSShareFileSize.kPSShareFileSizeSmallest) {
                compressionLevel = 40;
            }
        }
        else {
            if (fileSize == PSGlobal.PSShareFileSize.kPSShareFileSizeMedium) {
                compressionLevel = 60;
            }
            else if (fileSize == PSGlobal.PSShareFileSize.kPSShareFileSizeSmall) {
                compressionLevel = 40;
            }
            else if (fileSize == PSGlobal.PSShareFileSize.kPSShareFileSizeSmallest) {
                compressionLevel = 20;
            }
        }

        return compressionLevel;
    }

    /**
     * Decodes the whole JPEG into an ARGB_8888 bitmap, writes it to destFile at the given JPEG
     * quality and recycles the bitmap; any error is rethrown as PSException, and an opened output
     * stream is closed on the way out.
     */
    public static void compressJPG(File jpgFilePath, File destFile, int destCompressionLevel) throws PSException {
        FileOutputStream fos = null;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = false;
            opt.inPurgeable = true;
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bmp = BitmapFactory.decodeFile(jpgFilePath.getAbsolutePath(), opt);

            fos = new FileOutputStream(destFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, destCompressionLevel, fos);
            PSImageUtil.safeRecycledBitmap(bmp);
        }
        catch (Exception e) {
            throw new PSException(e);
        }
        finally {
            try {
                fos.close();
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Backup name stamped with the current local time to the minute, in the pattern
     * Elvotia_yyyy-MM-dd_HH-mm.nb-bak; Locale.US keeps the digits ASCII whatever the device
     * language.
     */
    public static String generateDatedExportFileName() {
        String datePart = (new SimpleDateFormat("_yyyy-MM-dd_HH-mm", Locale.US)).format(new Date());
        return "Elvotia"+datePart+ ".nb-bak";
    }

    /**
     * Fixed backup name without a date, so every export under it uses the same file name.
     */
    public static String generateStaticExportFileName() {
        return "Elvotia.nb-bak";
    }
}
