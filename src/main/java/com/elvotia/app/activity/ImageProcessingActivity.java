/*
 * Takes one or more captured pages through border adjustment and then enhancement, and reports the
 * outcome to the calling activity through setResult. The page list and a newCapture flag arrive as
 * intent extras. A list of more than one page puts the screen into batch mode, where the user
 * steps through crop pages and then finishes; a single page goes on from crop into a filter
 * fragment. Both steps are fragments swapped into one container under the tags cropFragment and
 * filterFragment, and their listener callbacks drive the mode switch, the toolbars and user
 * interaction. The state field, pageList and pageIndex are shared across methods and saved across
 * recreation.
 */
package com.elvotia.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSGlobal.PSColorType;
import com.elvotia.app.PSGlobal.PSEnhanceType;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.R;
import com.elvotia.app.analytics.FirebaseAppEvent;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.UIUtil;
import com.elvotia.app.util.VersionUtil;

import java.util.ArrayList;

import me.drakeet.support.toast.ToastCompat;

/**
 * Crops and filters captured pages, one at a time or as a batch.
 */
public class ImageProcessingActivity extends BaseActivity  implements View.OnClickListener
        ,CropFragment.CropFragmentListener
        ,FilterFragment.FilterFragmentListener
{
    // toolbar
    private Toolbar cropToolbar;
    /**
     * Only one of cropToolbar and filterToolbar is visible and installed as the support action bar
     * at a time; updatePresentState swaps them according to imageProcessingState.
     */
    private Toolbar filterToolbar;

    // toolbar button
    private TextView btnFilterOriginal;
    /**
     * updatePresentState gives an enhance button colorPrimaryDark when its type matches the filter
     * fragment's current enhance type, and colorPrimary otherwise; the color mode button shows the
     * icon and label of the current color type.
     */
    private TextView btnFilterLighten;
    private TextView btnFilterDocs;
    private TextView btnFilterBoard;
    private TextView btnFilterColorMode;

    // crop bottom toolbar
    private Toolbar toolbarCropBottom;
    /**
     * btnFullscreenExit and btnFullscreen both toggle the adjust view's select mode, and
     * updatePresentState enables only one of them, depending on whether the view is in fix-to-fit
     * mode.
     */
    private View btnFullscreenExit;
    private View btnFullscreen;
    private View btnRotateLeft;
    private View btnRotateRight;
    private View btnCropCheck;

    // filter bottom
    private Toolbar toolbarFilterBottom;
    /**
     * The filter bottom bar holds its own rotate buttons, separate from the crop bar's, plus a
     * button back to crop mode and the save check.
     */
    private View btnFilterBackToCrop;
    private View btnFilterRotateLeft;
    private View btnFilterRotateRight;
    private View btnFilterCheck;

    // application state
    private PSImageProcessingState imageProcessingState;
    /**
     * Copied into every result intent so the caller gets it back; on a single-page back press it
     * also decides whether an unfinished page is discarded without a dialog.
     */
    private boolean newCapture;
    /**
     * Index in pageList of the page the crop fragment shows; showCropPage sets it and
     * repopulateAfterDiscard clamps it into range.
     */
    private int pageIndex = 0;
    /**
     * False while the current crop page still waits for border detection; onBackPressed ignores
     * back until it turns true.
     */
    private boolean borderDetected = false;
    private ArrayList<PSPage> pageList;
    /**
     * Computed once in onCreate from the intent's list, so discards that leave a single page do
     * not switch batch mode off.
     */
    private boolean isInitWithBatchProcess = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // get arguments
        pageList = getIntent().getParcelableArrayListExtra("pageList");
        newCapture = getIntent().getBooleanExtra("newCapture", false);
        // The intent must carry pageList, since its size is read here; two or more pages select
        // batch mode. Example: three pages gives batch mode, one page gives the single-page flow.
        isInitWithBatchProcess = pageList.size() > 1;

        setContentView(R.layout.activity_image_processing);

        // init toolbar
        cropToolbar = (Toolbar) findViewById(R.id.cropToolbar);
        filterToolbar = findViewById(R.id.filterToolbar);

        // button
        btnFilterOriginal = (TextView)findViewById(R.id.btn_filter_original);
        btnFilterLighten = (TextView)findViewById(R.id.btn_filter_lighten);
        btnFilterDocs = (TextView)findViewById(R.id.btn_filter_docs);
        btnFilterBoard = (TextView)findViewById(R.id.btn_filter_board);
        btnFilterColorMode = (TextView)findViewById(R.id.btn_filter_color_mode);
        // Every filter and toolbar button reports to onClick, which tells them apart by comparing
        // view identity.
        btnFilterOriginal.setOnClickListener(this);
        btnFilterLighten.setOnClickListener(this);
        btnFilterDocs.setOnClickListener(this);
        btnFilterBoard.setOnClickListener(this);
        btnFilterColorMode.setOnClickListener(this);

        // crop bottom button
        toolbarCropBottom = (Toolbar)findViewById(R.id.toolbar_crop_bottom);
        btnFullscreenExit = findViewById(R.id.btn_fullscreen_exit);
        btnFullscreen = findViewById(R.id.btn_fullscreen);
        btnRotateLeft = findViewById(R.id.btn_rotate_left);
        btnRotateRight = findViewById(R.id.btn_rotate_right);
        btnCropCheck = findViewById(R.id.btn_crop_check);
        btnFullscreenExit.setOnClickListener(this);
        btnFullscreen.setOnClickListener(this);
        btnRotateLeft.setOnClickListener(this);
        btnRotateRight.setOnClickListener(this);
        btnCropCheck.setOnClickListener(this);

        // filter bottom button
        toolbarFilterBottom = (Toolbar)findViewById(R.id.toolbar_filter_bottom);
        btnFilterBackToCrop = findViewById(R.id.btn_filter_back_to_crop);
        btnFilterRotateLeft = findViewById(R.id.btn_filter_rotate_left);
        btnFilterRotateRight = findViewById(R.id.btn_filter_rotate_right);
        btnFilterCheck = findViewById(R.id.btn_filter_check);
        // This listener is on the filter bottom toolbar itself; onClick has no branch for that
        // view, so such clicks do nothing.
        toolbarFilterBottom.setOnClickListener(this);
        btnFilterBackToCrop.setOnClickListener(this);
        btnFilterRotateLeft.setOnClickListener(this);
        btnFilterRotateRight.setOnClickListener(this);
        btnFilterCheck.setOnClickListener(this);

        // init state
        if (savedInstanceState == null) {
            // A fresh start enters crop mode. That shows the first page and disables interaction
            // until its border is detected.
            this.setToCropMode();
        }
        else {
            // On recreation the fragment manager restores the attached fragments, so only the
            // fields are read back here and no new crop page is built.
            this.imageProcessingState = (PSImageProcessingState) savedInstanceState.get("imageProcessingState");
            this.pageList = savedInstanceState.getParcelableArrayList("pageList");
            this.pageIndex = savedInstanceState.getInt("pageIndex");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // The enum state goes in as a Serializable. pageList is saved as well because crops
        // already made have replaced entries in it.
        savedInstanceState.putSerializable("imageProcessingState", this.imageProcessingState);
        savedInstanceState.putParcelableArrayList("pageList",this.pageList);
        savedInstanceState.putInt("pageIndex",this.pageIndex);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * A single page gets no options menu. In batch mode the crop menu appears only in crop state;
     * updatePresentState calls invalidateOptionsMenu, so this runs again on each mode change.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (!this.isBatchProcess()) {
            ;
        }
        else if(this.imageProcessingState == PSImageProcessingState.PSImageProcessingStateCrop) {
            getMenuInflater().inflate(R.menu.menu_crop, menu);
        }

        return true;
    }

    /**
     * Home behaves like back. The two discard items go through a confirmation dialog. Process all
     * goes straight to startBatchProcess, while the crop check button first saves the current page
     * through saveCurrentCrop.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;

            case R.id.nav_discard:
                discardPage();
                return true;
            case R.id.nav_discard_all:
                discardAll();
                return true;

            case R.id.nav_process_all:
                startBatchProcess();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * In filter state, back returns to crop mode. In crop state it acts only after the border is
     * detected and saveChange succeeds. A single unfinished page is then discarded, and a finished
     * one closes with RESULT_CANCELED. In batch mode the first page asks to discard all pages and
     * any later page steps back one.
     */
    public void onBackPressed()
    {
        if (this.imageProcessingState == PSImageProcessingState.PSImageProcessingStateFilter)
        {
            this.setToCropMode();
        }
        else // crop  mode
        {
            // Back is ignored while a page is loading. showCropPage clears this flag and
            // onBorderDetected sets it.
            if(!this.borderDetected)
                return;

            CropFragment cropFragment = this.getCropFragment();
            // A missing crop fragment or a failed saveChange leaves the user on the current page
            // with nothing else done.
            boolean saved = cropFragment != null && cropFragment.saveChange();
            if(saved) {
                if(!isBatchProcess()) {
                    if(this.pageList.size() == 0) {
                        return;
                    }

                    PSPage page = this.pageList.get(0);
                    // isProcessCompleted decides between discarding the page and leaving it as it
                    // is while cancelling.
                    if(!page.isProcessCompleted) {
                        ArrayList<PSPage> toDiscardList = new ArrayList<PSPage>();
                        toDiscardList.add(page);

                        // A fresh capture is dropped at once without a dialog; an existing page
                        // needs confirmation, because confirmDiscard deletes it through the
                        // persistence service.
                        if(this.newCapture) {
                            this.doDiscard(toDiscardList);
                        }
                        else {
                            this.confirmDiscard(this.pageList);
                        }
                    }
                    else {
                        // A completed page is kept: the activity ends with RESULT_CANCELED and the
                        // page is not deleted.
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("newCapture", this.newCapture);
                        setResult(Activity.RESULT_CANCELED, returnIntent);
                        finish();

                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
                    }

                }
                else if(this.pageIndex == 0) {
                    // Back on the first batch page offers to discard the whole list, since there
                    // is no previous page to return to.
                    this.confirmDiscard(this.pageList);
                }
                else {
                    this.showPreviousCropPage();
                }
            }
        }
    }

    /**
     * The wording depends on the argument list, not on batch mode. Example: discardPage passes a
     * one-item list and gets DISCARD, while discardAll with three pages gets DISCARD_ALL. Pages
     * are deleted only when the positive button is chosen; cancel does nothing.
     */
    private void confirmDiscard(final ArrayList<PSPage> pageList)
    {
        String msg = PSGlobal.PSLocalizedString(pageList.size() > 1 ? R.string.CONFIRM_DISCARD_ALL : R.string.CONFIRM_DISCARD);

        this.confirmDialog(
                android.R.drawable.ic_dialog_alert
                ,pageList.size() > 1 ? PSGlobal.PSLocalizedString(R.string.DISCARD_ALL) :  PSGlobal.PSLocalizedString(R.string.DISCARD)
                ,msg
                ,pageList.size() > 1 ? PSGlobal.PSLocalizedString(R.string.DISCARD_ALL) : PSGlobal.PSLocalizedString(R.string.DISCARD)
                ,android.R.string.cancel
                ,new PSDialogListener() {
                    @Override
                    public void onPositive() {
                        doDiscard(pageList);
                    }

                    @Override
                    public void onNegative() {

                    }
                }
        );
    }

    /**
     * Deletes each page through the persistence service. A failure shows a dialog, but the loop
     * goes on and the page is still removed from the list below.
     */
    private void doDiscard(ArrayList<PSPage> pageList)
    {
        for(PSPage page : pageList)
        {
            try {
                PSPersistenceService.sharedInstance().deletePage(page);
            } catch (PSException e) {
                PSGlobal.PSExceptionDialog(this, e);
            }
        }

        // When the activity's own list was passed, as from discardAll, it is cleared directly. A
        // separate list is removed element by element using PSPage equality.
        if(this.pageList == pageList)
        {
            this.pageList.clear();
        }
        else
        {
            this.pageList.removeAll(pageList);
        }

        // With no pages left there is nothing to show, so the activity ends with RESULT_CANCELED
        // and the newCapture flag.
        if(this.pageList.size() == 0)
        {
            Intent intent = new Intent();
            intent.putExtra("newCapture",this.newCapture);
            setResult(Activity.RESULT_CANCELED,intent);
            finish();

            overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
        }
        else
        {
            this.repopulateAfterDiscard();
        }
    }

    /**
     * Precondition: pageList is not empty, which doDiscard checks before calling.
     */
    private void repopulateAfterDiscard()
    {
        // keep pageIndex within 0 .. pageList.size() - 1
        int maxIndex = pageList.size() - 1;
        // Example: with three pages and pageIndex 2, discarding the current page leaves two pages,
        // so maxIndex is 1 and pageIndex becomes 1, the new last page.
        pageIndex = pageIndex < 0 ? 0 : pageIndex;
        pageIndex = pageIndex > maxIndex ? maxIndex : pageIndex;

        // The page is rebuilt with no slide animation, because the list changed in place rather
        // than stepping forward or back.
        this.showCropPage(pageIndex, CropAnimationMode.NONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Dispatches on view identity. Crop bar buttons act on the crop fragment and filter bar
     * buttons on the filter fragment; each fragment is looked up by tag, and the crop-side
     * branches expect it to be present.
     */
    @Override
    public void onClick(View v)
    {
        CropFragment cropFragment =  this.getCropFragment();
        FilterFragment filterFragment = this.getFilterFragment();
        // crop fragment button
        if(v == this.btnFullscreenExit)
        {
            // Both full-screen buttons call the same toggle; updatePresentState enables only the
            // one that fits the current select mode, so the toggle goes the intended way.
            cropFragment.pageAdjustView.toggleSelectMode(true);
        }
        else if(v == this.btnFullscreen)
        {
            cropFragment.pageAdjustView.toggleSelectMode(true);
        }
        else if(v == this.btnRotateLeft)
        {
            cropFragment.pageAdjustView.rotateLeft(true);
        }
        else if(v == this.btnRotateRight)
        {
            cropFragment.pageAdjustView.rotateRight(true);
        }
        else if(v == this.btnCropCheck)
        {
            btnCropCheckClicked();
        }
        // filter fragment
        else if(v == this.btnFilterOriginal) {
            // Pressing the button for the enhance type already applied is ignored, so the same
            // filter is not run again.
            if(filterFragment.getEnhanceType() != PSEnhanceType.kPSEnhanceTypeOriginal) {
                filterFragment.originalImage(true);
            }
        }
        else if(v == this.btnFilterLighten) {
            if(filterFragment.getEnhanceType() != PSEnhanceType.kPSEnhanceTypeLighten) {
                filterFragment.lightenFilter(true);
            }
        }
        else if(v == this.btnFilterDocs) {
            if(filterFragment.getEnhanceType() != PSEnhanceType.kPSEnhanceTypeDocumentLevel1) {
                filterFragment.enhanceDocumentLevel1Filter(true);
            }
        }
        else if(v == this.btnFilterBoard) {
            if(filterFragment.getEnhanceType() != PSEnhanceType.kPSEnhanceTypeDocumentLevel2) {
                filterFragment.enhanceDocumentLevel2Filter(true);
            }
        }
        else if(v == this.btnFilterColorMode) {
            // The color button flips modes: from color it applies gray scale, and from any other
            // type it goes back to color.
            if(filterFragment.getColorType() == PSColorType.kPSColorTypeColor) {
                filterFragment.grayScaleModeFilter(true);
            }
            else {
                filterFragment.colorModeFilter(true);
            }
        }
        else if(v == this.btnFilterBackToCrop) {
            this.setToCropMode();
        }
        else if(v == this.btnFilterRotateLeft) {
            filterFragment.rotateLeft(true);
        }
        else if(v == this.btnFilterRotateRight) {
            filterFragment.rotateRight(true);
        }
        // save
        else if(v == this.btnFilterCheck) {
            if (filterFragment != null) {
                // The enhance and color types are read from the page's processing info and sent to
                // analytics before the save. The save's outcome arrives in
                // onFilterFragmentEndSave.
                PSEnhanceType enhanceType = filterFragment.page.documentProcessInfo.enhanceType;
                PSColorType colorType = filterFragment.page.documentProcessInfo.colorType;

                String filterName = PSGlobal.getFilterName(enhanceType);
                String colorName = PSGlobal.getColorName(colorType);

                FirebaseAppEvent.logDoScanFilter(mFirebaseAnalytics, filterName, colorName);

                filterFragment.save();
            }
        }
    }

    /**
     * Returns null when no fragment with this tag is held by the manager, for example the crop
     * fragment after a replace put the filter fragment in the shared container.
     */
    private CropFragment getCropFragment()
    {
        return (CropFragment)this.getSupportFragmentManager().findFragmentByTag("cropFragment");
    }

    private FilterFragment getFilterFragment()
    {
        return (FilterFragment)this.getSupportFragmentManager().findFragmentByTag("filterFragment");
    }

    private boolean isBatchProcess()
    {
        return this.isInitWithBatchProcess;
    }

    /**
     * Rebuilds the toolbars, titles and button states from imageProcessingState and the current
     * fragments. The fragment callbacks call it whenever a view is created, a mode changes or a
     * filter ends.
     */
    private void updatePresentState()
    {
        this.invalidateOptionsMenu();

        if(this.imageProcessingState == PSImageProcessingState.PSImageProcessingStateCrop)
        {
            // show cropToolbar & hide filterToolbar
            ImageProcessingActivity.this.filterToolbar.setVisibility(View.GONE);
            ImageProcessingActivity.this.cropToolbar.setVisibility(View.VISIBLE);
            // The action bar is installed again on each call because the visible toolbar changes
            // with the mode.
            setSupportActionBar(ImageProcessingActivity.this.cropToolbar);

            ActionBar actionBar = getSupportActionBar();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            if (!ImageProcessingActivity.this.isBatchProcess()) {
                actionBar.setTitle(R.string.BATCH_BORDER_ADJUSTMENT);
            }
            else {
                // Example: in a batch of four pages with pageIndex 1, the title reads the
                // localized heading followed by "( 2 / 4 )".
                String title = String.format("%s ( %d / %d )"
                        , PSGlobal.PSLocalizedString(R.string.BATCH_BORDER_ADJUSTMENT)
                        ,this.pageIndex + 1, this.pageList.size());
                actionBar.setTitle(title);
            }
        }
        else // filter mode
        {
            // show filterToolbar & hide cropToolbar
            ImageProcessingActivity.this.filterToolbar.setVisibility(View.VISIBLE);
            ImageProcessingActivity.this.cropToolbar.setVisibility(View.GONE);
            setSupportActionBar(ImageProcessingActivity.this.filterToolbar);

            ActionBar actionBar = getSupportActionBar();
            // Filter mode shows no up arrow and no title; leaving it goes through back or the
            // back-to-crop button.
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setTitle("");
        }

        this.toolbarCropBottom.setVisibility(this.imageProcessingState == PSImageProcessingState.PSImageProcessingStateCrop ? View.VISIBLE : View.GONE);
        CropFragment cropFragment = this.getCropFragment();
        FilterFragment filterFragment = this.getFilterFragment();
        if(this.imageProcessingState == PSImageProcessingState.PSImageProcessingStateCrop)
        {
            if (cropFragment != null && cropFragment.pageAdjustView != null) {
                // In fix-to-fit mode the exit button is enabled and the full-screen button
                // disabled; in any other select mode it is the other way round.
                boolean fullScreenMode = cropFragment.pageAdjustView.selectMode() == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage;

                UIUtil.setEnabled(btnFullscreenExit, fullScreenMode);
                UIUtil.setEnabled(btnFullscreen, !fullScreenMode);
            }
        }

        this.toolbarFilterBottom.setVisibility(this.imageProcessingState == PSImageProcessingState.PSImageProcessingStateFilter ? View.VISIBLE : View.GONE);
        // The filter buttons are restyled only when a filter fragment exists; in crop mode the
        // lookup returns null and they keep their last look.
        if(filterFragment != null)
        {
            Drawable colorDrawable = ContextCompat.getDrawable(this, R.drawable.ic_color);
            Drawable bwDrawable = ContextCompat.getDrawable(this, R.drawable.ic_bw);

            btnFilterOriginal.setBackgroundResource(filterFragment.getEnhanceType() == PSEnhanceType.kPSEnhanceTypeOriginal ? R.color.colorPrimaryDark : R.color.colorPrimary);
            btnFilterLighten.setBackgroundResource(filterFragment.getEnhanceType() == PSEnhanceType.kPSEnhanceTypeLighten ? R.color.colorPrimaryDark : R.color.colorPrimary);
            btnFilterDocs.setBackgroundResource(filterFragment.getEnhanceType() == PSEnhanceType.kPSEnhanceTypeDocumentLevel1 ? R.color.colorPrimaryDark : R.color.colorPrimary);
            btnFilterBoard.setBackgroundResource(filterFragment.getEnhanceType() == PSEnhanceType.kPSEnhanceTypeDocumentLevel2 ? R.color.colorPrimaryDark : R.color.colorPrimary);

            btnFilterColorMode.setCompoundDrawablesWithIntrinsicBounds(null, filterFragment.getColorType() == PSColorType.kPSColorTypeColor ? colorDrawable : bwDrawable ,null, null);
            btnFilterColorMode.setText(PSGlobal.PSLocalizedString(filterFragment.getColorType() == PSColorType.kPSColorTypeColor ? R.string.ENHANCE_COLOR_MODE_COLOR : R.string.ENHANCE_COLOR_MODE_BLACK_AND_WHITE));
        }
    }

    /**
     * set_to_crop_mode
     */
    private void setToCropMode()
    {
        // The state is set first, so the updatePresentState triggered once the new crop view is
        // created sees crop mode.
        this.imageProcessingState = PSImageProcessingState.PSImageProcessingStateCrop;

        // save and update page.
        FilterFragment filterFragment = this.getFilterFragment();
        if(filterFragment != null) {
            // Changes made in the filter step are saved before the filter fragment is replaced and
            // its page object written back into the list.
            filterFragment.saveChange();
            PSPage page = filterFragment.page;
            // indexOf uses PSPage equality; a page not found, giving -1, leaves the list as it
            // was.
            int index = pageList.indexOf(page);
            if(index >= 0) {
                pageList.set(index, page);
            }
        }

        // Crop mode always starts at index 0, which is the only page in single-page mode.
        this.showCropPage(0, CropAnimationMode.NONE);
    }

    /**
     * set_to_filter_mode
     */
    private void setToFilterMode(Bitmap image)
    {
        // Expects the crop fragment to be present, since the crop result it just reported is
        // handed on from it.
        this.imageProcessingState = PSImageProcessingState.PSImageProcessingStateFilter;

        // save crop changed
        CropFragment cropFragment = this.getCropFragment();
        cropFragment.saveChange();

        FilterFragment filterFragment = new FilterFragment();
        // The filter fragment gets the same page object together with the cropped bitmap, so
        // filter changes land on the page that setToCropMode later writes back.
        filterFragment.setPage(cropFragment.page, image);

        // A failed commit leaves the crop fragment in place: the state goes back to Crop and the
        // failure is reported as a failed crop.
        try {
            this.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, filterFragment, "filterFragment").commit();
        }
        catch (Exception e) {
            this.imageProcessingState = PSImageProcessingState.PSImageProcessingStateCrop;
            this.onCropFail(new PSException(e));
        }
    }

    /**
     * Crop shows the crop fragment with the crop toolbars; Filter shows the filter fragment with
     * the filter toolbars.
     */
    public enum PSImageProcessingState {
        PSImageProcessingStateCrop,
        PSImageProcessingStateFilter
    }

    /**
     * FROM_RIGHT is used when moving forward through a batch, FROM_LEFT when moving back, and NONE
     * on mode switches and after discards.
     */
    public enum CropAnimationMode {
        NONE,
        FROM_LEFT,
        FROM_RIGHT
    }

    /**
     * Holds the last page counter toast so it can be cancelled before the next one, which stops
     * counters from queueing up while the user pages quickly.
     */
    private Toast toastPageIndex;

    /**
     * showCropPage
     */
    private void showCropPage(int pageIndex, CropAnimationMode animationMode)
    {
        // Each shown page waits for border detection again, and touches stay off until
        // onBorderDetected turns them back on.
        this.borderDetected = false;

        PSGlobal.PS_DISABLE_USER_INTERACTION(this);
        // Precondition: pageIndex lies within 0 to pageList.size() - 1; the get below throws
        // otherwise.
        this.pageIndex = pageIndex;
        CropFragment cropFragment = new CropFragment();

        PSPage page = this.pageList.get(pageIndex);
        cropFragment.setPage(page);

        // A resource id of 0 means no animation in setCustomAnimations, which is what NONE gives.
        int enterAnim = 0;
        int exitAnim = 0;

        if (animationMode == CropAnimationMode.FROM_LEFT) {
            enterAnim = R.anim.f_enter_from_left;
            exitAnim = R.anim.f_exit_to_right;
        } else if (animationMode == CropAnimationMode.FROM_RIGHT) {
            enterAnim = R.anim.f_enter_from_right;
            exitAnim = R.anim.f_exit_to_left;
        }

        this.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(enterAnim, exitAnim)
                .replace(R.id.fragment_content, cropFragment, "cropFragment")
                .commit();

        if(this.isBatchProcess()) {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    // Example: pageIndex 2 in a five-page batch shows "3 / 5".
                    String msg = String.format("%d / %d", ImageProcessingActivity.this.pageIndex + 1, ImageProcessingActivity.this.pageList.size());
                    // When plain toasts are reported as supported, the previous counter is
                    // cancelled first; otherwise ToastCompat shows each counter and earlier ones
                    // are not cancelled.
                    if (VersionUtil.isSupportToast()) {
                        if (toastPageIndex != null) {
                            toastPageIndex.cancel();
                        }
                        toastPageIndex = Toast.makeText(ImageProcessingActivity.this, msg, Toast.LENGTH_SHORT);
                        toastPageIndex.show();
                    } else {
                        ToastCompat.makeText(ImageProcessingActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * discardPage
     */

    private void discardPage() {
        // Only the page at pageIndex is offered, so the dialog uses the single-page wording even
        // in a batch.
        ArrayList<PSPage> pageToDiscard = new ArrayList<PSPage>();
        PSPage page = this.pageList.get(pageIndex);
        pageToDiscard.add(page);

        this.confirmDiscard(pageToDiscard);
    }

    /**
     * discardAll
     */

    private void discardAll()
    {
        // The activity's own list is passed, so a confirmed discard clears it and finishes with
        // RESULT_CANCELED.
        this.confirmDiscard(this.pageList);
    }

    /**
     * btnCropCheckClicked
     */
    private void btnCropCheckClicked()
    {
        // Three cases. A single page is saved and then cropped, with the outcome arriving in
        // onCropStart, onCropSuccess or onCropFail. The last batch page is saved and the batch
        // finishes. Any other batch page moves on to the next. Example: with three pages,
        // pageIndex 2 satisfies 2 >= 2 and finishes, while pageIndex 1 moves on.
        if(!this.isBatchProcess()) {
            CropFragment cropFragment = this.getCropFragment();
            if (cropFragment != null && cropFragment.pageAdjustView != null) {
                // only go next step when save-ok
                boolean saveSuccess = this.saveCurrentCrop();
                if(saveSuccess)
                {
                    cropFragment.startCrop();
                }
            }
        }
        else if(this.pageIndex >= this.pageList.size() - 1){
            CropFragment cropFragment = this.getCropFragment();
            if (cropFragment != null && cropFragment.pageAdjustView != null) {
                boolean saveSuccess = this.saveCurrentCrop();
                if(saveSuccess)
                {
                    this.startBatchProcess();
                }
            }
        }
        else {
            this.showNextCropPage();
        }
    }

    /**
     * startBatchProcess
     */
    private void startBatchProcess()
    {
        // Returns RESULT_OK with only the newCapture flag and no page extra, unlike the
        // single-page save path.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("newCapture", this.newCapture);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
    }

    /**
     * showNextCropPage
     */

    private void showNextCropPage()
    {
        // The current page must save before moving on; if it fails, the user stays on it.
        boolean saveSuccess = this.saveCurrentCrop();

        if(saveSuccess)
        {
            this.showCropPage(this.pageIndex + 1, CropAnimationMode.FROM_RIGHT);
        }
    }

    /**
     * showPreviousCropPage
     */

    private void showPreviousCropPage()
    {
        boolean saveSuccess = this.saveCurrentCrop();
        if(saveSuccess)
        {
            // Reached only from onBackPressed when pageIndex is above 0, so the index never goes
            // negative.
            this.showCropPage(this.pageIndex - 1, CropAnimationMode.FROM_LEFT);
        }
    }

    /**
     * saveCurrentCrop
     * @return true when the current page was saved and found in the page list
     */

    private boolean saveCurrentCrop()
    {
        CropFragment cropFragment = this.getCropFragment();
        if(cropFragment != null && cropFragment.pageAdjustView != null)
        {
            // The adjust view writes its changes before the page is read back and stored.
            cropFragment.pageAdjustView.save();

            PSPage page = cropFragment.page;

            // Batch pages are persisted here, one by one. A persistence failure is shown and makes
            // this return false, so the batch does not go on.
            if(this.isBatchProcess()) {
                // Single pages are not persisted here; they go on to the crop and filter steps
                // instead.
                try {
                    PSPersistenceService.sharedInstance().persistDocumentProcessInfo(page);
                } catch (PSException e) {
                    PSGlobal.PSExceptionDialog(this, e);
                    return false;
                }
            }

            // The page is put back by PSPage equality. If it is not in the list, false is returned
            // even though the adjust view has already saved.
            int index = this.pageList.indexOf(page);
            if(index >= 0)
            {
                this.pageList.set(index,page);
                return true;
            }
        }

        return false;
    }

    // /////////////////////////////////////////////////////////////////
    // CropFragmentListener

    public void onCropViewCreated() {
        // Refreshing here makes the toolbars and full-screen buttons match a newly shown crop
        // page.
        this.updatePresentState();
    }

    public void onBorderDetected() {
        // Turning the flag on also allows back presses again for this page.
        this.borderDetected = true;
        PSGlobal.PS_ENABLE_USER_INTERACTION(this);
    }

    public void onAdjustPageViewDidChangedSelectMode() {
        this.updatePresentState();
    }

    public void onCropStart() {
        // Interaction stays off and the progress stays shown during the crop; onCropFail dismisses
        // the progress and turns interaction back on.
        PSGlobal.PS_DISABLE_USER_INTERACTION(this);
        this.showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING)+ "...");
    }

    public void onCropSuccess(Bitmap image) {
        // The state switches to Filter before the refresh. If the commit fails, setToFilterMode
        // resets it to Crop, so the refresh shows the crop toolbars.
        this.setToFilterMode(image);
        this.updatePresentState();
    }

    public void onCropFail(PSException exception) {
        this.dismissProgress();
        PSGlobal.PS_ENABLE_USER_INTERACTION(this);
        PSGlobal.PSExceptionDialog(this, exception);
    }

    // /////////////////////////////////////////////////////////////////
    // FilterFragmentListener

    public void onFilterFragmentViewCreated() {
        // Refreshing here styles the filter buttons for the new fragment's enhance and color
        // types.
        this.updatePresentState();
    }

    public void onFilterFragmentStartFilter() {
        // Interaction stays off while the filter runs; onFilterFragmentEndFilter restores it and
        // dismisses the progress.
        PSGlobal.PS_DISABLE_USER_INTERACTION(this);
        this.showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING)+ "...");
    }

    public void onFilterFragmentEndFilter(PSException exception) {
        // The refresh comes first so the button highlights match the new filter by the time
        // interaction returns.
        this.updatePresentState();
        this.dismissProgress();
        PSGlobal.PS_ENABLE_USER_INTERACTION(this);
    }

    public void onFilterFragmentStartEstimate() {
    }

    public void onFilterFragmentEndEstimate(PSException exception) {
    }

    public void onFilterFragmentStartSave() {
    }

    public void onFilterFragmentEndSave(PSPage page, PSException exception) {
        // On success the activity ends with RESULT_OK and returns the saved page and newCapture;
        // on failure an error dialog appears and the user stays in filter mode.
        if(exception == null)
        {
            Intent intent = new Intent();
            intent.putExtra("page",page);
            intent.putExtra("newCapture",this.newCapture);
            setResult(Activity.RESULT_OK,intent);
            finish();

            overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
        }
        else
        {
            PSGlobal.PSExceptionDialog(this, exception);
        }
    }
}
