// Stand-in for Fotoapparat (camera library, not served): a pretend back camera with three picture
// sizes, variable zoom and flash Off/On/Auto/Torch. A "photo" is the image file named by the system
// property (or Settings.Global string) "fotoapparat.photo" scaled to the chosen size, else a plain
// generated frame (a light page on a dark background), its centre enlarged by the zoom. Callbacks come
// on the main looper.
package io.fotoapparat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import io.fotoapparat.capability.Capabilities;
import io.fotoapparat.characteristic.LensPosition;
import io.fotoapparat.configuration.UpdateConfiguration;
import io.fotoapparat.exception.camera.CameraException;
import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.parameter.Zoom;
import io.fotoapparat.result.PendingResult;
import io.fotoapparat.result.PhotoResult;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

public class Fotoapparat {
    public static final String PHOTO_PROPERTY = "fotoapparat.photo";

    static final List<Resolution> PICTURE_RESOLUTIONS = Arrays.asList(
            new Resolution(4000, 3000), new Resolution(1920, 1080), new Resolution(1280, 960));
    static final List<Flash> FLASH_MODES = Arrays.asList(
            Flash.Off.INSTANCE, Flash.On.INSTANCE, Flash.Auto.INSTANCE, Flash.Torch.INSTANCE);
    static final List<FocusMode> FOCUS_MODES = Arrays.asList(
            FocusMode.ContinuousFocusPicture.INSTANCE, FocusMode.Auto.INSTANCE, FocusMode.Fixed.INSTANCE);
    static final List<LensPosition> LENSES = Arrays.asList(LensPosition.Back.INSTANCE, LensPosition.Front.INSTANCE);

    private final FotoapparatBuilder config;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Function1<Iterable<Flash>, Flash> flashSelector;
    private Function1<Iterable<FocusMode>, FocusMode> focusSelector;
    private Function1<Iterable<Resolution>, Resolution> resolutionSelector;
    private boolean started;
    private float zoomLevel;

    Fotoapparat(FotoapparatBuilder builder) {
        this.config = builder;
        this.flashSelector = builder.flash;
        this.focusSelector = builder.focusMode;
        this.resolutionSelector = builder.photoResolution;
    }

    public static FotoapparatBuilder with(Context context) {
        return new FotoapparatBuilder(context);
    }

    public void start() {
        if (started) {
            config.logger.log("Camera has already started");
            return;
        }
        LensPosition lens = config.lensPosition == null ? LensPosition.Back.INSTANCE : config.lensPosition.invoke(LENSES);
        if (lens == null) {
            reportError(new CameraException("No camera matches the lens selector."));
            return;
        }
        // No device camera is opened and nothing is drawn into the CameraView; starting only sets
        // this flag, unlike the real library, which opens the camera and runs a preview.
        started = true;
        config.logger.log("start: lens=" + lens.getClass().getSimpleName() + " flash=" + currentFlash()
                + " focus=" + currentFocusMode() + " picture=" + currentResolution());
    }

    public void stop() {
        if (started) {
            config.logger.log("stop");
        }
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public void updateConfiguration(UpdateConfiguration update) {
        if (update.getFlashMode() != null) {
            flashSelector = update.getFlashMode();
        }
        if (update.getFocusMode() != null) {
            focusSelector = update.getFocusMode();
        }
        if (update.getPictureResolution() != null) {
            resolutionSelector = update.getPictureResolution();
        }
        config.logger.log("updateConfiguration: flash=" + currentFlash() + " focus=" + currentFocusMode()
                + " picture=" + currentResolution());
    }

    public PendingResult<Capabilities> getCapabilities() {
        List<Integer> ratios = new ArrayList<>();
        for (int r = 100; r <= 400; r += 25) {
            ratios.add(r);
        }
        // These capabilities are fixed and are the same whether or not the camera is started,
        // unlike the real library, which reads them from the open camera.
        return PendingResult.of(new Capabilities(new Zoom.VariableZoom(ratios.size() - 1, ratios),
                new LinkedHashSet<>(FLASH_MODES), new LinkedHashSet<>(FOCUS_MODES),
                new LinkedHashSet<>(PICTURE_RESOLUTIONS)));
    }

    /** Zoom as a fraction 0..1 of the available range. */
    public void setZoom(float zoomLevel) {
        this.zoomLevel = Math.max(0f, Math.min(1f, zoomLevel));
    }

    /** Takes a picture at the selected size; fails (null result) while the camera is not started. */
    public PhotoResult takePicture() {
        if (!started) {
            config.logger.log("takePicture: camera not started");
            return new PhotoResult(null, null, 1f);
        }
        // The zoom ratios of getCapabilities run from 1x to 4x.
        return new PhotoResult(currentResolution(), photoSourcePath(), 1f + zoomLevel * 3f);
    }

    Flash currentFlash() {
        Flash f = flashSelector == null ? null : flashSelector.invoke(FLASH_MODES);
        return f == null ? Flash.Off.INSTANCE : f;
    }

    FocusMode currentFocusMode() {
        FocusMode f = focusSelector == null ? null : focusSelector.invoke(FOCUS_MODES);
        // A missing or empty focus selector falls back to Fixed here, whereas the real builder's
        // default picks the first available of continuous-picture, auto and fixed.
        return f == null ? FocusMode.Fixed.INSTANCE : f;
    }

    Resolution currentResolution() {
        Resolution r = resolutionSelector == null ? null : resolutionSelector.invoke(new ArrayList<>(PICTURE_RESOLUTIONS));
        return r == null ? PICTURE_RESOLUTIONS.get(0) : r;
    }

    private String photoSourcePath() {
        String path = System.getProperty(PHOTO_PROPERTY);
        if ((path == null || path.isEmpty()) && config.context != null) {
            try {
                path = Settings.Global.getString(config.context.getContentResolver(), PHOTO_PROPERTY);
            } catch (RuntimeException ignored) {
                path = null;
            }
        }
        return path == null || path.isEmpty() ? null : path;
    }

    private void reportError(CameraException e) {
        config.logger.log("error: " + e.getMessage());
        if (config.cameraErrorListener != null) {
            mainHandler.post(() -> config.cameraErrorListener.onError(e));
        }
    }
}
