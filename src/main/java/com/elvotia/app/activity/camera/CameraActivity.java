/*
 * Runs an in-app camera screen that captures one or more photos as new pages of a document passed
 * in the starting intent, then hands the finished pages back to the caller. The camera is built
 * once in onCreate and is started in onStart after a short delay. At that point its capabilities
 * are read to show or hide the torch, zoom and resolution controls, and the accelerometer listener
 * is registered. Each shutter press reserves a page with the persistence service, writes the photo
 * to that page's file and confirms it with a task; confirmed pages collect in newPageList, which
 * survives activity recreation. Single mode returns after the first page, while multi mode waits
 * for the done button. Going back with pages on hand offers to delete them.
 */
package com.elvotia.app.activity.camera;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.PSSettings;
import com.elvotia.app.R;
import com.elvotia.app.activity.BaseActivity;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.task.io.PSConfirmPersistPageTask;
import com.elvotia.app.task.io.PSDeletePageTask;
import com.elvotia.app.util.ImageViewUtil;
import com.elvotia.app.util.PSException;
import com.rm.rmswitch.RMSwitch;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.capability.Capabilities;
import io.fotoapparat.configuration.UpdateConfiguration;
import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.exception.camera.CameraException;
import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.parameter.Zoom;
import io.fotoapparat.result.PendingResult;
import io.fotoapparat.result.WhenDoneListener;
import io.fotoapparat.view.CameraView;
import io.fotoapparat.view.FocusView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import static io.fotoapparat.log.LoggersKt.logcat;
import static io.fotoapparat.log.LoggersKt.loggers;
import static io.fotoapparat.selector.FlashSelectorsKt.off;
import static io.fotoapparat.selector.FlashSelectorsKt.torch;
import static io.fotoapparat.selector.FocusModeSelectorsKt.autoFocus;
import static io.fotoapparat.selector.FocusModeSelectorsKt.continuousFocusPicture;
import static io.fotoapparat.selector.FocusModeSelectorsKt.fixed;
import static io.fotoapparat.selector.LensPositionSelectorsKt.back;
import static io.fotoapparat.selector.SelectorsKt.firstAvailable;

/**
 * The activity is its own accelerometer listener, so onStart registers it directly and onStop
 * unregisters it.
 */
public class CameraActivity extends BaseActivity implements SensorEventListener {

    private static final String LOGGING_TAG = "CameraActivity";

    /**
     * Preview surface that Fotoapparat renders into; it is bound to the camera only once, in
     * onCreate.
     */
    private CameraView cameraView;
    private ImageView captureView;
    /**
     * Single camera controller for this screen, built in onCreate, started and stopped with the
     * activity, and reconfigured in place for torch, focus, zoom and resolution changes.
     */
    private Fotoapparat fotoapparat;
    /**
     * Transparent overlay that takes all touches, feeding both pinch-to-zoom and tap-to-focus.
     */
    private View pinchToZoomView;
    private View captureModeLayout;
    private FocusView focusView;
    private ImageButton btnTorch;
    /**
     * Resolution picker button; adjustViewsVisibility hides it unless more than one resolution
     * survives filtering.
     */
    public ImageButton btnSetting;
    /**
     * Zoom slider on a 0 to 100 scale that maps linearly onto the zoom range 1 to mMaxZoom.
     */
    private SeekBar zoomSeekBarView;

    ////// Result View
    private ImageView captureResultView;
    private ImageView captureDoneView;
    private TextView captureCounter;
    private ProgressBar captureProgressWheel;

    /**
     * On for multi-shot mode and off for single-shot mode, as switchCaptureModeBySwitch reads it.
     */
    private RMSwitch captureModeSwitch;

    /**
     * Target document from the starting intent; every new page is reserved against it.
     */
    private PSDocument document;

    /**
     * Pages confirmed in this session, in capture order; it is returned to the caller, saved on
     * recreation, and deleted as a whole on discard.
     */
    private ArrayList<PSPage> newPageList;
    /**
     * Page currently being captured, reserved before the shot and checked once the file is
     * written.
     */
    private PSPage newPage;

    private SensorManager sensorMan;
    private Sensor accelerometer;

