/*
 * A page-filtering screen that shows a cropped page image in a zoomable view, estimates what kind
 * of image it is, and applies one enhance filter and colour mode to it. The page's process info
 * holds the enhance type, colour type and rotation, and the filters and save() read and write it.
 * croppedImage is the input to every filter, and resultImage holds the latest output that save()
 * writes out. The host activity must implement FilterFragmentListener and receives a start and end
 * call around each estimate, filter and save. setPage(page, bitmap) must come before the view is
 * created; on recreation, the page comes back from the bundle and the bitmaps come back from
 * backup files.
 */
package com.elvotia.app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.R;
import com.elvotia.app.model.PSImageEstimationInfoBean;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.task.PSEstimateImageTask;
import com.elvotia.app.task.filter.PSBaseFilterOperation;
import com.elvotia.app.task.filter.PSEnhanceDocumentOperation;
import com.elvotia.app.task.filter.PSLightenFilterOperation;
import com.elvotia.app.task.filter.PSOriginalFilterOperation;
import com.elvotia.app.task.io.PSSaveResultImageTask;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;

import java.io.File;
import java.io.FileOutputStream;

public class FilterFragment extends Fragment {

    /**
     * Each start callback is paired with an end callback that gets null on success or the
     * exception on failure; onFilterFragmentEndSave also gets the saved page on success and null
     * on failure.
     */
    public static interface FilterFragmentListener {
        void onFilterFragmentViewCreated();
        void onFilterFragmentStartEstimate();
        void onFilterFragmentEndEstimate(PSException e);
        void onFilterFragmentStartFilter();
        void onFilterFragmentEndFilter(PSException e);
        void onFilterFragmentStartSave();
        void onFilterFragmentEndSave(PSPage savedPage, PSException e);
    }


    /**
     * Its documentProcessInfo is changed in place by the filter, colour and rotation methods
     * before they act, and it is what gets parceled and saved.
     */
    public PSPage page;
    /**
     * Latest filter output, and null until a filter finishes; filterDone replaces it and save()
     * hands it to the save task.
     */
    public Bitmap resultImage;

    private SubsamplingScaleImageView filterImageView;


    /**
     * Input for the estimate task and for every filter operation.
     */
    private Bitmap croppedImage;
    /**
     * Filled by a successful estimate; the lighten filter reads its white and black points.
     */
    private PSImageEstimationInfoBean imageEstimationInfoBean;
    private FilterFragmentListener mListener;

    private int originalWidth;
    private int originalHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // saveChange runs first so the parceled page carries a rotation already in the range 0 to
        // 359.
        super.onSaveInstanceState(outState);
        saveChange();
        outState.putParcelable("filterEditingPage", page);

