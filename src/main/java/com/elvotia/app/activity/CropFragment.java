/*
 * Lets the user mark a page's area on a photo with a four-corner outline, rotate it and then start
 * the crop. onCreateView decodes the full-size original and adds a PageAdjustView; after the first
 * layout, setPage shows a downscaled copy and either loads saved border info or outlines the whole
 * image while PSDetectPageBorderTask runs. Handles are PSLayer points in view coordinates that
 * touches move; on release saveLayerPoint maps the corners back into original-image coordinates,
 * and save() copies mode, rotation and corners into page.documentProcessInfo. startCrop passes
 * page and the original bitmap to PSTransformPageTask and reports the outcome to the host
 * activity.
 */
package com.elvotia.app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.elvotia.app.PSApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.R;
import com.elvotia.app.model.PSDocumentProcessInfo;
import com.elvotia.app.model.PSLine;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.PSPoint;
import com.elvotia.app.model.PSRect;
import com.elvotia.app.task.PSDetectPageBorderTask;
import com.elvotia.app.task.PSTransformPageTask;
import com.elvotia.app.util.ImageViewUtil;
import com.elvotia.app.util.MathUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;
import com.elvotia.app.util.PSUnitUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fragment hosting the crop editor; it owns three bitmaps (full-size original, display copy,
 * magnifier snapshot), frees them in onDestroy and forwards progress to its
 * ImageProcessingActivity host.
 */
public class CropFragment extends Fragment {

    /**
     * Host set in onAttach and cleared in onDetach; every use is null-checked, so callbacks that
     * run after onDetach do nothing to the host.
     */
    private ImageProcessingActivity mActivity;
    /**
     * Created anew in each onCreateView and null before that, which saveChange checks.
     */
    public PageAdjustView pageAdjustView;
    /**
     * Page being edited, set through setPage or restored from the saved state under
     * "cropEditingPage"; its documentProcessInfo is where save() writes the selection.
     */
    public PSPage page;
    /**
     * Downscaled copy shown in the view, built by setPage; the onDestroy check allows for it being
     * the same object as originalImage.
     */
    private Bitmap displayImage;
    /**
     * Snapshot of the view's drawing cache, taken in onDraw on the first touch and used as the
     * magnifier's shader source; only onDestroy clears it, so later touches reuse the same
     * snapshot.
     */
    private Bitmap bitmap;
    /**
     * Full-resolution image, decoded only when null, so it survives view recreation while this
     * fragment instance lives; detection and crop tasks receive it, and after a crop that returns
     * a different bitmap it is recycled and set to null.
     */
    private Bitmap originalImage;

    /**
     * Sizes in pixels converted from dp in onCreateView; they are zero until then, so
     * PageAdjustView, whose constructor copies BORDER_LINE_WIDTH and the magnifier widths into
     * paints, must be created after that conversion.
     */
    private float IMAGE_VIEW_BORDER;
    private float CORNER_WIDTH;
    private float CORNER_LINE_WIDTH;     // ignore.
    private float BORDER_LINE_WIDTH;
    /**
     * Corner hit diameter: a touch within half of it (30dp) of a corner grabs that corner.
     */
    private float CORNER_DRAG_WIDTH;
    private float RESIZE_BORDER_WIDTH;
    /**
     * Hit radius (20dp) for the side midpoint handles and for touches near an edge line.
     */
    private float DISTANCE_BORDER;
    /**
     * How close (3.5dp) a dragged edge's midpoint must come to a detected line for the edge to
     * snap onto it.
     */
    private float DISTANCE_SNAP;
    private float MAGNIFYING_BORDER_STROKE_WIDTH;
    private float MAGNIFYING_CENTER_STROKE_WIDTH;

    /**
     * Callbacks of the crop flow; the fragment calls methods of these names on the
     * ImageProcessingActivity held in mActivity.
     */
    public interface CropFragmentListener {
        void onBorderDetected();
        void onAdjustPageViewDidChangedSelectMode();
        void onCropStart();
        void onCropSuccess(Bitmap bitmap);
        void onCropFail(PSException e);
        void onCropViewCreated();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // On recreation the page comes from the bundle written in onSaveInstanceState, which
        // already carries the selection save() copied into it.
        if (savedInstanceState != null) {
            page = savedInstanceState.getParcelable("cropEditingPage");
        }

        // Computed before the PageAdjustView is built below, because its constructor reads several
        // of these values into its paints.
        Context context = PSApplication.getAppContext();
        IMAGE_VIEW_BORDER = PSUnitUtil.convertDpToPixel(5, context);
        BORDER_LINE_WIDTH = PSUnitUtil.convertDpToPixel(1, context);
        CORNER_WIDTH  = PSUnitUtil.convertDpToPixel(10, context);
        CORNER_DRAG_WIDTH  = PSUnitUtil.convertDpToPixel(60, context);
        CORNER_LINE_WIDTH  = PSUnitUtil.convertDpToPixel(0, context);
        RESIZE_BORDER_WIDTH  = PSUnitUtil.convertDpToPixel(9, context);
        DISTANCE_BORDER = PSUnitUtil.convertDpToPixel(20, context);
        DISTANCE_SNAP = PSUnitUtil.convertDpToPixel(3.5f, context);
        MAGNIFYING_BORDER_STROKE_WIDTH = PSUnitUtil.convertDpToPixel(5, context);
        MAGNIFYING_CENTER_STROKE_WIDTH = PSUnitUtil.convertDpToPixel(2, context);

        // Skipped when this fragment instance kept its bitmap from an earlier view; on failure the
        // error is shown and originalImage stays null, which the layout callback checks before
        // calling setPage.
        if (originalImage == null) {
            try {
                originalImage = PSImageUtil.decodeBitmapFile(page.absoluteOriginalImagePath().getAbsolutePath(), 100000);
            } catch (PSException e) {
                PSGlobal.PSExceptionDialog(getActivity(), e);
            }
        }

        View view = inflater.inflate(R.layout.fragment_crop, container, false);
        FrameLayout imageContainerLayout = (FrameLayout) view.findViewById(R.id.container);
        // onAttach runs before onCreateView, so mActivity is the host here and serves as the
        // view's context.
        pageAdjustView = new PageAdjustView(mActivity, null);
        FrameLayout.LayoutParams imageLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        pageAdjustView.setLayoutParams(imageLp);
        imageContainerLayout.addView(pageAdjustView);