    /**
     * Latest raw accelerometer reading, copied so the sensor framework can reuse its own array.
     */
    private float[] mGravity;
    /**
     * Smoothed change in acceleration magnitude; a shake is detected when its absolute value goes
     * above 0.25.
     */
    private float mAccel;
    private float mAccelCurrent;
    private float mAccelLast;

    /**
     * Guards the clamp-and-store of mZoom in setZoom.
     */
    private final Object mCameraLock = new Object();

    /**
     * Set only once capabilities report variable zoom; setZoom does nothing until then.
     */
    boolean zoomable = false;
    private Zoom.VariableZoom cameraZoom;
    /**
     * Current zoom as a multiple of the widest view, always kept between 1 and mMaxZoom by
     * setZoom.
     */
    private float mZoom = 1.0f;
    /**
     * Largest zoom ratio divided by the smallest, for example 400 / 100 = 4.
     */
    private float mMaxZoom;

    /**
     * Shake-driven refocusing in onSensorChanged runs only when this flag is set.
     */
    private boolean isSupportContinuousFocusPicture = false;

    private boolean flashOn;

    /**
     * Defaults to single shot and is restored from the saved state bundle on recreation.
     */
    private PSGlobal.PSCameraShotType captureMode = PSGlobal.PSCameraShotType.kPSCameraShotTypeSingle;
    private boolean supportResolution = false;

    /**
     * Resolutions the camera reports, with small ones removed and sorted largest first; the picker
     * dialog lists them in this order.
     */
    private List<Resolution> displayResolutionList = new ArrayList<>();

