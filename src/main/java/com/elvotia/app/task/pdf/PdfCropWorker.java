/*
 * Background job that turns a stored page's original image into its result image. It loads the
 * document and page by ID, reuses or detects the page border, resets the enhancement and color
 * settings and persists them. It then transforms the page, may apply an enhancement filter, and
 * saves the result. Every failure returns through fail with a reason string. Success echoes the
 * document ID, page ID and page index given as input.
 */
package com.elvotia.app.task.pdf;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSImageEstimationInfoBean;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.task.PSDetectPageBorderTask;
import com.elvotia.app.task.PSEstimateImageTask;
import com.elvotia.app.task.PSTransformPageTask;
import com.elvotia.app.task.filter.PSEnhanceDocumentOperation;
import com.elvotia.app.task.filter.PSLightenFilterOperation;
import com.elvotia.app.task.filter.PSOriginalFilterOperation;
import com.elvotia.app.task.io.PSSaveResultImageTask;
import com.elvotia.app.util.PSImageUtil;

public class PdfCropWorker extends Worker {

    private static final boolean CROP = false;

    /**
     * Input keys; missing values read as -1.
     */
    public static final String P_IN_PS_PAGE_DOCUMENT_ID = "in-ps-page-document-id";
    public static final String P_IN_PS_PAGE_ID = "in-ps-page-id";
    public static final String P_IN_PS_PAGE_INDEX = "in-ps-page-index";

    /**
     * Output keys: a failure reason on failure, or the three input values echoed on success.
     */
    public static final String P_OUT_FAIL_REASON = "out-fail-reason";
    public static final String P_OUT_PS_PAGE_DOCUMENT_ID = "out-ps-page-document-id";
    public static final String P_OUT_PS_PAGE_ID = "out-ps-page-id";
    public static final String P_OUT_PS_PAGE_INDEX = "out-ps-page-index";

    public PdfCropWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        final Data data = getInputData();
        final int psPageDocumentId = data.getInt(P_IN_PS_PAGE_DOCUMENT_ID, -1);
        final int psPageId = data.getInt(P_IN_PS_PAGE_ID, -1);
        final int psPageIndex = data.getInt(P_IN_PS_PAGE_INDEX, -1);

        final PSDocument psPageDocument = PSStorage.defaultStorage().dbService().selectPSDocument(psPageDocumentId);
        final PSPage psPage = PSStorage.defaultStorage().dbService().selectPageByID(psPageId);

        if (psPageDocument == null) {
            return fail("PDF-Crop: Load Document Failed: " + psPageDocumentId);
        }

        if (psPage == null) {
            return fail("PDF-Crop: Load Page Failed: " + psPageId);
        }

        try {
            // Without an original image the page cannot be processed. If it also has no result
            // image, the page record is deleted before failing; otherwise the record is kept.
            if (psPage.isOriginalImageExist() == false) {
                if (psPage.isResultImageExist() == false) {
                    PSPersistenceService.sharedInstance().deletePage(psPage);
                }
                return fail("PDF-Crop: No Original Image File For Page:" + psPageId);
            }

            // Stored border info is reused when detection already ran; a fresh detection also
            // marks the page to fit the image.
            if (psPage.isAlreadyDetectBorder()) {
                psPage.readDetectPageBorderInfo();
            }
            else {
                PSDetectPageBorderTask.syncGo(psPage, null);
                psPage.documentProcessInfo.fixToFitImage = true;
            }

            psPage.documentProcessInfo.enhanceType = PSGlobal.PSEnhanceType.kPSEnhanceTypeUndefined;
            psPage.documentProcessInfo.colorType = PSGlobal.PSColorType.kPSColorTypeColor;
            // The reset settings are written to storage before the transform and filter steps run.
            PSPersistenceService.sharedInstance().persistDocumentProcessInfo(psPage);

            Bitmap bmp = PSTransformPageTask.syncGo(psPage,null);

            Bitmap resultImage;

            // The white and black points from this estimate feed only the Lighten filter.
            PSImageEstimationInfoBean estInfo = PSEstimateImageTask.syncGo(bmp);

            // With the Undefined type set above, none of these branches match and the transformed
            // bitmap is kept, unless a call in between changed the field.
            if (psPage.documentProcessInfo.enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeOriginal) {
                resultImage = PSOriginalFilterOperation.syncGo(bmp, PSGlobal.PSColorType.kPSColorTypeColor);
            }
            else if (psPage.documentProcessInfo.enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeLighten) {
                resultImage = PSLightenFilterOperation.syncGo(bmp, estInfo.whitePoint, estInfo.blackPoint, PSGlobal.PSColorType.kPSColorTypeColor);
            }
            else if (psPage.documentProcessInfo.enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel1 ||
                    psPage.documentProcessInfo.enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2){
                resultImage = PSEnhanceDocumentOperation.syncGo(bmp, PSGlobal.PSEnhanceType.kPSEnhanceTypeUndefined, PSGlobal.PSColorType.kPSColorTypeColor);
            }
            else {
                resultImage = bmp;
            }

            // A null bitmap from a filter or from the transform ends the job with a failure.
            if ( resultImage == null ) {
                return fail("Failed to crop file");
            }

            // The transformed bitmap is recycled only when a filter made a new one, so the bitmap
            // being saved is not freed before saving; the result is recycled after it is saved.
            if ( bmp != resultImage ) {
                PSImageUtil.safeRecycledBitmap(bmp);
            }
            PSSaveResultImageTask.syncGo(psPage, resultImage);
            PSImageUtil.safeRecycledBitmap(resultImage);

            return Result.success(
                    new Data
                            .Builder()
                            .putInt(P_OUT_PS_PAGE_DOCUMENT_ID, psPageDocumentId)
                            .putInt(P_OUT_PS_PAGE_ID, psPageId)
                            .putInt(P_OUT_PS_PAGE_INDEX, psPageIndex)
                            .build());
        }
        catch (Exception e) {
            e.printStackTrace();
            return fail(e.getMessage());
        }
    }

    /**
     * Builds a failure Result whose output Data holds the reason under P_OUT_FAIL_REASON.
     */
    private Result fail(String error) {
        return Result.failure(
                new Data.Builder().putString(P_OUT_FAIL_REASON, error).build());
    }
}