        // setPage may read the view's size (rotateTo uses getWidth and getHeight) and maps points
        // through ImageViewUtil, so it waits for the container's first global layout.
        imageContainerLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            // An original that could not be read was reported above: nothing to lay out.
                            if (originalImage != null) pageAdjustView.setPage();
                        } catch (PSException e) {
                            PSGlobal.PSExceptionDialog(mActivity, e);
                        }
                        // Removed after the first call so setPage, which may start border
                        // detection, runs once per created view and not on every later layout.
                        imageContainerLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });

        if (mActivity != null) {
            mActivity.onCropViewCreated();
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies the current outline into page.documentProcessInfo before the page is parcelled,
        // so a restored fragment reopens with the user's last selection; nothing is copied when
        // the view or that info is absent.
        saveChange();
        outState.putParcelable("cropEditingPage", page);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Recycled displayImage only when it's different originalImage to avoid two times call safeRecycledBitmap to a same bitmap object
        if (displayImage != null && displayImage != originalImage) {
            PSImageUtil.safeRecycledBitmap(displayImage);
            displayImage = null;
        }

        // Recycled originalImage only when fixToFitImage is false.
        if (page.documentProcessInfo != null && page.documentProcessInfo.fixToFitImage == false) {
            if (originalImage != null) {
                PSImageUtil.safeRecycledBitmap(originalImage);
                originalImage = null;
            }
        }

        // Frees the magnifier snapshot taken in onDraw.
        if (bitmap != null) {
            PSImageUtil.safeRecycledBitmap(bitmap);
            bitmap = null;
        }

        System.gc();
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host fails at attach time, since all callbacks go to ImageProcessingActivity
        // methods.
        if (context instanceof ImageProcessingActivity) {
            mActivity = (ImageProcessingActivity) context;
        } else {
            throw new RuntimeException(context.toString() + " must ImageProcessingActivity");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    public void setPage(PSPage page) {
        this.page = page;
    }

    /**
     * Returns false when no view exists yet or when save() finds no documentProcessInfo to write
     * into; true means the selection was copied into the page.
     */
    public boolean saveChange() {
        if (pageAdjustView != null) {
            return pageAdjustView.save();
        } else {
            return false;
        }
    }

    /**
     * Tells the host the crop began, then hands page and the full-size original to
     * PSTransformPageTask; it does not call save(), so the page carries whatever selection was
     * last saved.
     */
    public void startCrop() {
        if (mActivity != null) {
            mActivity.onCropStart();
        }

        PSTransformPageTask transformPageTask = new PSTransformPageTask(page, originalImage, new PSTransformPageTask.PSTransformPageTaskListenner() {
            @Override
            public void onSucceed(Bitmap bitmapOut) {
                // When the task returns a new bitmap the source is recycled; when it returns the
                // same object, recycling would destroy the result, so it is kept and passed on.
                if (originalImage != bitmapOut) {
                    PSImageUtil.safeRecycledBitmap(originalImage);
                    originalImage = null;
                }

                if (mActivity != null) {
                    mActivity.onCropSuccess(bitmapOut);
                }
            }

            @Override
            public void onFailed(PSException e) {
                if (mActivity != null) {
                    mActivity.onCropFail(e);
                }
            }
        });
        transformPageTask.go();
    }

    /**
     * Wraps a mutable point so handles can be shared and moved by reference; touchesMoved
     * sometimes replaces position with a new point, so code reads layer.position each time rather
     * than keeping the old point.
     */
    private class PSLayer {
        public PSPoint position;

        public PSLayer(PSPoint position) {
            this.position = position;
        }
    }

    /**
     * ImageView that draws the outline and handles over the display bitmap and turns touches into
     * handle moves. It keeps two coordinate spaces: corner and side layers in view pixels, and
     * _pointA to _pointD in original-image pixels, converted by transformPoint and
     * inverseTransformPoint.
     */
    public class PageAdjustView extends ImageView {
        /**
         * Rotation in degrees, normalised to 0 to 359 by rotateTo and also applied to the view
         * itself; save() stores it as userRotateDegree.
         */
        float _transformRotateDegree;
        /**
         * View scale set along with the rotation; onDraw divides stroke widths and sizes by it so
         * handles keep their on-screen size.
         */
        float _transformScale;
        /**
         * Display-bitmap pixels per original pixel, set by setPage; it multiplies original
         * coordinates on the way to the view and divides view-derived ones on the way back.
         */
        float _imageScale;
        /**
         * Handles A top-left, B top-right, C bottom-left, D bottom-right as placed; after dragging
         * they can cross, so the touch code re-sorts them by position.
         */
        PSLayer cornerALayer, cornerBLayer, cornerCLayer, cornerDLayer;
        PSLayer leftSideLayer, topSideLayer, rightSideLayer, bottomSideLayer;
        /**
         * Gates all outline drawing in onDraw; true once border info exists or detection
         * succeeded.
         */
        boolean _isAlreadyDetectPageBorder;
        /**
         * Corners in original-image coordinates; loaded from userSelectRect, replaced by
         * saveLayerPoint, and written back by save().
         */
        PSPoint _pointA;
        PSPoint _pointB;
        PSPoint _pointC;
        PSPoint _pointD;
        /**
         * Handle being dragged, null between gestures; corner values also turn on the magnifier.
         */
        PSLayer _activeCornerLayer;
        PSGlobal.PSPageAdjustViewSelectMode _selectMode;
        PSPoint _touchBeginPoint;
        /**
         * Offset from finger to grabbed handle at touch-down, so a dragged corner keeps that
         * offset instead of jumping under the finger.
         */
        float deltaX = 0;
        float deltaY = 0;
        /**
         * Line equations of the four edges in view coordinates, filled by MathUtil at the start of
         * a side drag; dragging a side recomputes only its own line and intersects it with its
         * neighbours.
         */
        float[] topLineCartesian = new float[3];
        float[] bottomLineCartesian = new float[3];
        float[] leftLineCartesian = new float[3];
        float[] rightLineCartesian = new float[3];
        /**
         * Corner positions cloned at the start of a side drag; the dragged side's corners are
         * placed from these plus the finger's total displacement, so moves do not accumulate
         * between events.
         */
        PSPoint oldTopLeftPoint = new PSPoint();
        PSPoint oldTopRightPoint = new PSPoint();
        PSPoint oldBottomLeftPoint = new PSPoint();
        PSPoint oldBottomRightPoint = new PSPoint();
        /**
         * Corner layers sorted into their on-screen positions at the start of a side drag; they
         * alias the corner layers A to D.
         */
        PSLayer topLeftLayer = null;
        PSLayer topRightLayer = null;
        PSLayer bottomLeftLayer = null;
        PSLayer bottomRightLayer = null;
        Path path = new Path();
        private Paint currentDraw;
        private Paint currentFill;
        Context ctx;
        /**
         * Magnifier radius (60dp) and the length (120dp) of its crosshair lines.
         */
        float magnifyingRadius;
        float magnifyCenterWidth;
        private Paint magnifyingBorderPaint;
        private Paint magnifyingCenterPaint;
        /**
         * True from touch-down until release or cancel; the first onDraw with it set takes the
         * snapshot for the magnifier.
         */
        private boolean zooming = false;
        private BitmapShader shader;
        /**
         * Last touch in view coordinates; onDraw uses it to put the magnifier on the side away
         * from the finger.
         */
        private PointF touchPos;
        /**
         * Reused for the magnifier shader's local matrix and reset on each draw.
         */
        private Matrix matrix;
        private Paint paint;

        public PageAdjustView(Context context, AttributeSet attrs) {
            super(context, attrs);
            ctx = PSApplication.getAppContext();
            magnifyingRadius = PSUnitUtil.convertDpToPixel(60, ctx);
            magnifyCenterWidth = PSUnitUtil.convertDpToPixel(120, ctx);

            setBackgroundColor(Color.rgb(0, 0, 0));
            this._selectMode = PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeUserAdjustableRect;
            _transformRotateDegree = 0;
            _transformScale = 1.0f;


            // Stroke paint for the outline, corner rings and side squares; its width is reset on
            // each draw to offset the view scale.
            currentDraw = new Paint();
            currentDraw.setDither(true);
            currentDraw.setColor(0xFF00CC00);
            currentDraw.setStyle(Paint.Style.STROKE);
            currentDraw.setStrokeJoin(Paint.Join.ROUND);
            currentDraw.setStrokeCap(Paint.Cap.ROUND);
            currentDraw.setStrokeWidth(BORDER_LINE_WIDTH);
            currentDraw.setAntiAlias(true);

            currentFill = new Paint();
            currentFill.setDither(true);
            currentFill.setColor(0x7700CC00);
            currentFill.setStyle(Paint.Style.FILL);

            magnifyingBorderPaint = new Paint();
            magnifyingBorderPaint.setDither(true);
            magnifyingBorderPaint.setColor(0xFFCCCCCC);
            magnifyingBorderPaint.setStyle(Paint.Style.STROKE);
            magnifyingBorderPaint.setStrokeWidth(MAGNIFYING_BORDER_STROKE_WIDTH);
            magnifyingBorderPaint.setAntiAlias(true);

            magnifyingCenterPaint = new Paint();
            magnifyingCenterPaint.setDither(true);
            magnifyingCenterPaint.setColor(0x8800CC00);
            magnifyingCenterPaint.setStyle(Paint.Style.STROKE);
            magnifyingCenterPaint.setStrokeJoin(Paint.Join.ROUND);
            magnifyingCenterPaint.setStrokeCap(Paint.Cap.ROUND);
            magnifyingCenterPaint.setStrokeWidth(MAGNIFYING_CENTER_STROKE_WIDTH);
            magnifyingCenterPaint.setAntiAlias(true);

            /*
            corner layer point.
            |A----B|
            |      |
            |      |
            |C----D|
             */
            cornerALayer = new PSLayer(new PSPoint());
            cornerBLayer = new PSLayer(new PSPoint());
            cornerCLayer = new PSLayer(new PSPoint());
            cornerDLayer = new PSLayer(new PSPoint());

            // Side handles sit at edge midpoints; updateLayerPositionByRect and touchesMoved
            // recompute them from the corners.
            leftSideLayer = new PSLayer(new PSPoint());
            topSideLayer = new PSLayer(new PSPoint());
            rightSideLayer = new PSLayer(new PSPoint());
            bottomSideLayer = new PSLayer(new PSPoint());

            touchPos = new PointF(0,0);
            matrix = new Matrix();
            paint = new Paint();

            // Only schedules a redraw; the layers stay at the origin until setPage positions them.
            updatePresentState(false);

            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    touchPos.x = event.getX();
                    touchPos.y = event.getY();
                    // getAction() is compared unmasked, so secondary-pointer down and up codes
                    // match none of these branches and return false, and coordinates are those of
                    // pointer index 0. Down invalidates before touchesBegan so the next draw, with
                    // zooming set, takes the magnifier snapshot.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        zooming = true;
                        invalidate();
                        touchesBegan(event);
                        return true;
                    } else if(event.getAction() == MotionEvent.ACTION_MOVE) {
                        // The redraw is left to touchesMoved, which posts one whenever a handle is
                        // being dragged.
                        zooming = true;
                        touchesMoved(event);
                        return true;
                    } else if(event.getAction() == MotionEvent.ACTION_UP) {
                        // zooming is cleared and a redraw requested before touchesEnded clears the
                        // active handle; both happen before the frame is drawn, so the magnifier
                        // disappears.
                        zooming = false;
                        invalidate();
                        touchesEnded(event);
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        zooming = false;
                        invalidate();
                        touchesCancelled(event);
                        return true;
                    } else {
                        // Any other action is not consumed.
                        return false;
                    }
                }
            });
        }

        /**
         * Shortest distance from p to segment v-w: projects p onto the line and clamps to the
         * ends. Example with v=(0,0), w=(10,0): p=(5,3) gives c1=50, c2=100, t=0.5, foot (5,0),
         * distance 3; p=(-2,0) gives c1=-20, so the distance to v, 2; p=(12,1) gives c1=120, not
         * below c2, so the distance to w, about 2.24.
         */
        private float distanceToLineSegment(PSPoint p, PSPoint v, PSPoint w) {
            PSPoint l = new PSPoint(w.x - v.x, w.y - v.y);
            PSPoint d = new PSPoint(p.x - v.x, p.y - v.y);
            float c1 = dotProduct(d, l);

            // Also covers v equal to w: l is zero, c1 is 0 and this returns, so the division below
            // never sees c2 equal to 0.
            if ( c1 <= 0 ) {
                return distance(p, v);
            }

            float c2 = dotProduct(l, l);
            // The projection lands beyond w.
            if ( c2 <= c1 ) {
                return distance(p, w);
            }

            float t = c1 / c2;
            return distance(p, new PSPoint(v.x + l.x * t, v.y + t * l.y));
        }

        /**
         * Euclidean distance; distancePoint below computes the same value.
         */
        private float distance(PSPoint v, PSPoint w) {
            return (float)Math.sqrt(Math.pow(w.x-v.x, 2) + Math.pow(w.y - v.y, 2));
        }

        private float dotProduct(PSPoint a, PSPoint b) {
            return (a.x * b.x + a.y * b.y);
        }

        /**
         * postInvalidate queues a redraw and may be called from any thread.
         */
        private void updatePresentState(boolean animation) {
            // Force view to call onDraw.
            postInvalidate();
        }

        /**
         * Original-image point to view point: scaled by _imageScale into display-bitmap pixels,
         * truncated to int, then mapped by ImageViewUtil. Example: (1000.7, 500) at scale 0.2
         * becomes bitmap (200, 100) before mapping, so sub-pixel detail is lost.
         */
        private PSPoint transformPoint(PSPoint point) {
            float[] viewCoordinateFloat = ImageViewUtil.getViewCoordinate(this, (int)(point.x * _imageScale), (int)(point.y * _imageScale));
            return new PSPoint(viewCoordinateFloat[0], viewCoordinateFloat[1]);
        }

        private PSRect transformPSRect(PSRect rect) {
            PSRect transRect = new PSRect();
            transRect.topLeft = transformPoint(rect.topLeft);
            transRect.topRight = transformPoint(rect.topRight);
            transRect.bottomLeft = transformPoint(rect.bottomLeft);
            transRect.bottomRight = transformPoint(rect.bottomRight);
            return transRect;
        }

        /**
         * Inverse of transformPoint: the view point is truncated to int, mapped to display-bitmap
         * pixels by ImageViewUtil, then divided by _imageScale. At scale 0.2 one display pixel
         * spans 5 original pixels, so a round trip can move a corner by up to about that much.
         */
        private PSPoint inverseTransformPoint(PSPoint transPoint) {
            float[] bitmapCoordinateFloat = ImageViewUtil.getBitmapCoordinate(this, (int)transPoint.x, (int)transPoint.y);
            PSPoint originalPoint = new PSPoint(bitmapCoordinateFloat[0], bitmapCoordinateFloat[1]);
            originalPoint.x /= _imageScale;
            originalPoint.y /= _imageScale;
            return originalPoint;
        }

        private PSRect inverseTransformPSRect(PSRect transRect) {
            PSRect rect = new PSRect();
            rect.topLeft = inverseTransformPoint(transRect.topLeft);
            rect.topRight = inverseTransformPoint(transRect.topRight);
            rect.bottomLeft = inverseTransformPoint(transRect.bottomLeft);
            rect.bottomRight = inverseTransformPoint(transRect.bottomRight);
            return rect;
        }

        /**
         * Places the four corners at the rectangle's corners and each side handle at the midpoint
         * of its edge, all in view coordinates.
         */
        private void updateLayerPositionByRect(PSRect transRect, boolean animation) {
            cornerALayer.position.x = transRect.topLeft.x;
            cornerALayer.position.y = transRect.topLeft.y;
            cornerBLayer.position.x = transRect.topRight.x;
            cornerBLayer.position.y = transRect.topRight.y;
            cornerCLayer.position.x = transRect.bottomLeft.x;
            cornerCLayer.position.y = transRect.bottomLeft.y;
            cornerDLayer.position.x = transRect.bottomRight.x;
            cornerDLayer.position.y = transRect.bottomRight.y;

            // Example: top-left (100,100) and bottom-left (120,500) put the left handle at
            // (110,300).
            leftSideLayer.position.x = (transRect.topLeft.x + transRect.bottomLeft.x) / 2.0f;
            leftSideLayer.position.y = (transRect.topLeft.y + transRect.bottomLeft.y) / 2.0f;
            topSideLayer.position.x = (transRect.topLeft.x + transRect.topRight.x) / 2.0f;
            topSideLayer.position.y = (transRect.topLeft.y + transRect.topRight.y) / 2.0f;
            rightSideLayer.position.x = (transRect.topRight.x + transRect.bottomRight.x) / 2.0f;
            rightSideLayer.position.y = (transRect.topRight.y + transRect.bottomRight.y) / 2.0f;
            bottomSideLayer.position.x = (transRect.bottomLeft.x + transRect.bottomRight.x) / 2.0f;
            bottomSideLayer.position.y = (transRect.bottomLeft.y + transRect.bottomRight.y) / 2.0f;
        }

        /**
         * Takes a rectangle in original-image coordinates, moves the handles to its view position,
         * requests a redraw and tells the host the mode changed.
         */
        private void showUserAdjustableRect(PSRect rect, boolean animation) {
            PSRect transRect = transformPSRect(rect);
            updateLayerPositionByRect(transRect, animation);
            updatePresentState(true);
            if (mActivity != null) {
                mActivity.onAdjustPageViewDidChangedSelectMode();
            }
        }

        /**
         * Outline around the whole original: corners (0,0), (w,0), (w,h), (0,h) in original
         * pixels, mapped to the view. It does not request a redraw itself; setSelectMode follows
         * it with one.
         */
        private void showFixToFitImage(boolean animation) {
            int width = originalImage.getWidth();
            int height = originalImage.getHeight();
            PSRect rect = PSRect.rectFromPoint(
                    new PSPoint(0, 0),
                    new PSPoint(width, 0),
                    new PSPoint(width, height),
                    new PSPoint(0, height));
            PSRect transRect = transformPSRect(rect);
            updateLayerPositionByRect(transRect, animation);
            if (mActivity != null) {
                mActivity.onAdjustPageViewDidChangedSelectMode();
            }
        }

        /**
         * Turns and scales the whole view so the image stays inside it: degrees are normalised
         * first, and for any angle that is not a multiple of 180 the scale is chosen so the turned
         * image fits the container; otherwise the scale is 1.
         */
        public void rotateTo(float degree, final boolean animation) {
            // Java's remainder keeps the sign, so -90 stays -90 here and the next line adds 360 to
            // give 270; 450 becomes 90.
            degree = degree % 360;
            degree = (degree < 0) ? degree + 360 : degree;

            float scale = 1.0f;
            if (Math.abs(degree % 180) != 0) {
                float[] topLeftFloat = ImageViewUtil.getViewCoordinate(this, 0, 0);
                float[] bottomRightFloat =  ImageViewUtil.getViewCoordinate(this, displayImage.getWidth(), displayImage.getHeight());
                PSPoint topLeft = new PSPoint(topLeftFloat[0], topLeftFloat[1]);
                PSPoint bottomRight = new PSPoint(bottomRightFloat[0], bottomRightFloat[1]);
                float displayedContentWidth = bottomRight.x - topLeft.x;
                float displayedContentHeight = bottomRight.y - topLeft.y;
                float containerViewWidth = pageAdjustView.getWidth();
                float containerViewHeight = pageAdjustView.getHeight();

                // After a quarter turn the displayed width becomes the height. Example: container
                // 1000x1600 showing content 1000x750: 1000*1000/750 is about 1333, not above 1600,
                // so scale = 1000/750, about 1.33, and the turned content measures 1000x1333.
                // Content 1000x400 gives 2500 > 1600, so scale = 1600/1000 = 1.6 and the turned
                // content is 640x1600.
                if (containerViewWidth * displayedContentWidth / displayedContentHeight > containerViewHeight) {
                    scale = containerViewHeight / displayedContentWidth;
                } else {
                    scale = containerViewWidth / displayedContentHeight;
                }
            }

            final float targetRotation = degree;
            final float targetScale = scale;

            // Blocks input while the animation runs; the stored rotation and scale change only in
            // the end action, so onDraw keeps using the previous values until then.
            if (animation) {
                PSGlobal.PS_DISABLE_USER_INTERACTION(mActivity);
                pageAdjustView.animate().rotation(degree).scaleX(scale).scaleY(scale).setDuration(0).setInterpolator(new AccelerateInterpolator()).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        _transformRotateDegree = targetRotation;
                        _transformScale = targetScale;
                        pageAdjustView.invalidate();
                        PSGlobal.PS_ENABLE_USER_INTERACTION(mActivity);
                    }
                }).start();
            } else {
                // Without animation the view properties and the stored values change together.
                pageAdjustView.setScaleX(scale);
                pageAdjustView.setScaleY(scale);
                pageAdjustView.setRotation(degree);

                _transformRotateDegree = degree;
                _transformScale = scale;
                pageAdjustView.invalidate();
            }
        }

        /**
         * Copies the saved mode, rotation and user corners from page.documentProcessInfo; _pointA
         * to _pointD then refer to the point objects inside userSelectRect, which saveLayerPoint
         * later replaces rather than changes.
         */
        private void loadDetectRectInfo() throws PSException {
            PSDocumentProcessInfo documentProcessInfo = page.documentProcessInfo;
            this._selectMode = documentProcessInfo.fixToFitImage ? PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage :
                    PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeUserAdjustableRect;
            this._transformRotateDegree = documentProcessInfo.userRotateDegree;
            this._pointA = documentProcessInfo.userSelectRect.topLeft;
            this._pointB = documentProcessInfo.userSelectRect.topRight;
            this._pointC = documentProcessInfo.userSelectRect.bottomLeft;
            this._pointD = documentProcessInfo.userSelectRect.bottomRight;
        }

        /**
         * Needs the view laid out and originalImage decoded. Builds the display copy and
         * _imageScale, then shows either the saved selection or a whole-image outline while border
         * detection runs.
         */
        public void setPage() throws PSException {
            int originalWidth = originalImage.getWidth();
            int originalHeight = originalImage.getHeight();
            displayImage = PSImageUtil.resizeImage(originalImage, 800, 800);
            int displayedWidth = displayImage.getWidth();
            int displayedHeight = displayImage.getHeight();
            // The ratio is taken on the original's longer side. Example: a 4000x3000 original
            // shown as 800x600 gives 800/4000 = 0.2.
            if (originalWidth > originalHeight) {
                this._imageScale = (float)displayedWidth / originalWidth;
            } else {
                this._imageScale = (float)displayedHeight / originalHeight;
            }
            this.setImageBitmap(displayImage);

            if (page.documentProcessInfo != null)
                this._isAlreadyDetectPageBorder = true;
            else
                this._isAlreadyDetectPageBorder = page.isAlreadyDetectBorder();


            // Saved info exists either in memory or, when page.isAlreadyDetectBorder() says so, in
            // what readDetectPageBorderInfo loads.
            if (this._isAlreadyDetectPageBorder) {
                // Load page.
                if (page.documentProcessInfo == null) {
                    page.readDetectPageBorderInfo();
                }
                loadDetectRectInfo();
                // Rotation is restored first; placing the handles for the mode is then posted.
                rotateTo(_transformRotateDegree, false);
                // A zero delay still defers the mode setup to a later message on the main thread
                // rather than running it inside this layout callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (_selectMode == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage) {
                            setSelectMode(PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage, false);
                        } else if (_selectMode == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeUserAdjustableRect) {
                            setSelectMode(PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeUserAdjustableRect, false);
                        }
                    }
                }, 0l);

                // The host hears right away that border info is ready, since no detection runs on
                // this path.
                if (mActivity != null) {
                    mActivity.onBorderDetected();
                }
            } else {
                // Immediately displays the fixToFitImage.
                showFixToFitImage(false);

                // Then, detect page border.
                PSDetectPageBorderTask detectPageBorderTask = new PSDetectPageBorderTask(page, originalImage, new PSDetectPageBorderTask.PSDetectPageBorderOperationListenner() {
                    @Override
                    public void onSucceed(PSDocumentProcessInfo documentProcessInfo) {
                        // The flag is set first so the next draw shows the outline; the rest
                        // mirrors the saved-info path, with animation requested.
                        _isAlreadyDetectPageBorder = true;
                        try {
                            loadDetectRectInfo();
                            rotateTo(_transformRotateDegree, false);
                            if (_selectMode == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage) {
                                setSelectMode(PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage, true);
                            } else if (_selectMode == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeUserAdjustableRect) {
                                setSelectMode(PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeUserAdjustableRect, true);
                            }
                        } catch (PSException e) {
                            PSGlobal.PSExceptionDialog(mActivity, e);
                        }
                        if (mActivity != null) {
                            mActivity.onBorderDetected();
                        }
                    }

                    @Override
                    public void onFailed(PSException e) {
                        // The listener is told in both cases, so whatever waits for
                        // onBorderDetected ends even when detection fails.
                        if (mActivity != null) {
                            mActivity.onBorderDetected();
                        }
                    }
                });
                // Until detection succeeds _isAlreadyDetectPageBorder stays false, so onDraw draws
                // no outline; after a failure it stays false.
                detectPageBorderTask.go();
            }
        }

        /**
         * Example: at 270 this asks for 360, which rotateTo normalises to 0; rotateLeft at 0 asks
         * for -90, which becomes 270.
         */
        public void rotateRight(boolean animation) {
            rotateTo((int)(_transformRotateDegree + 90), animation);
        }

        public void rotateLeft(boolean animation) {
            rotateTo((int)(_transformRotateDegree - 90), animation);
        }

        /**
         * Stores the mode and positions the handles for it: fixed mode outlines the whole image,
         * adjustable mode uses _pointA to _pointD; each branch ends with a redraw.
         */
        private void setSelectMode(PSGlobal.PSPageAdjustViewSelectMode selectMode, boolean animation) {
            this._selectMode = selectMode;
            if (_selectMode == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage) {
                showFixToFitImage(animation);
                updatePresentState(false);
            } else if (_selectMode == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeUserAdjustableRect) {
                // The corners are in original coordinates; showUserAdjustableRect maps them to the
                // view.
                PSRect rect = PSRect.rectFromPoint(this._pointA, this._pointB, this._pointC, this._pointD);
                this.showUserAdjustableRect(rect, animation);
                updatePresentState(false);
            }
        }

        /**
         * Switches between the two modes. Entering adjustable mode shows the auto-detected
         * rectangle rather than the previous user corners, and saveLayerPoint then replaces
         * _pointA to _pointD with it.
         */
        public void toggleSelectMode(boolean animation) {
            if (_selectMode == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage) {
                _selectMode = PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeUserAdjustableRect;

                // The mode has already switched when this returns, so without an auto-detected
                // rectangle the handles stay where the whole-image outline put them but can now be
                // dragged.
                if (page == null || page.documentProcessInfo == null
                        || page.documentProcessInfo.autoDetectRect == null) {
                    return;
                }

                // Show the auto detected rect and store its corners as the user selection.
                this.showUserAdjustableRect(page.documentProcessInfo.autoDetectRect, animation);

                // autoDetectRect is in original coordinates; reading the handles back through
                // inverseTransformPoint stores it with the display-scale rounding.
                saveLayerPoint();
            } else if (_selectMode == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeUserAdjustableRect) {
                setSelectMode(PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage, animation);
            }
        }

        public PSGlobal.PSPageAdjustViewSelectMode selectMode() {
            return _selectMode;
        }

        /**
         * Writes the view state into page.documentProcessInfo and returns true, or false without
         * that info. In fixed mode the user rectangle is left as it was, so it is still there when
         * the page is reopened.
         */
        public boolean save() {
            PSDocumentProcessInfo documentProcessInfo = page.documentProcessInfo;
            if (documentProcessInfo == null) return false;

            documentProcessInfo.fixToFitImage = this._selectMode == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage;
            // Truncates to whole degrees and maps into 0 to 359: -90 becomes 270, 450 becomes 90.
            float userRotateRelative = (int)_transformRotateDegree % 360;
            userRotateRelative = userRotateRelative < 0 ? userRotateRelative + 360 : userRotateRelative;
            documentProcessInfo.userRotateDegree = userRotateRelative;
            if (documentProcessInfo.fixToFitImage == false) {
                // The corners are null until loaded or set by saveLayerPoint; in that case the
                // stored rectangle stays unchanged.
                if (_pointA != null && _pointB != null && _pointC != null && _pointD != null) {
                    PSRect userSelectRect = PSRect.rectFromPoint(_pointA, _pointB, _pointC, _pointD);
                    // Copies corner by corner into the existing userSelectRect object rather than
                    // replacing it.
                    documentProcessInfo.userSelectRect.topLeft = userSelectRect.topLeft;
                    documentProcessInfo.userSelectRect.topRight = userSelectRect.topRight;
                    documentProcessInfo.userSelectRect.bottomLeft = userSelectRect.bottomLeft;
                    documentProcessInfo.userSelectRect.bottomRight = userSelectRect.bottomRight;
                }
            }
            return true;
        }

        /**
         * Same formula as distance(); tappedLayerAtPoint uses this one.
         */
        private float distancePoint(PSPoint p1, PSPoint p2) {
            return (float)Math.sqrt(Math.pow((p1.x - p2.x), 2.0) + Math.pow((p1.y - p2.y), 2.0));
        }

        /**
         * Resolves a touch in view coordinates to a handle, in this order: side handles within
         * DISTANCE_BORDER, corners within half of CORNER_DRAG_WIDTH, edges within
         * DISTANCE_BORDER, and otherwise the nearest corner. It never returns null, so every touch
         * in adjustable mode drags something.
         */
        private PSLayer tappedLayerAtPoint(PSPoint pointWork) {
            // Corners are re-sorted because after dragging, layer A need not be top-left: the two
            // with the smallest y form the top pair, and each pair is then ordered by x.
            List<PSLayer> corners = new ArrayList<>();
            corners.add(cornerALayer);
            corners.add(cornerBLayer);
            corners.add(cornerCLayer);
            corners.add(cornerDLayer);
            // The comparator truncates the y difference to int, so corners less than a pixel apart
            // in y compare equal and, the sort being stable, keep their list order.
            Collections.sort(corners, new Comparator<PSLayer>() {
                @Override
                public int compare(PSLayer o1, PSLayer o2) {
                    return (int)(o1.position.y - o2.position.y);
                }
            });

            PSLayer tempCorner;
            PSLayer cornerA = corners.get(0);
            PSLayer cornerB = corners.get(1);
            PSLayer cornerC = corners.get(2);
            PSLayer cornerD = corners.get(3);
            // Example: corners at y 100, 110, 500, 480 sort to 100, 110, 480, 500; the 100 and 110
            // pair is the top, and this swap puts the smaller x first.
            if (cornerA.position.x >= cornerB.position.x) {
                tempCorner = cornerA;
                cornerA = cornerB;
                cornerB = tempCorner;
            }
            if (cornerC.position.x >= cornerD.position.x) {
                tempCorner = cornerC;
                cornerC = cornerD;
                cornerD = tempCorner;
            }

            // Check tapped side.
            if (distancePoint(pointWork, leftSideLayer.position) <= DISTANCE_BORDER) return leftSideLayer;
            // Side handles are tried first: a touch 15dp from the top midpoint and 25dp from a
            // corner grabs the top side even though the corner radius (30dp) also covers it.
            if (distancePoint(pointWork, topSideLayer.position) <= DISTANCE_BORDER) return topSideLayer;
            if (distancePoint(pointWork, rightSideLayer.position) <= DISTANCE_BORDER) return rightSideLayer;
            if (distancePoint(pointWork, bottomSideLayer.position) <= DISTANCE_BORDER) return bottomSideLayer;

            // Check tapped corner.
            if (distancePoint(pointWork, cornerD.position) <= CORNER_DRAG_WIDTH / 2) return cornerD;
            if (distancePoint(pointWork, cornerC.position) <= CORNER_DRAG_WIDTH / 2) return cornerC;
            if (distancePoint(pointWork, cornerB.position) <= CORNER_DRAG_WIDTH / 2) return cornerB;
            if (distancePoint(pointWork, cornerA.position) <= CORNER_DRAG_WIDTH / 2) return cornerA;


            // Check tapped border side.
            if (distanceToLineSegment(pointWork, cornerA.position, cornerC.position) <= DISTANCE_BORDER) return leftSideLayer;
            // Edge lines use the re-sorted corners, so a touch anywhere within 20dp of an edge
            // drags that whole side, not only near its midpoint.
            if (distanceToLineSegment(pointWork, cornerA.position, cornerB.position) <= DISTANCE_BORDER) return topSideLayer;
            if (distanceToLineSegment(pointWork, cornerC.position, cornerD.position) <= DISTANCE_BORDER) return bottomSideLayer;
            if (distanceToLineSegment(pointWork, cornerB.position, cornerD.position) <= DISTANCE_BORDER) return rightSideLayer;


            // Find nearest corner.
            int distance_D = (int)(distancePoint(pointWork, cornerD.position));
            int distance_C = (int)(distancePoint(pointWork, cornerC.position));
            int distance_B = (int)(distancePoint(pointWork, cornerB.position));
            int distance_A = (int)(distancePoint(pointWork, cornerA.position));
            // Distances are truncated to int; on equal values the checks below prefer D, then C, B
            // and A.
            int nearestCornerDistance = Math.min(Math.min(Math.min(distance_D, distance_C), distance_B), distance_A);

            if (nearestCornerDistance == distance_D) return cornerD;
            if (nearestCornerDistance == distance_C) return cornerC;
            if (nearestCornerDistance == distance_B) return cornerB;
            if (nearestCornerDistance == distance_A) return cornerA;

            return cornerA;
        }

        /**
         * Starts a drag in adjustable mode: picks the handle under the finger and remembers its
         * offset; for a side it also snapshots the sorted corners and the four edge lines that
         * touchesMoved works from.
         */
        private void touchesBegan(MotionEvent touch) {
            if (this._selectMode == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage) return;

            _touchBeginPoint = new PSPoint(touch.getX(), touch.getY());
            _activeCornerLayer = tappedLayerAtPoint(_touchBeginPoint);
            if (_activeCornerLayer != null) {
                deltaX = _activeCornerLayer.position.x - _touchBeginPoint.x;
                deltaY = _activeCornerLayer.position.y - _touchBeginPoint.y;

                // A side is being dragged: remember the current corners and side lines.
                if (_activeCornerLayer != cornerALayer && _activeCornerLayer != cornerBLayer && _activeCornerLayer != cornerCLayer && _activeCornerLayer != cornerDLayer) {
                    // Same y-then-x sort as tappedLayerAtPoint, so top, bottom, left and right
                    // refer to where the corners are on screen now.
                    List<PSLayer> corners = new ArrayList<>();
                    corners.add(cornerALayer);
                    corners.add(cornerBLayer);
                    corners.add(cornerCLayer);
                    corners.add(cornerDLayer);
                    Collections.sort(corners, new Comparator<PSLayer>() {
                        @Override
                        public int compare(PSLayer o1, PSLayer o2) {
                            return (int)(o1.position.y - o2.position.y);
                        }
                    });

                    PSLayer cornerA = corners.get(0);
                    PSLayer cornerB = corners.get(1);
                    PSLayer cornerC = corners.get(2);
                    PSLayer cornerD = corners.get(3);
                    if (cornerA.position.x < cornerB.position.x) {
                        topLeftLayer = cornerA;
                        topRightLayer = cornerB;
                    } else {
                        topLeftLayer = cornerB;
                        topRightLayer = cornerA;
                    }
                    if (cornerC.position.x < cornerD.position.x) {
                        bottomLeftLayer = cornerC;
                        bottomRightLayer = cornerD;
                    } else {
                        bottomLeftLayer = cornerD;
                        bottomRightLayer = cornerC;
                    }
                    // Cloned so the snapshots keep the gesture's starting positions while the
                    // layers change during the drag.
                    oldTopLeftPoint = topLeftLayer.position.clone();
                    oldTopRightPoint = topRightLayer.position.clone();
                    oldBottomLeftPoint = bottomLeftLayer.position.clone();
                    oldBottomRightPoint = bottomRightLayer.position.clone();

                    // Fill cartesian line equation.
                    MathUtil.lineToCartesianLineEquation(topLeftLayer.position, topRightLayer.position, topLineCartesian);
                    // Lines are built from the current positions; during a side drag only the
                    // dragged side's line is recomputed, so its neighbours act as fixed rails.
                    MathUtil.lineToCartesianLineEquation(bottomLeftLayer.position, bottomRightLayer.position, bottomLineCartesian);
                    MathUtil.lineToCartesianLineEquation(topLeftLayer.position, bottomLeftLayer.position, leftLineCartesian);
                    MathUtil.lineToCartesianLineEquation(topRightLayer.position, bottomRightLayer.position, rightLineCartesian);
                }
            }
        }

        /**
         * Moves the active handle. Corners follow the finger; a side slides its two corners along
         * the neighbouring edges, may snap to a detected line, and takes new corners where its
         * line crosses the neighbours. Side midpoints are then recomputed and a redraw posted.
         */
        private void touchesMoved(MotionEvent touch) {
            if (this._selectMode == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage) return;
            if (_activeCornerLayer == null) return;

            PSPoint pointWork = new PSPoint(touch.getX(), touch.getY());
            // Total finger displacement since touch-down; these locals hide the deltaX and deltaY
            // fields, which hold the handle offset and are read below as this.deltaX and
            // this.deltaY.
            float deltaX = pointWork.x - _touchBeginPoint.x;
            float deltaY = pointWork.y - _touchBeginPoint.y;

            if (_activeCornerLayer == cornerALayer || _activeCornerLayer == cornerBLayer || _activeCornerLayer == cornerCLayer || _activeCornerLayer == cornerDLayer) {
                // Example: grabbed at (100,100) with the corner at (105,98), offset (5,-2); moving
                // the finger to (150,120) puts the corner at (155,118).
                _activeCornerLayer.position.x = pointWork.x + this.deltaX;
                _activeCornerLayer.position.y = pointWork.y + this.deltaY;
            } else if (_activeCornerLayer == leftSideLayer || _activeCornerLayer == rightSideLayer) {
                if (_activeCornerLayer == leftSideLayer) {
                    // Left side: both left corners shift by the horizontal displacement and take y
                    // from the unchanged top and bottom lines, so they slide along those edges.
                    float topLeftX = oldTopLeftPoint.x + deltaX;
                    float topLeftY = MathUtil.cartesianEquationGetY(topLineCartesian, topLeftX);
                    float bottomLeftX = oldBottomLeftPoint.x + deltaX;
                    float bottomLeftY = MathUtil.cartesianEquationGetY(bottomLineCartesian, bottomLeftX);

                    PSPoint leftSidePointA = new PSPoint(topLeftX, topLeftY);
                    PSPoint leftSidePointB = new PSPoint(bottomLeftX, bottomLeftY);
                    PSPoint midpoint = new PSPoint((leftSidePointA.x + leftSidePointB.x)/2, (leftSidePointA.y + leftSidePointB.y)/2);
                    // Snapping: detected left lines are mapped from original to view coordinates,
                    // and the first whose segment passes within DISTANCE_SNAP of the new edge
                    // midpoint replaces the edge; list order decides among several close lines.
                    for (int i=0; page.documentProcessInfo != null && i < page.documentProcessInfo.leftLines.size(); i++) {
                        PSLine tempLine = page.documentProcessInfo.leftLines.get(i);
                        PSPoint tempA = transformPoint(tempLine.p1);
                        PSPoint tempB = transformPoint(tempLine.p2);
                        if (distanceToLineSegment(midpoint, tempA, tempB) <= DISTANCE_SNAP) {
                            leftSidePointA = tempA;
                            leftSidePointB = tempB;
                            break;
                        }
                    }
                    // Fill cartesian line equation.
                    MathUtil.lineToCartesianLineEquation(new PSPoint(leftSidePointA.x, leftSidePointA.y), new PSPoint(leftSidePointB.x, leftSidePointB.y), leftLineCartesian);

                    // The corners become the crossings of the new left line with the top and
                    // bottom lines; when intersectPoint reports no crossing, that corner keeps its
                    // previous position.
                    PSPoint topLeftPoint = new PSPoint(0,0);
                    PSPoint bottomLeftPoint = new PSPoint(0,0);
                    if (MathUtil.intersectPoint(leftLineCartesian, topLineCartesian, topLeftPoint)) {
                        topLeftLayer.position = new PSPoint(topLeftPoint.x, topLeftPoint.y);
                    }
                    if (MathUtil.intersectPoint(leftLineCartesian, bottomLineCartesian, bottomLeftPoint)) {
                        bottomLeftLayer.position = new PSPoint(bottomLeftPoint.x, bottomLeftPoint.y);
                    }
                } else {
                    float topRightX = oldTopRightPoint.x + deltaX;
                    // The top and bottom equations are read directly as y = [0]*x + [1] here,
                    // where the left branch goes through cartesianEquationGetY.
                    float topRightY = topLineCartesian[0] * topRightX + topLineCartesian[1];
                    float bottomRightX = oldBottomRightPoint.x + deltaX;
                    float bottomRightY = bottomLineCartesian[0] * bottomRightX + bottomLineCartesian[1];

                    PSPoint rightSidePointA = new PSPoint(topRightX, topRightY);
                    PSPoint rightSidePointB = new PSPoint(bottomRightX, bottomRightY);
                    PSPoint midpoint = new PSPoint((rightSidePointA.x + rightSidePointB.x)/2, (rightSidePointA.y + rightSidePointB.y)/2);
                    // Same snapping against the detected right lines, first match within
                    // DISTANCE_SNAP.
                    for (int i=0; page.documentProcessInfo != null && i < page.documentProcessInfo.rightLines.size(); i++) {
                        PSLine tempLine = page.documentProcessInfo.rightLines.get(i);
                        PSPoint tempA = transformPoint(tempLine.p1);
                        PSPoint tempB = transformPoint(tempLine.p2);
                        if (distanceToLineSegment(midpoint, tempA, tempB) <= DISTANCE_SNAP) {
                            rightSidePointA = tempA;
                            rightSidePointB = tempB;
                            break;
                        }
                    }
                    // Fill cartesian line equation.
                    MathUtil.lineToCartesianLineEquation(new PSPoint(rightSidePointA.x, rightSidePointA.y), new PSPoint(rightSidePointB.x, rightSidePointB.y), rightLineCartesian);

                    PSPoint topRightPoint = new PSPoint();
                    PSPoint bottomRightPoint = new PSPoint();
                    if (MathUtil.intersectPoint(rightLineCartesian, topLineCartesian, topRightPoint)) {
                        topRightLayer.position = new PSPoint(topRightPoint.x, topRightPoint.y);
                    }
                    if (MathUtil.intersectPoint(rightLineCartesian, bottomLineCartesian, bottomRightPoint)) {
                        bottomRightLayer.position = new PSPoint(bottomRightPoint.x, bottomRightPoint.y);
                    }
                }
            } else if (_activeCornerLayer == topSideLayer || _activeCornerLayer == bottomSideLayer) {
                if (_activeCornerLayer == topSideLayer) {
                    // Top side: both top corners move by the vertical displacement and take x from
                    // the left and right lines, sliding along them.
                    float topLeftY = oldTopLeftPoint.y + deltaY;
                    float topLeftX = MathUtil.cartesianEquationGetX(leftLineCartesian, topLeftY);
                    float topRightY = oldTopRightPoint.y + deltaY;
                    float topRightX = MathUtil.cartesianEquationGetX(rightLineCartesian, topRightY);

                    PSPoint topSidePointA = new PSPoint(topLeftX, topLeftY);
                    PSPoint topSidePointB = new PSPoint(topRightX, topRightY);
                    PSPoint midpoint = new PSPoint((topSidePointA.x + topSidePointB.x)/2, (topSidePointA.y + topSidePointB.y)/2);
                    // Snaps to the first detected top line within DISTANCE_SNAP of the edge
                    // midpoint.
                    for (int i=0; page.documentProcessInfo != null && i < page.documentProcessInfo.topLines.size(); i++) {
                        PSLine tempLine = page.documentProcessInfo.topLines.get(i);
                        PSPoint tempA = transformPoint(tempLine.p1);
                        PSPoint tempB = transformPoint(tempLine.p2);
                        if (distanceToLineSegment(midpoint, tempA, tempB) <= DISTANCE_SNAP) {
                            topSidePointA = tempA;
                            topSidePointB = tempB;
                            break;
                        }
                    }
                    // Fill cartesian line equation.
                    MathUtil.lineToCartesianLineEquation(new PSPoint(topSidePointA.x, topSidePointA.y), new PSPoint(topSidePointB.x, topSidePointB.y), topLineCartesian);

                    PSPoint topLeftPoint = new PSPoint();
                    PSPoint topRightPoint = new PSPoint();
                    if (MathUtil.intersectPoint(leftLineCartesian, topLineCartesian, topLeftPoint)) {
                        topLeftLayer.position = new PSPoint(topLeftPoint.x, topLeftPoint.y);
                    }
                    if (MathUtil.intersectPoint(rightLineCartesian, topLineCartesian, topRightPoint)) {
                        topRightLayer.position = new PSPoint(topRightPoint.x, topRightPoint.y);
                    }
                } else {
                    // Bottom side mirrors the top: vertical shift, x from the side lines, snap to
                    // detected bottom lines.
                    float bottomLeftY = oldBottomLeftPoint.y + deltaY;
                    float bottomLeftX = MathUtil.cartesianEquationGetX(leftLineCartesian, bottomLeftY);
                    float bottomRightY = oldBottomRightPoint.y + deltaY;
                    float bottomRightX = MathUtil.cartesianEquationGetX(rightLineCartesian, bottomRightY);

                    PSPoint bottomSidePointA = new PSPoint(bottomLeftX, bottomLeftY);
                    PSPoint bottomSidePointB = new PSPoint(bottomRightX, bottomRightY);
                    PSPoint midpoint = new PSPoint((bottomSidePointA.x + bottomSidePointB.x)/2, (bottomSidePointA.y + bottomSidePointB.y)/2);
                    for (int i=0; page.documentProcessInfo != null && i < page.documentProcessInfo.bottomLines.size(); i++) {
                        PSLine tempLine = page.documentProcessInfo.bottomLines.get(i);
                        PSPoint tempA = transformPoint(tempLine.p1);
                        PSPoint tempB = transformPoint(tempLine.p2);
                        if (distanceToLineSegment(midpoint, tempA, tempB) <= DISTANCE_SNAP) {
                            bottomSidePointA = tempA;
                            bottomSidePointB = tempB;
                            break;
                        }
                    }
                    // Fill cartesian line equation.
                    MathUtil.lineToCartesianLineEquation(new PSPoint(bottomSidePointA.x, bottomSidePointA.y), new PSPoint(bottomSidePointB.x, bottomSidePointB.y), bottomLineCartesian);

                    PSPoint bottomLeftPoint = new PSPoint();
                    PSPoint bottomRightPoint = new PSPoint();
                    if (MathUtil.intersectPoint(leftLineCartesian, bottomLineCartesian, bottomLeftPoint)) {
                        bottomLeftLayer.position = new PSPoint(bottomLeftPoint.x, bottomLeftPoint.y);
                    }
                    if (MathUtil.intersectPoint(rightLineCartesian, bottomLineCartesian, bottomRightPoint)) {
                        bottomRightLayer.position = new PSPoint(bottomRightPoint.x, bottomRightPoint.y);
                    }
                }
            }

            // Side midpoints are rebuilt from the rectangle rectFromPoint forms from the four
            // corners' new positions.
            PSRect transRect = PSRect.rectFromPoint(cornerALayer.position, cornerBLayer.position, cornerCLayer.position, cornerDLayer.position);
            leftSideLayer.position.x = (transRect.topLeft.x + transRect.bottomLeft.x) / 2.0f;
            leftSideLayer.position.y = (transRect.topLeft.y + transRect.bottomLeft.y) / 2.0f;
            topSideLayer.position.x = (transRect.topLeft.x + transRect.topRight.x) / 2.0f;
            topSideLayer.position.y = (transRect.topLeft.y + transRect.topRight.y) / 2.0f;
            rightSideLayer.position.x = (transRect.topRight.x + transRect.bottomRight.x) / 2.0f;
            rightSideLayer.position.y = (transRect.topRight.y + transRect.bottomRight.y) / 2.0f;
            bottomSideLayer.position.x = (transRect.bottomLeft.x + transRect.bottomRight.x) / 2.0f;
            bottomSideLayer.position.y = (transRect.bottomLeft.y + transRect.bottomRight.y) / 2.0f;
            postInvalidate();
        }

        /**
         * Converts the corner handles from view to original-image coordinates; this is how drags
         * reach _pointA to _pointD and, through save(), the page.
         */
        private void saveLayerPoint() {
            this._pointA = this.inverseTransformPoint(cornerALayer.position);
            this._pointB = this.inverseTransformPoint(cornerBLayer.position);
            this._pointC = this.inverseTransformPoint(cornerCLayer.position);
            this._pointD = this.inverseTransformPoint(cornerDLayer.position);
        }

        private void touchesEnded(MotionEvent touch) {
            // Cleared before the mode check so the magnifier, drawn only for an active corner,
            // goes away in both modes.
            _activeCornerLayer = null;

            if (this._selectMode == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage) return;

            saveLayerPoint();
        }

        /**
         * Cancel is handled like release: the outline as dragged so far is kept.
         */
        private void touchesCancelled(MotionEvent touch) {
            _activeCornerLayer = null;

            if (this._selectMode == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage) return;

            saveLayerPoint();
        }

        /**
         * Draws the image, then, once border info exists, the outline, the handles in adjustable
         * mode and the magnifier while a corner is dragged; sizes are divided by _transformScale.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // The first draw after touch-down captures the view into the drawing cache for the
            // magnifier and returns; the invalidate gives a second pass that draws the overlay
            // with the shader ready.
            if (zooming && bitmap == null) {
                buildDrawingCache();
                bitmap = getDrawingCache();
                shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                paint = new Paint();
                paint.setShader(shader);
                invalidate();
                return;
            }

            if (_isAlreadyDetectPageBorder) {
                // Example: at view scale 1.33 a 10dp corner radius becomes 7.5dp in view units,
                // which the scale turns back into 10dp on screen.
                float cornerWidth = CORNER_WIDTH / _transformScale;
                float resizeBorderWidth = RESIZE_BORDER_WIDTH / _transformScale;
                currentDraw.setStrokeWidth(BORDER_LINE_WIDTH / _transformScale);

                // Path order A, B, D, C goes around the quadrilateral, since C is bottom-left and
                // D bottom-right; A, B, C, D would cross.
                path.reset();
                path.moveTo(cornerALayer.position.x, cornerALayer.position.y);
                path.lineTo(cornerBLayer.position.x, cornerBLayer.position.y);
                path.lineTo(cornerDLayer.position.x, cornerDLayer.position.y);
                path.lineTo(cornerCLayer.position.x, cornerCLayer.position.y);
                path.close();
                canvas.drawPath(path, currentDraw);

                // The same four edges are stroked again as lines with the same paint.
                canvas.drawLine(cornerALayer.position.x, cornerALayer.position.y, cornerBLayer.position.x, cornerBLayer.position.y, currentDraw);
                canvas.drawLine(cornerBLayer.position.x, cornerBLayer.position.y, cornerDLayer.position.x, cornerDLayer.position.y, currentDraw);
                canvas.drawLine(cornerDLayer.position.x, cornerDLayer.position.y, cornerCLayer.position.x, cornerCLayer.position.y, currentDraw);
                canvas.drawLine(cornerCLayer.position.x, cornerCLayer.position.y, cornerALayer.position.x, cornerALayer.position.y, currentDraw);

                // Handles are shown only when they can be dragged: translucent filled circles with
                // a ring at the corners, squares of side twice RESIZE_BORDER_WIDTH at the edge
                // midpoints.
                if (_selectMode == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeUserAdjustableRect) {
                    canvas.drawCircle(cornerALayer.position.x, cornerALayer.position.y, cornerWidth, currentFill);
                    canvas.drawCircle(cornerBLayer.position.x, cornerBLayer.position.y, cornerWidth, currentFill);
                    canvas.drawCircle(cornerCLayer.position.x, cornerCLayer.position.y, cornerWidth, currentFill);
                    canvas.drawCircle(cornerDLayer.position.x, cornerDLayer.position.y, cornerWidth, currentFill);

                    canvas.drawCircle(cornerALayer.position.x, cornerALayer.position.y, cornerWidth, currentDraw);
                    canvas.drawCircle(cornerBLayer.position.x, cornerBLayer.position.y, cornerWidth, currentDraw);
                    canvas.drawCircle(cornerCLayer.position.x, cornerCLayer.position.y, cornerWidth, currentDraw);
                    canvas.drawCircle(cornerDLayer.position.x, cornerDLayer.position.y, cornerWidth, currentDraw);

                    canvas.drawRect(leftSideLayer.position.x - resizeBorderWidth, leftSideLayer.position.y - resizeBorderWidth, leftSideLayer.position.x + resizeBorderWidth, leftSideLayer.position.y + resizeBorderWidth, currentFill);
                    canvas.drawRect(topSideLayer.position.x - resizeBorderWidth, topSideLayer.position.y - resizeBorderWidth, topSideLayer.position.x + resizeBorderWidth, topSideLayer.position.y + resizeBorderWidth, currentFill);
                    canvas.drawRect(rightSideLayer.position.x - resizeBorderWidth, rightSideLayer.position.y - resizeBorderWidth, rightSideLayer.position.x + resizeBorderWidth, rightSideLayer.position.y + resizeBorderWidth, currentFill);
                    canvas.drawRect(bottomSideLayer.position.x - resizeBorderWidth, bottomSideLayer.position.y - resizeBorderWidth, bottomSideLayer.position.x + resizeBorderWidth, bottomSideLayer.position.y + resizeBorderWidth, currentFill);
                    canvas.drawRect(leftSideLayer.position.x - resizeBorderWidth, leftSideLayer.position.y - resizeBorderWidth, leftSideLayer.position.x + resizeBorderWidth, leftSideLayer.position.y + resizeBorderWidth, currentDraw);
                    canvas.drawRect(topSideLayer.position.x - resizeBorderWidth, topSideLayer.position.y - resizeBorderWidth, topSideLayer.position.x + resizeBorderWidth, topSideLayer.position.y + resizeBorderWidth, currentDraw);
                    canvas.drawRect(rightSideLayer.position.x - resizeBorderWidth, rightSideLayer.position.y - resizeBorderWidth, rightSideLayer.position.x + resizeBorderWidth, rightSideLayer.position.y + resizeBorderWidth, currentDraw);
                    canvas.drawRect(bottomSideLayer.position.x - resizeBorderWidth, bottomSideLayer.position.y - resizeBorderWidth, bottomSideLayer.position.x + resizeBorderWidth, bottomSideLayer.position.y + resizeBorderWidth, currentDraw);
                }

                // Draw magnifying glass.
                if (_activeCornerLayer == cornerALayer || _activeCornerLayer == cornerBLayer || _activeCornerLayer == cornerCLayer || _activeCornerLayer == cornerDLayer) {
                    // The anchor is the dragged corner in view coordinates; the magnifier shows
                    // the area around it.
                    float anchorX = _activeCornerLayer.position.x;
                    float anchorY = _activeCornerLayer.position.y;
                    float width = this.getWidth();
                    float height = this.getHeight();
                    // Offset from the view edge to the magnifier centre: radius plus stroke plus 5
                    // px, then divided by the scale so it stays constant on screen.
                    float magnifyingX = magnifyingRadius + MAGNIFYING_CENTER_STROKE_WIDTH + 5;
                    float magnifyingY = magnifyingRadius + MAGNIFYING_CENTER_STROKE_WIDTH + 5;

                    magnifyingX = magnifyingX / _transformScale;
                    magnifyingY = magnifyingY / _transformScale;
                    magnifyingBorderPaint.setStrokeWidth(MAGNIFYING_BORDER_STROKE_WIDTH /_transformScale);
                    magnifyingCenterPaint.setStrokeWidth(MAGNIFYING_CENTER_STROKE_WIDTH / _transformScale);

                    // At 0 and 180 the magnifier goes near a view corner; at a quarter turn it
                    // uses the displayed image bounds, which rotateTo scaled to fit inside the
                    // container.
                    int rotateDegree = Math.round(_transformRotateDegree) % 360;
                    if (rotateDegree == 0 || rotateDegree == 180) {
                        // Place magnifying to corner.
                        if (rotateDegree == 180) {
                            // With the view turned 180 degrees, the bottom of the view appears at
                            // the top of the screen.
                            magnifyingY = height - magnifyingY;
                        }
                        // Example at scale 1 and density 1: the offset is 60+2+5 = 67, and a
                        // finger in the left half (x at most width/2) puts the magnifier at x =
                        // width - 67, away from the finger.
                        if (!(touchPos.x > width/2)) {
                            magnifyingX = width - magnifyingX;
                        }
                    } else {
                        // Get displayed contentsize and position.
                        float[] topLeftFloat = ImageViewUtil.getViewCoordinate(this, 0, 0);
                        float[] bottomRightFloat =  ImageViewUtil.getViewCoordinate(this, displayImage.getWidth(), displayImage.getHeight());
                        PSPoint topLeft = new PSPoint(topLeftFloat[0], topLeftFloat[1]);
                        PSPoint bottomRight = new PSPoint(bottomRightFloat[0], bottomRightFloat[1]);

                        // Place magnifying to corner.
                        if (rotateDegree == 90) {
                            // At 90 degrees the magnifier starts from the image's left bound,
                            // otherwise from its right; y depends on which half of the view the
                            // finger is in.
                            magnifyingX = topLeft.x + magnifyingX;
                        } else {
                            magnifyingX = bottomRight.x - magnifyingX;
                        }
                        if (touchPos.y > height/2) {
                            magnifyingY = topLeft.y + magnifyingY;
                        } else {
                            magnifyingY = bottomRight.y - magnifyingY;
                        }
                    }

                    // Builds the shader's local matrix: magnify 1.5 times about the anchor, then
                    // shift so the anchor lands on the magnifier centre. Example: anchor
                    // (100,200), centre (67,67): the anchor maps to (67,67) and a point 10 px
                    // right of the anchor to 15 px right of the centre.
                    matrix.reset();
                    matrix.postScale(1.5f, 1.5f, anchorX, anchorY);
                    matrix.postTranslate(magnifyingX-anchorX, magnifyingY-anchorY);
                    paint.getShader().setLocalMatrix(matrix);
                    // Draws the magnified snapshot clipped to a circle, then its border, then a
                    // crosshair whose centre marks the dragged corner.
                    canvas.drawCircle(magnifyingX, magnifyingY, magnifyingRadius/_transformScale, paint);
                    canvas.drawCircle(magnifyingX, magnifyingY, magnifyingRadius/_transformScale, magnifyingBorderPaint);
                    canvas.drawLine(magnifyingX - magnifyCenterWidth/_transformScale/2, magnifyingY,
                            magnifyingX + magnifyCenterWidth/_transformScale/2, magnifyingY, magnifyingCenterPaint);
                    canvas.drawLine(magnifyingX, magnifyingY - magnifyCenterWidth/_transformScale/2,
                            magnifyingX, magnifyingY + magnifyCenterWidth/_transformScale/2, magnifyingCenterPaint);

                }
            }
        }
    }
}