    private ScaleGestureDetector scaleGestureDetector;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera);

        this.newPageList = new ArrayList<PSPage>();

        this.cameraView = (CameraView) findViewById(R.id.cameraView);
        this.focusView = (FocusView) findViewById(R.id.focusView);
        this.pinchToZoomView = findViewById(R.id.pinchToZoomView);
        this.captureView = (ImageView) findViewById(R.id.capture);
        this.btnTorch = (ImageButton) findViewById(R.id.btnTorch);
        this.zoomSeekBarView = (SeekBar) findViewById(R.id.zoomSeekBar);
        this.captureResultView = (ImageView) findViewById(R.id.captureResult);
        this.captureModeLayout = findViewById(R.id.captureModeLayout);
        this.captureModeSwitch = (RMSwitch) findViewById(R.id.captureModeSwitch);
        this.captureDoneView = (ImageView) findViewById(R.id.captureDone);
        this.captureCounter = (TextView) findViewById(R.id.captureCounter);
        this.captureProgressWheel = (ProgressBar) findViewById(R.id.captureProgressWheel);

        cameraView.setVisibility(View.VISIBLE);

        // The focus selector tries continuous-picture focus, then auto, then fixed. The photo
        // resolution selector runs the same sort-and-pick logic that setPictureResolution
        // reinstalls later. previewScaleType is set twice, with the CenterInside call after the
        // CenterCrop call.
        fotoapparat = Fotoapparat
                .with(this)
                .into(cameraView)
                .focusView(focusView)
                .previewScaleType(ScaleType.CenterCrop)
                .lensPosition(back())
                .focusMode(firstAvailable(
                        continuousFocusPicture(),
                        autoFocus(),
                        fixed()
                ))
                .flash(firstAvailable(
                        off()
                ))
                .logger(loggers(
                        logcat()
                ))
                .cameraErrorCallback(new CameraErrorListener() {
                    @Override
                    public void onError(CameraException e) {
                        // Camera errors only show a toast; the screen stays open.
                        PSGlobal.PSToastShort(CameraActivity.this, e.toString());
                    }
                })
                .previewScaleType(ScaleType.CenterInside)
                .photoResolution(new Function1<Iterable<Resolution>, Resolution>(){
                    @Override
                    public Resolution invoke(Iterable<Resolution> resolutions) {

                        List<Resolution> pictureResolutionList = convertToPictureResolution(resolutions);

                        sortResolutionList(pictureResolutionList);

                        return getDefaultPictureResolution(pictureResolutionList);
                    }
                })
                .build();

        // The touch listener is attached before scaleGestureDetector is assigned below, which
        // works because touches only arrive after onCreate returns. Returning true consumes every
        // event so both gestures see the full sequence.
        pinchToZoomView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scaleGestureDetector.onTouchEvent(event);
                focusView.onTouchEvent(event);
                return true;
            }
        });

        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                onZoom(detector.getScaleFactor(), false);
                return true;
            }
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // A pinch start is passed on too, so the first scale step is applied at once.
                onZoom(detector.getScaleFactor(), true);
                return true;
            }
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
            }
        });

        captureView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                takePictureClicked();
            }
        });

        captureModeSwitch.addSwitchObserver(new RMSwitch.RMSwitchObserver(){
            @Override
            public void onCheckStateChange(RMSwitch rms, boolean checked) {
                switchCaptureModeBySwitch(checked);
            }
        });

        captureDoneView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                doneCaptureClicked();
            }
        });
        btnTorch.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // With the torch on, firstAvailable falls back to off when the camera has no torch
                // mode. The icon is refreshed at the end through updatePresentState.
                flashOn = !flashOn;
                fotoapparat.updateConfiguration(UpdateConfiguration.builder()
                        .flash(flashOn ? firstAvailable(torch(), off()) : off())
                        .build());
                updatePresentState();
            }
        });

        this.btnSetting = (ImageButton)findViewById(R.id.btnSetting);
        this.btnSetting.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                resolutionClicked(null);
            }
        });

        // The starting intent must carry the document under "document"; without extras this line
        // throws.
        this.document = (PSDocument) getIntent().getExtras().getParcelable("document");

        // The page list and mode come back from the bundle written in onSaveInstanceState, so
        // captures made before recreation are not lost.
        if(savedInstanceState !=null){
            newPage = savedInstanceState.getParcelable("newPage");
            newPageList = savedInstanceState.getParcelableArrayList("newPageList");
            // A missing list is replaced with an empty one, because later code calls size() on it
            // without a null check.
            if(newPageList == null){
                newPageList = new ArrayList<PSPage>();
            }
            captureMode = (PSGlobal.PSCameraShotType)savedInstanceState.get("captureMode");
        }

        // getDefaultSensor may return null on devices without an accelerometer; the value is
        // passed as is to registerListener in onStart.
        sensorMan = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mAccel = 0.00f;

        // Starting both magnitudes at standard gravity keeps the first delta near zero for a phone
        // at rest, so the first reading does not look like a shake.
        mAccelCurrent = SensorManager.GRAVITY_EARTH;
        mAccelLast = SensorManager.GRAVITY_EARTH;

        // Draws the initial or restored state: mode controls, done button, thumbnail, counter and
        // torch icon.
        this.updatePresentState();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        if(newPage !=null){
            // newPage is only written when present, so a restore with no pending capture reads
            // back null.
            savedInstanceState.putParcelable("newPage", newPage);
        }
        savedInstanceState.putParcelableArrayList("newPageList", newPageList);
        // The enum is stored as Serializable and cast back on restore in onCreate.
        savedInstanceState.putSerializable("captureMode", captureMode);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The delayed runnable holds the activity only weakly, so it does nothing if the activity
        // has been collected or stopped by then. The camera, capability checks and shake listener
        // all start together, after a 100 ms delay.
        final WeakReference<CameraActivity> mActivity = new WeakReference<CameraActivity>(this);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CameraActivity activity = mActivity.get();
                if(activity!= null && activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)){
                    activity.fotoapparat.start();
                    activity.adjustViewsVisibility();
                    // The listener is registered only on this delayed path, and onStop removes it.
                    // It uses UI rate to keep shake checks light.
                    activity.sensorMan.registerListener(activity, accelerometer, SensorManager.SENSOR_DELAY_UI);
                }
            }
        }, 100);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping here releases the camera on every onStop, and the next onStart starts it again
        // through the delayed runnable.
        fotoapparat.stop();
        sensorMan.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Shake handling re-applies the focus mode selector so the camera refocuses after the
        // phone moves. It runs only when continuous-picture focus is supported.
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            if(!isSupportContinuousFocusPicture){
                return;
            }
            mGravity = sensorEvent.values.clone();
            // Shake detection
            float x = mGravity[0];
            float y = mGravity[1];
            float z = mGravity[2];
            mAccelLast = mAccelCurrent;
            // Magnitude of the acceleration vector, about 9.8 for a phone at rest.
            mAccelCurrent = (float)Math.sqrt(x*x + y*y + z*z);
            float delta = mAccelCurrent - mAccelLast;
            // Each step keeps 90% of the old value and adds the new change. For example, with
            // mAccel at 0 and the magnitude moving from 9.81 to 10.31, delta is 0.5 and mAccel
            // becomes 0.5, which passes the 0.25 threshold. A steady phone makes delta 0, so
            // mAccel decays by 10% per reading.
            mAccel = mAccel * 0.9f + delta;
            // Make this higher or lower according to how much
            // motion you want to detect
            if(Math.abs(mAccel) > 0.25){
                System.out.println("zzzz :" + mAccel );

                fotoapparat.updateConfiguration(UpdateConfiguration.builder()
                        .focusMode(firstAvailable(
                                continuousFocusPicture(),
                                autoFocus(),
                                fixed()
                        ))
                        .build());
            }
        }
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onBackPressed() {
        // Pages in the list are already stored, so leaving asks whether to delete them instead of
        // leaving them behind.
        if(this.newPageList.size()> 0){
            confirmDiscard(this.newPageList);
        }else {
            super.onBackPressed();
        }
    }

    private void resolutionClicked(View view){
        // The current choice is whatever the saved settings resolve to on this list, the same way
        // the camera picks its resolution. An empty list gives null and an index of -1, so nothing
        // is preselected.
        Resolution selectResolution = this.getDefaultPictureResolution(this.displayResolutionList);

        List<String> listItems = new ArrayList<String>();

        int selectIndex = this.displayResolutionList.indexOf(selectResolution);
        for(int i = 0; i < this.displayResolutionList.size(); i++){
            Resolution resolution = this.displayResolutionList.get(i);
            // Labels such as "4000 X 3000" line up by index with displayResolutionList, and
            // onPositive relies on that.
            String displayString = resolution.width  + " X " + resolution.height;
            listItems.add(displayString);
        }
        String[] array = listItems.toArray(new String[listItems.size()]);
        String title = PSGlobal.PSLocalizedString(R.string.SETTINGS_SCAN_RESOLUTION);
        this.autoDismissChoiceDialog(title, array, selectIndex, android.R.string.cancel, new PSChoiceDialogListener(){
            @Override
            public void onPositive(int selectIndex) {
                Resolution resolution = CameraActivity.this.displayResolutionList.get(selectIndex);
                // Choosing a row saves it and reconfigures and restarts the camera.
                CameraActivity.this.setPictureResolution(resolution);
            }
            @Override
            public void  onNegative() {
                return;
            }
        });
    }

    private void confirmDiscard(final ArrayList<PSPage> pageList){
        // The text switches to the plural "discard all" wording when more than one page is
        // involved, and the same string is used for the dialog title and the confirm button.
        String promptMsg = PSGlobal.PSLocalizedString(pageList.size() > 1 ? R.string.CONFIRM_DISCARD_ALL : R.string.CONFIRM_DISCARD);
        String title = pageList.size() > 1 ? PSGlobal.PSLocalizedString(R.string.DISCARD_ALL) : PSGlobal.PSLocalizedString(R.string.DISCARD);
        String doneTitle = pageList.size() > 1 ? PSGlobal.PSLocalizedString(R.string.DISCARD_ALL) : PSGlobal.PSLocalizedString(R.string.DISCARD);

        this.confirmDialog(android.R.drawable.ic_dialog_alert, title, promptMsg, doneTitle, android.R.string.cancel, new PSDialogListener(){
            @Override
            public void onPositive() {
                CameraActivity.this.doDiscard(pageList);
            }

            @Override
            public void onNegative() {
                return;
            }
        });
    }

    private void doDiscard(ArrayList<PSPage> pageList){
        // Input stays blocked while pages are deleted. The activity finishes on success and on
        // failure alike, so a failed delete still closes the screen.
        PSGlobal.PS_DISABLE_USER_INTERACTION(this);
        PSDeletePageTask deletePageTask = new PSDeletePageTask(pageList, false, new PSDeletePageTask.PSDeletePageTaskListenner(){
            @Override
            public void onSucceed() {
                PSGlobal.PS_ENABLE_USER_INTERACTION(CameraActivity.this);
                CameraActivity.this.finish();
            }

            @Override
            public void onFailed(PSException exp) {
                PSGlobal.PS_ENABLE_USER_INTERACTION(CameraActivity.this);
                CameraActivity.this.finish();
            }
        });
        deletePageTask.go();
    }

    private void updatePresentState(){
        // The mode switch shows until a page exists in multi mode, and then the done button takes
        // its place, so the mode cannot change mid-batch.
        boolean isMultiMode = (this.captureMode == PSGlobal.PSCameraShotType.kPSCameraShotTypeMulti) ? true : false;
        boolean isMultiAndHasPage =  (isMultiMode && this.newPageList.size() >= 1)? true : false;
        this.captureModeLayout.setVisibility(!isMultiAndHasPage ? View.VISIBLE: View.INVISIBLE);
        this.captureDoneView.setVisibility(isMultiAndHasPage ? View.VISIBLE : View.INVISIBLE);

        boolean hasCapturePages =  this.newPageList.size() >= 1 ? true : false;
        if(hasCapturePages) {
            // The preview thumbnail always shows the newest page, loaded through a file URI built
            // from its thumbnail path.
            PSPage lastPage = this.newPageList.get(this.newPageList.size() - 1);
            String imageUriStr = "file://" + lastPage.absoluteThumbnailImagePath().getAbsolutePath();
            Uri capturedImageUri = Uri.parse(imageUriStr);
            ImageViewUtil.show(this.captureResultView, capturedImageUri);
        }
        this.captureResultView.setVisibility(hasCapturePages? View.VISIBLE : View.INVISIBLE);
        this.captureCounter.setVisibility(!hasCapturePages ? View.INVISIBLE : View.VISIBLE);
        // The counter text is set even when hidden, so it is already correct when the first page
        // arrives.
        this.captureCounter.setText(this.newPageList.size() + "");

        this.btnTorch.setImageResource(flashOn ? R.drawable.baseline_flash_on_24 : R.drawable.baseline_flash_off_24);
    }

    private void adjustViewsVisibility() {
        // Capabilities are only available after the camera starts, which is why this runs from the
        // delayed start in onStart.
        PendingResult<Capabilities> awaitingCapabilities = fotoapparat.getCapabilities();
        awaitingCapabilities.whenAvailable(new Function1<Capabilities, Unit>(){
            @Override
            public Unit invoke(Capabilities capabilities) {
                if(capabilities != null){

                    // This flag enables the shake-triggered refocus in onSensorChanged.
                    if(capabilities.getFocusModes().contains(FocusMode.ContinuousFocusPicture.INSTANCE)){
                        isSupportContinuousFocusPicture = true;
                    }


                    Zoom zoom = capabilities.getZoom();
                    if(zoom != null && zoom instanceof Zoom.VariableZoom) {
                        zoomable = true;
                        cameraZoom = (Zoom.VariableZoom) zoom;
                        // The first ratio is the widest view and the entry at index getMaxZoom is
                        // the tightest. For example, with 100 and 400, mMaxZoom is 4.0, and the
                        // slider and pinch then work over the range 1 to 4.
                        int minZoom = cameraZoom.getZoomRatios().get(0);
                        int maxZoom = cameraZoom.getZoomRatios().get(cameraZoom.getMaxZoom());
                        mMaxZoom = maxZoom / (float) minZoom;;
                        setupZoomView(cameraZoom);
                        // Pushes the current mZoom to the camera and the slider, so a zoom already
                        // held in mZoom is applied again after a restart.
                        updateZoom();
                        updateZoomView();
                    }

                    Set<Flash> flashModes = capabilities.getFlashModes();

                    // The torch button only appears when the camera offers torch mode.
                    btnTorch.setVisibility(flashModes.contains(Flash.Torch.INSTANCE) ? Button.VISIBLE : Button.GONE);

                    Set<Resolution> resolutions = capabilities.getPictureResolutions();
                    displayResolutionList.clear();
                    if(resolutions !=null && resolutions.size() > 0) {
                        for (Resolution r : resolutions) {
                            displayResolutionList.add(r);
                        }

                        // 1800 is the size limit passed in, and entries small in both width and
                        // height are removed. Sorting afterwards lets the picker list largest
                        // first.
                        filterResolutionList(1800, displayResolutionList);
                        sortResolutionList(displayResolutionList);
                    }
                    // One option or none gives nothing to choose between, so the settings button
                    // is hidden.
                    supportResolution = displayResolutionList.size() <= 1  ? false : true;
                    btnSetting.setVisibility(!supportResolution ? Button.GONE : Button.VISIBLE);
                }
                // This runs even when capabilities are null, so the slider is hidden unless
                // variable zoom was found.
                if(!zoomable){
                    zoomSeekBarView.setVisibility(View.GONE);
                }
                // This refreshes the UI after the controls above change visibility.
                updatePresentState();
                return null;
            }
        });

    }

    /**
     * Copies the camera's Iterable into a List so it can be sorted and read by index.
     */
    private List<Resolution> convertToPictureResolution(Iterable<Resolution> resolutions){
        List<Resolution> pictureResolutions = new ArrayList<Resolution>();
        for(Resolution r: resolutions){
            pictureResolutions.add(r);
        }
        return pictureResolutions;
    }


    /**
     * Only entries where both sides are below the limit are dropped. For example, with a limit of
     * 1800, 1600x1200 is removed but 1920x1080 stays because its width reaches 1800.
     */
    private void filterResolutionList(int minSupportDimen, List<Resolution> pictureResolutions){
        // Remove small size;
        // Iterate backwards so removals don't shift the entries still to be checked.
        int i = pictureResolutions.size() - 1;
        for (; i >= 0; i--) {
            Resolution r = pictureResolutions.get(i);
            if (r.width < minSupportDimen && r.height < minSupportDimen) {
                pictureResolutions.remove(i); // Remove from the backing list
            }
        }
    }

    /**
     * Sorts in place, largest first. For example, for 4000x3000 against 3264x2448, right minus
     * left gives 10 × 736 + 552 = 7912, which is positive, so 4000x3000 comes first.
     */
    private void sortResolutionList(List<Resolution> pictureResolutions){
        Collections.sort(pictureResolutions, new Comparator<Resolution>() {
            @Override public int compare(Resolution left, Resolution right) {
                // Largest first, width weighted over height.
                return 10 * (right.width - left.width) + (right.height - left.height);
            }
        });
    }

    /**
     * The list must be sorted largest first. An exact match with the saved width and height wins.
     * Otherwise the scan goes from the smallest entry upward for the first entry that is at least
     * the saved size and exactly 4:3. If neither is found, the largest entry is used, and an empty
     * list returns null.
     */
    private Resolution getDefaultPictureResolution(List<Resolution> pictureResolutions){

        int resultWidth = PSSettings.sharedInstance().selectCustomCameraPictureResWidth;
        int resultHeight = PSSettings.sharedInstance().selectCustomCameraPictureResHeight;

        Resolution result = null;

        if(pictureResolutions.size() > 0){

            for(Resolution r: pictureResolutions){
                if(r.width == resultWidth && r.height == resultHeight){
                    result = r;
                    break;
                }
            }

            if(result == null){
                for(int i = pictureResolutions.size() - 1; i>= 0; i--){
                    Resolution r = pictureResolutions.get(i);
                    if(r.width < resultWidth || r.height < resultHeight){
                        continue;
                    }
                    // The 4:3 test uses integer cross-multiplication. For example, 3264x2448 gives
                    // 9792 on both sides and passes, while 1920x1080 gives 5760 against 4320 and
                    // fails.
                    if((r.width * 3) != (r.height * 4)){
                        continue;
                    }
                    result = r;
                    break;
                }
            }

            if(result == null){
                result = pictureResolutions.get(0);
            }
        }
        return result;
    }

    /**
     * The choice is saved before the camera is reconfigured, because the selector below reads the
     * saved size through getDefaultPictureResolution and so picks this exact entry by its first
     * rule.
     */
    private void setPictureResolution(Resolution r){

        PSSettings.sharedInstance().selectCustomCameraPictureResWidth = r.width;
        PSSettings.sharedInstance().selectCustomCameraPictureResHeight = r.height;
        PSSettings.sharedInstance().save();

        fotoapparat.updateConfiguration(UpdateConfiguration.builder()
                .photoResolution(new Function1<Iterable<Resolution>, Resolution>(){
                    @Override
                    public Resolution invoke(Iterable<Resolution> resolutions) {

                        List<Resolution> pictureResolutionList = convertToPictureResolution(resolutions);

                        sortResolutionList(pictureResolutionList);

                        return getDefaultPictureResolution(pictureResolutionList);
                    }
                })
                .build()
        );
        // The camera is restarted so the new photo resolution takes effect.
        fotoapparat.stop();
        fotoapparat.start();
    }

    ///////////// ZOOM /////////

    private void setupZoomView(final Zoom.VariableZoom cameraZoom) {
        zoomSeekBarView.setMax(100);

        // Slider position maps linearly to zoom. For example, with mMaxZoom 4 and progress 50,
        // delta is 3 × 50 / 100 = 1.5 and the zoom is 2.5. Only user drags are handled, so
        // setProgress calls from updateZoomView do not loop back.
        zoomSeekBarView.setOnSeekBarChangeListener(new OnProgressChanged() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser){
                    float maxDelta = mMaxZoom - 1;
                    float delta = maxDelta * progress / 100;
                    float nextZoom = 1 + delta;
                    setZoom(nextZoom);
                }
            }
        });
    }

    private void updateZoomView() {
        // This is the inverse of the slider mapping. For example, a zoom of 2.5 with a maximum of
        // 4 gives (1.5 / 3) × 100 = 50.
        int progress = (int) (((mZoom - 1) / (mMaxZoom - 1)) * 100);
        zoomSeekBarView.setProgress(progress);
    }

    private void updateZoom(){
        // Fotoapparat takes zoom as a fraction from 0 to 1 of its range, so mZoom is rescaled. For
        // example, a zoom of 2.5 with a maximum of 4 gives 0.5.
        fotoapparat.setZoom((mZoom -1) / (mMaxZoom - 1));
    }

    protected void onZoom(float scaleFactor, boolean begin) {
        // Pinch zoom multiplies the current zoom by the gesture's scale factor, so 2.0 × 1.1 gives
        // 2.2. The slider is then moved to match, at 40 when the maximum is 4.
        float nextZoom = mZoom * scaleFactor;
        setZoom(nextZoom);
        updateZoomView();
    }

    private void setZoom(float zoom) {
        if(!zoomable){
            return;
        }
        synchronized (mCameraLock) {
            // The zoom is clamped to the range 1 to mMaxZoom, and the camera is only updated when
            // the value actually changes.
            if (zoom < 1) {
                zoom = 1;
            }
            if (zoom > mMaxZoom) {
                zoom = mMaxZoom;
            }


            if (mZoom != zoom) {
                mZoom = zoom;
                updateZoom();
            }
        }
    }


    ////// private method
    private void takePictureClicked(){
        // Input stays blocked until the capture ends on one of the paths below, each of which
        // re-enables it.
        PSGlobal.PS_DISABLE_USER_INTERACTION(this);
        captureProgressWheel.setVisibility(View.VISIBLE);
        // This reserves a page for the document before shooting; the photo is written to that
        // page's original image path.
        this.newPage = PSPersistenceService.sharedInstance().prepareToPersistPage(this.document);
        this.fotoapparat
                .takePicture()
                .saveToFile(this.newPage.absoluteOriginalImagePath())
                .whenDone(new WhenDoneListener<Unit>() {
                    @Override
                    public void whenDone(Unit unit) {
                        // The result is handled on the UI thread, because it changes views and may
                        // finish the activity.
                        CameraActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                captureProgressWheel.setVisibility(View.INVISIBLE);
                                // With no page to fill, the in-app camera is turned off in
                                // settings and the screen closes.
                                if(newPage == null){
                                    PSGlobal.PSToast(CameraActivity.this, "in-app camera seems not supported, switch to camera app.");
                                    PSSettings.sharedInstance().useInAppCamera = false;
                                    PSSettings.sharedInstance().save();
                                    CameraActivity.this.finish();
                                    return;
                                }
                                File output = newPage.absoluteOriginalImagePath();
                                // A capture only counts when the file exists and is not empty; a
                                // missing or zero-length file goes to the cleanup branch.
                                boolean done = output.exists()  && (output.length() > 0);
                                if(done){
                                    PSConfirmPersistPageTask confirmTask = new PSConfirmPersistPageTask(newPage, new PSConfirmPersistPageTask.PSConfirmPersistPageTaskListenner(){
                                        @Override
                                        public void onSucceed(PSPage page) {
                                            newPageList.add(newPage);
                                            // Single mode returns as soon as one page is
                                            // confirmed, while multi mode stays open and refreshes
                                            // the thumbnail and counter.
                                            if(captureMode == PSGlobal.PSCameraShotType.kPSCameraShotTypeSingle){
                                                doneCapture();
                                            }else {
                                                updatePresentState();
                                            }

                                            PSGlobal.PS_ENABLE_USER_INTERACTION(CameraActivity.this);
                                        }
                                        @Override
                                        public void onFailed(PSException exp) {
                                            // The page was not stored: its folder and photo go, and the user is told.
                                            try {
                                                PSPersistenceService.sharedInstance().canceledToPersistPage(newPage);
                                            } catch (PSException e) {
                                                e.printStackTrace();
                                            }
                                            PSGlobal.PS_ENABLE_USER_INTERACTION(CameraActivity.this);
                                            PSGlobal.PSExceptionDialog(CameraActivity.this, exp);
                                        }
                                    });
                                    confirmTask.go();
                                }else {
                                    try {
                                        // The reserved page is released and any partial file is
                                        // removed. Errors are only printed, so cleanup problems
                                        // never stop the flow below.
                                        PSPersistenceService.sharedInstance().canceledToPersistPage(newPage);

                                        if(output.exists()){
                                            output.delete();
                                        }
                                    }catch (PSException exp){
                                        exp.printStackTrace();
                                    }catch (Exception exp){
                                        exp.printStackTrace();
                                    }
                                    newPage = null;
                                    PSGlobal.PS_ENABLE_USER_INTERACTION(CameraActivity.this);

                                    // After a failed shot, pages from earlier shots are still
                                    // returned. With none, the in-app camera is switched off in
                                    // settings and the screen closes.
                                    if(newPageList.size() > 0){
                                        doneCapture();
                                    }else {
                                        PSGlobal.PSToast(CameraActivity.this, "in-app camera seems not supported, switch to camera app.");
                                        PSSettings.sharedInstance().useInAppCamera = false;
                                        PSSettings.sharedInstance().save();
                                        CameraActivity.this.finish();
                                    }
                                }
                            }
                        });

                    }
                });
    }

    /**
     * This toggles between single and multi mode and refreshes the controls.
     */
    private void switchCaptureModeClicked(){
        if(this.captureMode == PSGlobal.PSCameraShotType.kPSCameraShotTypeSingle){
            this.captureMode = PSGlobal.PSCameraShotType.kPSCameraShotTypeMulti;
        }else {
            this.captureMode = PSGlobal.PSCameraShotType.kPSCameraShotTypeSingle;
        }
        updatePresentState();
    }

    private void switchCaptureModeBySwitch(boolean checked){
        // The switch sets the mode directly from its checked state, so it cannot drift out of sync
        // the way a toggle could.
        this.captureMode = checked ? PSGlobal.PSCameraShotType.kPSCameraShotTypeMulti : PSGlobal.PSCameraShotType.kPSCameraShotTypeSingle;
        updatePresentState();
    }

    private void doneCaptureClicked(){
        this.doneCapture();
    }

    private void doneCapture(){
       // The caller receives the confirmed pages under "newPageList" with RESULT_OK, and the
       // activity then closes.
       Intent intent = new Intent();
       intent.putParcelableArrayListExtra("newPageList", this.newPageList);
       this.setResult(RESULT_OK, intent);
       this.finish();
    }
}