        // Bitmaps are too large for the bundle, so they are backed up to files
        if (croppedImage != null && !croppedImage.isRecycled()) {
            // The backup paths come from FileUtil rather than from this instance, so each save
            // overwrites the last backup; these bundle keys must match the ones read in
            // onCreateView.
            File file = FileUtil.pathForBackupCropFile();
            outState.putString("cropedImage", file.getAbsolutePath());
            writeBitmap(croppedImage, file);
        }
        if (resultImage != null && !resultImage.isRecycled()) {
            File file = FileUtil.pathForBackupResultFile();
            outState.putString("resultImage", file.getAbsolutePath());
            writeBitmap(resultImage, file);
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 100; exceptions from opening or compressing are
     * printed, not thrown, and the finally block closes the stream whenever it was opened.
     */
    private void writeBitmap (Bitmap bitmap, File file) {
        FileOutputStream fos = null;
        try {
            try {
                fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Decodes to ARGB_8888 and returns null if decoding yields nothing or throws.
     */
    private Bitmap readBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public void onDestroy() {
        // The isRecycled check skips bitmaps already recycled elsewhere; the field is nulled so
        // later code sees no stale reference.
        if (resultImage != null && !resultImage.isRecycled()) {
            PSImageUtil.safeRecycledBitmap(resultImage);
            resultImage = null;
        }

        if (croppedImage != null && !croppedImage.isRecycled()) {
            PSImageUtil.safeRecycledBitmap(croppedImage);
            croppedImage = null;
        }

        // On a configuration change the new instance still reads the backups in onCreateView.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            File cropBackupFile = FileUtil.pathForBackupCropFile();
            File resultBackupFile = FileUtil.pathForBackupResultFile();
            if (cropBackupFile != null && cropBackupFile.exists()) cropBackupFile.delete();
            if (resultBackupFile != null && resultBackupFile.exists()) resultBackupFile.delete();
        }

        System.gc();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any non-null saved state counts as a restore, so no filter is chosen automatically.
        boolean firstLoad = true;
        if (savedInstanceState != null) {
            firstLoad = false;
            page = savedInstanceState.getParcelable("filterEditingPage");
            String croppedImagePath = savedInstanceState.getString("cropedImage");
            if (croppedImagePath != null) {
                croppedImage = readBitmap(croppedImagePath);
            }
            String resultImagePath = savedInstanceState.getString("resultImage");
            if (resultImagePath != null) {
                resultImage = readBitmap(resultImagePath);
            }
        }


        final View view = inflater.inflate(R.layout.fragment_filter, container, false);
        filterImageView = (SubsamplingScaleImageView) view.findViewById(R.id.filterImageView);
        // Waits for the first layout so the view has a size, shows the result if one exists or
        // else the cropped image, and applies the page's stored rotation; it then removes itself
        // so this runs once and tells the host the view is ready.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                originalWidth = filterImageView.getWidth();
                originalHeight = filterImageView.getHeight();

                if (resultImage != null) {
                    filterImageView.setImage(ImageSource.cachedBitmap(resultImage));
                } else {
                    filterImageView.setImage(ImageSource.cachedBitmap(croppedImage));
                }
                setPage();
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                if (mListener != null) {
                    mListener.onFilterFragmentViewCreated();
                }
            }
        });

        // Only pick a filter automatically on first load, not when restoring state
        if (firstLoad) {
            // The estimate starts right away on croppedImage, without waiting for layout; any
            // filter it triggers sets the view's image when it finishes.
            estimate(true);
        } else {
            estimate(false);
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener throws at once, so mListener is
        // never of the wrong type.
        if (context instanceof FilterFragmentListener) {
            mListener = (FilterFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement FilterFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This must be called before the view is created, because onCreateView and estimate() read
     * croppedImage and page. After a restore, both come from the saved state instead.
     */
    public void setPage(PSPage page, Bitmap croppedImage) {
        this.page = page;
        this.croppedImage = croppedImage;
    }

    /**
     * Reapplies the page's stored degree to the view through rotateTo, which writes the same value
     * back to the page.
     */
    private void setPage() {
        rotateTo(page.documentProcessInfo.userRotateDegree, false);
    }

    /**
     * Reports start, runs PSEstimateImageTask on croppedImage, and on success stores the estimate
     * before choosing a filter; when autoEnhance is false, only the estimate is stored and the
     * current image stays as it is.
     */
    private void estimate(final boolean autoEnhance) {
        if (mListener != null) {
            mListener.onFilterFragmentStartEstimate();
        }
        new PSEstimateImageTask(croppedImage, new PSEstimateImageTask.PSEstimateImageTaskListenner() {

            @Override
            public void onSucceed(PSImageEstimationInfoBean imageEstimationInfoBean) {
                if (mListener != null) {
                    mListener.onFilterFragmentEndEstimate(null);
                }
                FilterFragment.this.imageEstimationInfoBean = imageEstimationInfoBean;
                if (autoEnhance){
                    // No type chosen yet: a photo image gets lighten, and a document image gets
                    // the default document level from settings (level 1 if set, otherwise level
                    // 2); any other image type runs no filter.
                    if (page.documentProcessInfo.enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeUndefined) {
                        if (FilterFragment.this.imageEstimationInfoBean.imageType == PSGlobal.PSImageType.PSImageTypePhotoImage) {
                            lightenFilter(true);
                        } else if (FilterFragment.this.imageEstimationInfoBean.imageType == PSGlobal.PSImageType.PSImageTypeDocumentImage) {
                            if (PSSettings.sharedInstance().defaultDocumentEnhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel1) {
                                enhanceDocumentLevel1Filter(true);
                            } else{
                                enhanceDocumentLevel2Filter(true);
                            }
                        }
                    } else {
                        // A type already on the page is applied again; Original and any unlisted
                        // value go to originalImage.
                        switch (page.documentProcessInfo.enhanceType) {
                            case kPSEnhanceTypeLighten:
                                lightenFilter(true);
                                break;
                            case kPSEnhanceTypeDocumentLevel1:
                                enhanceDocumentLevel1Filter(true);
                                break;
                            case kPSEnhanceTypeDocumentLevel2:
                                enhanceDocumentLevel2Filter(true);
                                break;
                            default:
                                originalImage(true);
                                break;
                        }
                    }
                }
            }

            @Override
            public void onFailed(PSException e) {
                if (mListener != null) {
                    mListener.onFilterFragmentEndEstimate(e);
                }
            }
        }).go();
    }

    /**
     * Shows the cropped image and frees the old result, then builds the operation that matches the
     * page's enhance type and colour type; the new bitmap arrives through filterDone.
     */
    private void filterImageBySelectionOption(final boolean animateSetImage) {
        if (mListener != null) {
            mListener.onFilterFragmentStartFilter();
        }
        // Switching the view to croppedImage first means it no longer displays the result bitmap
        // that is recycled next.
        filterImageView.setImage(ImageSource.cachedBitmap(croppedImage));

        // Never recycle the cropped source. resultImage can be the same object as croppedImage, and
        // recycling it would destroy the input that every later filter reads.
        if (resultImage != null  && resultImage != croppedImage) {
            PSImageUtil.safeRecycledBitmap(resultImage);
            resultImage = null;
        }
        System.gc();

        PSBaseFilterOperation filterOperation = null;

        PSBaseFilterOperation.PSFilterListenner filterListenner = new PSBaseFilterOperation.PSFilterListenner() {
            @Override
            public void onSucceed(Bitmap resultFilteredImage) {
                if (mListener != null) {
                    mListener.onFilterFragmentEndFilter(null);
                }
                filterDone(resultFilteredImage, animateSetImage);
            }

            @Override
            public void onFailed(PSException e) {
                if (mListener != null) {
                    mListener.onFilterFragmentEndFilter(e);
                }
            }
        };

        // An enhance type not chosen yet filters as Original.
        // colorModeFilter and grayScaleModeFilter keep whatever enhance type is current.
        if (page.documentProcessInfo.enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeOriginal || page.documentProcessInfo.enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeUndefined) {
            filterOperation = new PSOriginalFilterOperation(croppedImage, page.documentProcessInfo.colorType, filterListenner);
        } else if (page.documentProcessInfo.enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeLighten) {
            // Reads the estimate's points, so it depends on an estimate having already succeeded;
            // the automatic path meets this by calling it from the estimate's onSucceed.
            filterOperation = new PSLightenFilterOperation(croppedImage, imageEstimationInfoBean.whitePoint, imageEstimationInfoBean.blackPoint, page.documentProcessInfo.colorType, filterListenner);
        } else if (page.documentProcessInfo.enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel1) {
            filterOperation = new PSEnhanceDocumentOperation(croppedImage, PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel1, page.documentProcessInfo.colorType, filterListenner);
        } else if (page.documentProcessInfo.enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2) {
            filterOperation = new PSEnhanceDocumentOperation(croppedImage, PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2, page.documentProcessInfo.colorType, filterListenner);
        }

        // Starts the operation; the listener above reports the outcome.
        filterOperation.go();
    }

    /**
     * Shows the new bitmap first and recycles the previous result only after that, so the view
     * never draws a recycled bitmap.
     */
    private void filterDone(Bitmap resultFilteredImage, boolean animateSetImage) {
        filterImageView.setImage(ImageSource.cachedBitmap(resultFilteredImage));

        if (resultImage != null  && resultImage != croppedImage) {
            PSImageUtil.safeRecycledBitmap(resultImage);
            resultImage = null;
        }
        System.gc();

        // The new output becomes the current result that save() and the state backup use.
        resultImage = resultFilteredImage;
    }

    /**
     * Each enhance method stores its type on the page before filtering, because
     * filterImageBySelectionOption picks the operation from the page rather than from an argument.
     */
    public void originalImage(boolean animateSetImage) {
        page.documentProcessInfo.enhanceType  = PSGlobal.PSEnhanceType.kPSEnhanceTypeOriginal;
        filterImageBySelectionOption(animateSetImage);
    }

    public void lightenFilter(boolean animateSetImage) {
        page.documentProcessInfo.enhanceType = PSGlobal.PSEnhanceType.kPSEnhanceTypeLighten;
        filterImageBySelectionOption(animateSetImage);
    }

    public void enhanceDocumentLevel1Filter(boolean animateSetImage) {
        page.documentProcessInfo.enhanceType = PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel1;
        filterImageBySelectionOption(animateSetImage);
    }

    public void enhanceDocumentLevel2Filter(boolean animateSetImage) {
        page.documentProcessInfo.enhanceType = PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2;
        filterImageBySelectionOption(animateSetImage);
    }

    /**
     * The colour methods change only colorType and filter again with whatever enhance type the
     * page already has.
     */
    public void colorModeFilter(boolean animateSetImage) {
        page.documentProcessInfo.colorType = PSGlobal.PSColorType.kPSColorTypeColor;
        filterImageBySelectionOption(animateSetImage);
    }

    public void grayScaleModeFilter(boolean animateSetImage) {
        page.documentProcessInfo.colorType = PSGlobal.PSColorType.kPSColorTypeGrayScale;
        filterImageBySelectionOption(animateSetImage);
    }

    public PSGlobal.PSEnhanceType getEnhanceType() {
        return page.documentProcessInfo.enhanceType;
    }

    public PSGlobal.PSColorType getColorType() {
        return page.documentProcessInfo.colorType;
    }

    /**
     * The degree is cast to int for the view, so 90.7 shows as 90, while the page keeps the float
     * as given.
     */
    public void rotateTo(float destinationDegree, boolean animateSetImage) {
        filterImageView.setOrientation((int)destinationDegree);
        page.documentProcessInfo.userRotateDegree = destinationDegree;
    }

    public void rotateRight(boolean animateSetImage) {
        // Adds 90 and wraps: 270 becomes 360, then 360 % 360 gives 0.
        float _userRotateDegree =page.documentProcessInfo.userRotateDegree + 90;
        rotateTo(((int)_userRotateDegree)%360, animateSetImage);
    }

    public void rotateLeft(boolean animateSetImage) {
        // A degree of 0 or below counts as 360 before subtracting, so 0 gives 270 and 90 gives 0.
        float _userRotateDegree =(page.documentProcessInfo.userRotateDegree>0 ? page.documentProcessInfo.userRotateDegree : 360) - 90;
        rotateTo(((int)_userRotateDegree)%360, animateSetImage);
    }

    // Normalizes the rotation to the range [0, 360)
    public void saveChange(){
        // Java's % keeps the sign, so -90 % 360 is -90; the next line adds 360 to get 270.
        page.documentProcessInfo.userRotateDegree = ((int)page.documentProcessInfo.userRotateDegree)%360;
        if (page.documentProcessInfo.userRotateDegree < 0) page.documentProcessInfo.userRotateDegree += 360;
    }

    /**
     * Blocks user input, normalizes rotation, stores defaults in settings, then saves resultImage
     * together with the page; input is enabled again on both success and failure.
     */
    public void save() {
        PSGlobal.PS_DISABLE_USER_INTERACTION(getActivity());

        saveChange();

        if (page.documentProcessInfo.enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel1 || page.documentProcessInfo.enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2) {
            // Only the two document levels become the default document type, which the estimate's
            // automatic path reads; lighten and original leave it as it is.
            PSSettings.sharedInstance().defaultDocumentEnhanceType = page.documentProcessInfo.enhanceType;
        }
        // The colour mode is stored as the default every time, whatever enhance type is set.
        PSSettings.sharedInstance().defaultColorMode = page.documentProcessInfo.colorType;
        PSSettings.sharedInstance().save();

        if (mListener != null) {
            mListener.onFilterFragmentStartSave();
        }
        // Passes whatever resultImage holds at this moment, that is, the output of the last filter
        // that finished.
        new PSSaveResultImageTask(page, resultImage, new PSSaveResultImageTask.PSSaveResultImageTaskListenner() {
            @Override
            public void onSucceed() {
                PSGlobal.PS_ENABLE_USER_INTERACTION(getActivity());
                if (mListener != null) {
                    mListener.onFilterFragmentEndSave(page, null);
                }
            }

            @Override
            public void onFailed(PSException e) {
                PSGlobal.PS_ENABLE_USER_INTERACTION(getActivity());
                if (mListener != null) {
                    mListener.onFilterFragmentEndSave(null, e);
                }
            }
        }).go();
    }

}
