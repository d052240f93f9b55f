/*
 * Runs the app's page-image processing with OpenCV's Java API on Mats that callers pass by native
 * address. detectPageBorder greys and blurs a downscaled image and builds a Canny edge map. It
 * asks findQuad for the largest convex four-corner contour, falling back to an Otsu threshold,
 * then sorts Hough segments to the four sides as snapping candidates and scales everything to
 * original-image pixels. perspectiveTransformRect warps a chosen quad into an upright rectangle.
 * enhanceDocument and enhancePhoto rewrite colours through background division, lookup tables and
 * colour conversions. The static initializer loads the natives before any of these run, and every
 * wrapped Mat stays owned by its caller.
 */
package com.elvotia.app;

import android.content.Context;

import com.elvotia.app.task.PSDetectPageBorderTask;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's image logic (page border detection, perspective flattening, document and photo
 * enhancement), written in Java on OpenCV's Java API. Callers pass Mats by their native address
 * (Mat.getNativeObjAddr()), as the original JNI interface did; the Mats stay owned by the caller.
 * Input Mats are RGBA CV_8UC4 as made by org.opencv.android.Utils.bitmapToMat.
 */
public class PSOpenCV {

    /**
     * Becomes true once the natives are known to be usable; after that, loadLibrary returns at
     * once.
     */
    private static volatile boolean sLoaded = false;

    static {
        // Runs on first use of the class, so the public methods below can create Mats without a
        // separate setup call.
        loadLibrary();
    }

    private PSOpenCV() {
    }

    /**
     * Loads OpenCV's native library once (nu.pattern.OpenCV.loadLocally()). Does nothing if it is
     * already usable, e.g. because the application class loaded it at start.
     */
    public static synchronized void loadLibrary() {
        if (sLoaded) {
            return;
        }
        // Probe with Mat (no native static initializer); probing Core before the natives are
        // loaded would fail Core's class initialisation for good.
        try {
            new Mat().release();
            sLoaded = true;
            return;
        } catch (UnsatisfiedLinkError notYet) {
            // load below
        }
        // Reached only when constructing a Mat threw UnsatisfiedLinkError; if loadLocally throws,
        // sLoaded stays false and the next call tries again.
        nu.pattern.OpenCV.loadLocally();
        sLoaded = true;
    }

    /**
     * A Mat view on a native Mat owned by someone else: it never frees the native object (the
     * owner's Java Mat does), so wrapping an address does not lead to a double free.
     */
    private static final class BorrowedMat extends Mat {
        BorrowedMat(long addr) {
            // Wraps the existing native object without copying pixels, so anything written through
            // this Mat lands in the caller's Mat.
            super(addr);
        }

        @Override
        protected void finalize() {
            // not ours to delete
        }
    }

    private static Mat borrow(long addr) {
        // Zero refers to no native object, so it is refused before any OpenCV call can use it.
        if (addr == 0) {
            throw new IllegalArgumentException("null Mat address");
        }
        return new BorrowedMat(addr);
    }

    // ------------------------------------------------------------------------------------------
    // Page border detection
    // ------------------------------------------------------------------------------------------

    /**
     * Finds the page quadrilateral in the (downscaled, RGBA) image at srcMatAddr, plus candidate
     * straight lines for each side of it. All coordinates returned are in original-image pixels
     * (originalWidth x originalHeight). When no page is found the whole image is returned.
     *
     * @param scaleRatio resized/original for the longer side (the per-axis ratio is derived from
     *                   the Mat and original sizes; scaleRatio is the fallback)
     */
    public static PSDetectPageBorderTask.TransformDetectBorderInfo detectPageBorder(Context context, long srcMatAddr,
                                                                                   int originalWidth, int originalHeight,
                                                                                   float scaleRatio) {
        Mat src = borrow(srcMatAddr);
        int w = src.cols();
        int h = src.rows();

        // Per-axis factors from detected-Mat pixels to original pixels. Example: a 480x640 Mat of
        // a 1200x1600 original gives sx = sy = 2.5; with no original size, scaleRatio 0.4 gives
        // 2.5 on both axes, and scaleRatio <= 0 gives 1.
        double sx;
        double sy;
        if (w > 0 && h > 0 && originalWidth > 0 && originalHeight > 0) {
            sx = (double) originalWidth / w;
            sy = (double) originalHeight / h;
        } else {
            double r = scaleRatio > 0 ? 1.0 / scaleRatio : 1.0;
            sx = r;
            sy = r;
        }

        PSDetectPageBorderTask.TransformDetectBorderInfo info = new PSDetectPageBorderTask.TransformDetectBorderInfo();
        // With no original size, the output range is the Mat size times the fallback factor, so
        // clamp below keeps every corner inside it.
        float ow = originalWidth > 0 ? originalWidth : (float) (w * sx);
        float oh = originalHeight > 0 ? originalHeight : (float) (h * sy);
        // Whole image: TL, TR, BL, BR.
        info.jAutoDetectRects = new float[]{0, 0, ow, 0, 0, oh, ow, oh};
        info.jTopPSLines = new float[0];
        info.jLeftPSLines = new float[0];
        info.jBottomPSLines = new float[0];
        info.jRightPSLines = new float[0];
        // Too small to blur and search; the caller gets the whole-image corners and the empty line
        // arrays set above.
        if (w < 8 || h < 8) {
            return info;
        }

        Mat gray = toGray(src);
        Mat blurred = new Mat();
        Imgproc.GaussianBlur(gray, blurred, new Size(5, 5), 0);

        // Edge map: Canny on the blurred grey image, thresholds from its median.
        double median = median(blurred);
        // The thresholds follow the median. Example: median 120 gives lower = max(10, 39.6) = 39.6
        // and upper = min(255, 79.8 + 40) = 119.8; a dark image with median 10 hits the floor 10
        // and gets upper 46.65.
        double lower = Math.max(10, 0.66 * median * 0.5);
        double upper = Math.max(30, Math.min(255, 1.33 * median * 0.5 + 40));
        Mat edges = new Mat();
        Imgproc.Canny(blurred, edges, lower, upper);
        Mat dilated = new Mat();
        // Dilation closes small gaps in the edge lines so a page border can form one closed
        // contour for findQuad; the Hough step below still uses the undilated edges.
        Imgproc.dilate(edges, dilated, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 3)));

        Point[] quad = findQuad(dilated, w, h);
        if (quad == null) {
            // Second try: threshold-based segmentation of a bright page on a darker background.
            Mat bin = new Mat();
            // With THRESH_OTSU the 0 is ignored and the cut is chosen from the histogram. The 9x9
            // closing fills text holes so the page becomes one bright blob.
            Imgproc.threshold(blurred, bin, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
            Imgproc.morphologyEx(bin, bin, Imgproc.MORPH_CLOSE,
                    Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(9, 9)));
            quad = findQuad(bin, w, h);
            bin.release();
        }

        // Centre used to assign segments to a side, in detected-Mat pixels like the segments: the
        // image centre, or the corner average once a quad is found.
        double cx = w / 2.0;
        double cy = h / 2.0;
        if (quad != null) {
            // Corners keep findQuad's TL, TR, BL, BR order; each is scaled on its own axis and
            // clamped to the original size.
            info.jAutoDetectRects = new float[]{
                    clamp(quad[0].x * sx, ow), clamp(quad[0].y * sy, oh),
                    clamp(quad[1].x * sx, ow), clamp(quad[1].y * sy, oh),
                    clamp(quad[2].x * sx, ow), clamp(quad[2].y * sy, oh),
                    clamp(quad[3].x * sx, ow), clamp(quad[3].y * sy, oh)};
            cx = (quad[0].x + quad[1].x + quad[2].x + quad[3].x) / 4.0;
            cy = (quad[0].y + quad[1].y + quad[2].y + quad[3].y) / 4.0;
        }

        // Candidate lines for snapping: the detected quad's own sides first, then straight
        // segments (probabilistic Hough), longest first, sorted to the side they lie on.
        List<double[]> top = new ArrayList<>();
        List<double[]> left = new ArrayList<>();
        List<double[]> bottom = new ArrayList<>();
        List<double[]> right = new ArrayList<>();
        // The quad's own sides go in first, so each is the first entry of its list and counts
        // toward maxPerSide; Hough segments matching them within 4 px are skipped later.
        if (quad != null) {
            top.add(new double[]{quad[0].x, quad[0].y, quad[1].x, quad[1].y});
            left.add(new double[]{quad[0].x, quad[0].y, quad[2].x, quad[2].y});
            bottom.add(new double[]{quad[2].x, quad[2].y, quad[3].x, quad[3].y});
            right.add(new double[]{quad[1].x, quad[1].y, quad[3].x, quad[3].y});
        }
        Mat lines = new Mat();
        // Example for 480x640: minLen = max(20, 80) = 80 px. HoughLinesP needs 50 votes per line
        // and bridges gaps of up to 10 px.
        int minLen = Math.max(20, Math.min(w, h) / 6);
        Imgproc.HoughLinesP(edges, lines, 1, Math.PI / 180, 50, minLen, 10);
        List<double[]> segs = new ArrayList<>();
        for (int i = 0; i < lines.rows(); i++) {
            double[] l = lines.get(i, 0);
            if (l != null && l.length >= 4) {
                segs.add(new double[]{l[0], l[1], l[2], l[3]});
            }
        }
        // Sorted longest first, so when a side fills up at maxPerSide it is the shorter segments
        // that are left out.
        Collections.sort(segs, (a, b) -> Double.compare(len(b), len(a)));
        // Segments deep inside the page (text lines, tables) are not border candidates: drop those
        // whose midpoint lies inside the page quad (or the image) shrunk by 25% toward its centre.
        Point[] frame = quad != null ? quad
                : new Point[]{new Point(0, 0), new Point(w, 0), new Point(0, h), new Point(w, h)};
        double fcx = (frame[0].x + frame[1].x + frame[2].x + frame[3].x) / 4.0;
        double fcy = (frame[0].y + frame[1].y + frame[2].y + frame[3].y) / 4.0;
        Point[] inner = new Point[4];
        // polygon order TL, TR, BR, BL
        int[] order = {0, 1, 3, 2};
        for (int i = 0; i < 4; i++) {
            Point c = frame[order[i]];
            // Each corner moves to 75% of its distance from the centre. Example: with centre (240,
            // 320), corner (0, 0) becomes (60, 80).
            inner[i] = new Point(fcx + (c.x - fcx) * 0.75, fcy + (c.y - fcy) * 0.75);
        }
        MatOfPoint2f innerPoly = new MatOfPoint2f(inner);
        final int maxPerSide = 8;
        for (double[] s : segs) {
            // Only midpoints strictly inside (result > 0) are dropped; those on the shrunk outline
            // or outside it stay candidates.
            if (Imgproc.pointPolygonTest(innerPoly, new Point((s[0] + s[2]) / 2, (s[1] + s[3]) / 2), false) > 0) {
                continue;
            }
            double dx = s[2] - s[0];
            double dy = s[3] - s[1];
            double mx = (s[0] + s[2]) / 2;
            double my = (s[1] + s[3]) / 2;
            // |dx| == |dy| (exactly 45 degrees) counts as horizontal; the side is then chosen by
            // the midpoint against cx or cy.
            if (Math.abs(dx) >= Math.abs(dy)) {
                // roughly horizontal: order left to right
                double[] seg = dx >= 0 ? s : new double[]{s[2], s[3], s[0], s[1]};
                List<double[]> target = my < cy ? top : bottom;
                // Skipped once the side holds 8 segments, or when all four coordinates are within
                // 4 px of a segment already held.
                if (target.size() < maxPerSide && !duplicate(target, seg)) {
                    target.add(seg);
                }
            } else {
                // roughly vertical: order top to bottom
                double[] seg = dy >= 0 ? s : new double[]{s[2], s[3], s[0], s[1]};
                List<double[]> target = mx < cx ? left : right;
                if (target.size() < maxPerSide && !duplicate(target, seg)) {
                    target.add(seg);
                }
            }
        }
        info.jTopPSLines = toOriginal(top, sx, sy, ow, oh);
        info.jLeftPSLines = toOriginal(left, sx, sy, ow, oh);
        info.jBottomPSLines = toOriginal(bottom, sx, sy, ow, oh);
        info.jRightPSLines = toOriginal(right, sx, sy, ow, oh);

        // Releases only the Mats this method created; src is borrowed, and the caller keeps and
        // frees it.
        innerPoly.release();
        lines.release();
        dilated.release();
        edges.release();
        blurred.release();
        gray.release();
        return info;
    }

    /** Largest convex 4-gon covering at least 15% of the image, ordered TL, TR, BL, BR; or null. */
    private static Point[] findQuad(Mat binary, int w, int h) {
        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Mat work = binary.clone();
        // RETR_LIST returns every contour, inner ones included, without hierarchy, so a page
        // border nested inside other edges is still examined.
        Imgproc.findContours(work, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        work.release();
        hierarchy.release();
        double imageArea = (double) w * h;
        // The first candidate must beat 15% of the image, and each later one must beat the best so
        // far. Example for 480x640: 0.15 * 307200 = 46080 px².
        double bestArea = 0.15 * imageArea;
        Point[] best = null;
        for (MatOfPoint c : contours) {
            double area = Math.abs(Imgproc.contourArea(c));
            // A small-area contour is skipped only when its closed perimeter is also short. For
            // 480x640 that means area under 15360 and perimeter under 560, so long thin or open
            // edge chains still get a hull test.
            if (area < 0.05 * imageArea) {
                // The hull may still be large (open contours), so test it too.
                MatOfPoint2f c2 = new MatOfPoint2f(c.toArray());
                double peri = Imgproc.arcLength(c2, true);
                if (peri < 0.5 * (w + h)) {
                    c.release();
                    continue;
                }
            }
            Point[] cand = quadFromContour(c);
            if (cand != null) {
                double a = Math.abs(Imgproc.contourArea(new MatOfPoint(cand)));
                // Reject the image frame itself (edges along the border of the image).
                if (a > bestArea && a < 0.995 * imageArea) {
                    bestArea = a;
                    best = cand;
                }
            }
            c.release();
        }
        // Corners come back in the order approxPolyDP produced; orderCorners turns them into TL,
        // TR, BL, BR for the caller.
        return best == null ? null : orderCorners(best);
    }

    private static Point[] quadFromContour(MatOfPoint contour) {
        Point[] pts = contour.toArray();
        if (pts.length < 4) {
            return null;
        }
        // Convex hull, then polygon approximation with a growing tolerance until 4 corners.
        org.opencv.core.MatOfInt hull = new org.opencv.core.MatOfInt();
        Imgproc.convexHull(contour, hull);
        // convexHull yields indices into the contour, mapped back to points through pts below.
        int[] idx = hull.toArray();
        hull.release();
        Point[] hullPts = new Point[idx.length];
        for (int i = 0; i < idx.length; i++) {
            hullPts[i] = pts[idx[i]];
        }
        MatOfPoint2f hull2f = new MatOfPoint2f(hullPts);
        double peri = Imgproc.arcLength(hull2f, true);
        // Tolerance grows from 1% of the hull perimeter up to about 8%. Above four points it tries
        // again with more tolerance. The first result with exactly four points decides, accepted
        // only if convex, and fewer than four ends the search with null.
        for (double eps = 0.01; eps <= 0.08; eps += 0.01) {
            MatOfPoint2f approx = new MatOfPoint2f();
            Imgproc.approxPolyDP(hull2f, approx, eps * peri, true);
            Point[] a = approx.toArray();
            approx.release();
            if (a.length == 4) {
                if (Imgproc.isContourConvex(new MatOfPoint(a))) {
                    return a;
                }
                return null;
            }
            if (a.length < 4) {
                return null;
            }
        }
        return null;
    }

    /** Orders four points as top-left, top-right, bottom-left, bottom-right. */
    private static Point[] orderCorners(Point[] p) {
        Point tl = null, tr = null, bl = null, br = null;
        List<Point> upper = new ArrayList<>();
        List<Point> lower = new ArrayList<>();
        // Split into the two upper and the two lower points, then left/right within each pair.
        List<Point> list = new ArrayList<>();
        Collections.addAll(list, p);
        // Sorting by y puts the two smallest-y points in upper; stable sorting keeps input order
        // for equal y.
        Collections.sort(list, (a, b) -> Double.compare(a.y, b.y));
        upper.add(list.get(0));
        upper.add(list.get(1));
        lower.add(list.get(2));
        lower.add(list.get(3));
        if (upper.get(0).x <= upper.get(1).x) {
            tl = upper.get(0);
            tr = upper.get(1);
        } else {
            tl = upper.get(1);
            tr = upper.get(0);
        }
        if (lower.get(0).x <= lower.get(1).x) {
            bl = lower.get(0);
            br = lower.get(1);
        } else {
            bl = lower.get(1);
            br = lower.get(0);
        }
        // A strongly rotated page (about 45 degrees) can put a side corner into the wrong pair;
        // fall back to the sum/difference rule then.
        if (!isConvexOrder(tl, tr, br, bl)) {
            tl = tr = bl = br = null;
            double minSum = Double.MAX_VALUE, maxSum = -Double.MAX_VALUE;
            double minDiff = Double.MAX_VALUE, maxDiff = -Double.MAX_VALUE;
            for (Point q : p) {
                double s = q.x + q.y;
                double d = q.y - q.x;
                if (s < minSum) { minSum = s; tl = q; }
                if (s > maxSum) { maxSum = s; br = q; }
                if (d < minDiff) { minDiff = d; tr = q; }
                if (d > maxDiff) { maxDiff = d; bl = q; }
            }
        }
        return new Point[]{tl, tr, bl, br};
    }

    /** True if a->b->c->d is a simple convex polygon (clockwise in image coordinates). */
    private static boolean isConvexOrder(Point a, Point b, Point c, Point d) {
        Point[] q = {a, b, c, d};
        int sign = 0;
        for (int i = 0; i < 4; i++) {
            Point p0 = q[i];
            Point p1 = q[(i + 1) % 4];
            Point p2 = q[(i + 2) % 4];
            // z of the cross product of consecutive edges. Since image y points down, positive
            // means a clockwise turn on screen. Example: square (0,0),(10,0),(10,10),(0,10) gives
            // 10*10 - 0 = 100 at the first corner.
            double cross = (p1.x - p0.x) * (p2.y - p1.y) - (p1.y - p0.y) * (p2.x - p1.x);
            int s = cross > 0 ? 1 : (cross < 0 ? -1 : 0);
            // A zero turn (three collinear corners) or a change of sign rejects the order, and so
            // does a consistently negative (anticlockwise) one.
            if (s == 0) {
                return false;
            }
            if (sign == 0) {
                sign = s;
            } else if (s != sign) {
                return false;
            }
        }
        return sign > 0;
    }

    private static boolean duplicate(List<double[]> list, double[] s) {
        for (double[] o : list) {
            // Compared in detected-Mat pixels; every endpoint coordinate must be within 4 px, so
            // the same line with endpoints given the other way round is not treated as a
            // duplicate.
            if (Math.abs(o[0] - s[0]) < 4 && Math.abs(o[1] - s[1]) < 4
                    && Math.abs(o[2] - s[2]) < 4 && Math.abs(o[3] - s[3]) < 4) {
                return true;
            }
        }
        return false;
    }

    private static double len(double[] s) {
        return Math.hypot(s[2] - s[0], s[3] - s[1]);
    }

    private static float[] toOriginal(List<double[]> segs, double sx, double sy, float ow, float oh) {
        // Flat x1, y1, x2, y2 per segment, scaled per axis and clamped; an empty list gives an
        // empty array.
        float[] out = new float[segs.size() * 4];
        int k = 0;
        for (double[] s : segs) {
            out[k++] = clamp(s[0] * sx, ow);
            out[k++] = clamp(s[1] * sy, oh);
            out[k++] = clamp(s[2] * sx, ow);
            out[k++] = clamp(s[3] * sy, oh);
        }
        return out;
    }

    private static float clamp(double v, float max) {
        if (v < 0) {
            return 0;
        }
        if (v > max) {
            return max;
        }
        return (float) v;
    }

    private static double median(Mat gray8) {
        Mat hist = new Mat();
        List<Mat> imgs = new ArrayList<>();
        imgs.add(gray8);
        // 256 bins over [0, 256) on channel 0, so it expects a one-channel 8-bit Mat, which is
        // what GaussianBlur of toGray's output gives here.
        Imgproc.calcHist(imgs, new org.opencv.core.MatOfInt(0), new Mat(), hist,
                new org.opencv.core.MatOfInt(256), new org.opencv.core.MatOfFloat(0, 256));
        double total = gray8.total();
        double acc = 0;
        for (int i = 0; i < 256; i++) {
            acc += hist.get(i, 0)[0];
            // Returns the first bin where the running count reaches half the pixels. Example: 100
            // pixels, 40 at 0 and 60 at 200, gives 200.
            if (acc >= total / 2) {
                hist.release();
                return i;
            }
        }
        hist.release();
        return 127;
    }

    private static Mat toGray(Mat src) {
        Mat gray = new Mat();
        switch (src.channels()) {
            case 4:
                Imgproc.cvtColor(src, gray, Imgproc.COLOR_RGBA2GRAY);
                break;
            case 3:
                Imgproc.cvtColor(src, gray, Imgproc.COLOR_RGB2GRAY);
                break;
            default:
                // Any channel count other than 3 or 4 (normally a one-channel Mat) is copied
                // unchanged.
                src.copyTo(gray);
        }
        return gray;
    }

    /** RGB (3 channels) copy of an RGBA, RGB or grey Mat. */
    private static Mat toRgb(Mat src) {
        Mat rgb = new Mat();
        switch (src.channels()) {
            case 4:
                Imgproc.cvtColor(src, rgb, Imgproc.COLOR_RGBA2RGB);
                break;
            case 1:
                Imgproc.cvtColor(src, rgb, Imgproc.COLOR_GRAY2RGB);
                break;
            default:
                // Three-channel input, or any other count, is copied unchanged.
                src.copyTo(rgb);
        }
        return rgb;
    }

    // ------------------------------------------------------------------------------------------
    // Perspective transform
    // ------------------------------------------------------------------------------------------

    /**
     * Flattens the quadrilateral (original-image coordinates, corners TL, TR, BL, BR) of the
     * image at srcAddr into an upright rectangle written to dstAddr (same type as the source).
     * The output size is the longer of each pair of opposite sides, scaled down so that neither
     * side exceeds maxSize.
     */
    public static void perspectiveTransformRect(Context context, long srcAddr, long dstAddr,
                                                float tlX, float tlY, float trX, float trY,
                                                float blX, float blY, float brX, float brY,
                                                int maxSize) {
        Mat src = borrow(srcAddr);
        Mat dst = borrow(dstAddr);

        // Output size comes from the longer of each pair of opposite sides. Example: TL (0,0), TR
        // (800,0), BL (0,1000), BR (820,1000) give 820 x about 1000.2. With maxSize 500 the scale
        // is 500/1000.2, so the result is 410 x 500.
        double widthTop = Math.hypot(trX - tlX, trY - tlY);
        double widthBottom = Math.hypot(brX - blX, brY - blY);
        double heightLeft = Math.hypot(blX - tlX, blY - tlY);
        double heightRight = Math.hypot(brX - trX, brY - trY);
        double outW = Math.max(widthTop, widthBottom);
        double outH = Math.max(heightLeft, heightRight);
        // maxSize <= 0 means no limit; the scale is capped at 1, so small quads are never
        // enlarged.
        if (maxSize > 0) {
            double scale = Math.min(1.0, Math.min(maxSize / Math.max(outW, 1), maxSize / Math.max(outH, 1)));
            outW *= scale;
            outH *= scale;
        }
        // At least 1 px each way, so a degenerate quad still yields a valid Size for
        // warpPerspective.
        int dw = Math.max(1, (int) Math.round(outW));
        int dh = Math.max(1, (int) Math.round(outH));

        // Both point lists go around the outline in the same order, TL, TR, BR, BL, so each corner
        // maps to its own rectangle corner.
        MatOfPoint2f from = new MatOfPoint2f(
                new Point(tlX, tlY), new Point(trX, trY), new Point(brX, brY), new Point(blX, blY));
        MatOfPoint2f to = new MatOfPoint2f(
                new Point(0, 0), new Point(dw, 0), new Point(dw, dh), new Point(0, dh));
        Mat m = Imgproc.getPerspectiveTransform(from, to);
        // dst is reallocated to dw x dh with the source's type. BORDER_REPLICATE repeats the
        // nearest edge pixel where the quad reaches outside the image; the Scalar matters only for
        // a constant border.
        Imgproc.warpPerspective(src, dst, m, new Size(dw, dh), Imgproc.INTER_LINEAR,
                Core.BORDER_REPLICATE, new Scalar(0, 0, 0, 255));
        m.release();
        from.release();
        to.release();
    }

    // ------------------------------------------------------------------------------------------
    // Enhancement
    // ------------------------------------------------------------------------------------------

    /**
     * Document enhancement: evens out the lighting by dividing by an estimate of the paper
     * background, so the paper becomes white and ink keeps its colour, then stretches contrast.
     * enhanceType 1 is the gentle "document" level, 2 the stronger "board" level (more contrast
     * and saturation, for whiteboards and faint pages). colorType 1 keeps colour, 2 gives grey.
     * The result (RGBA, CV_8UC4, source size) is allocated into dstAddr.
     */
    public static void enhanceDocument(Context context, long srcAddr, long dstAddr, int enhanceType, int colorType) {
        Mat src = borrow(srcAddr);
        Mat dst = borrow(dstAddr);
        Mat rgb = toRgb(src);
        int w = rgb.cols();
        int h = rgb.rows();

        // Background: on a small copy, close (dilate then erode) away the thin dark strokes,
        // median-blur, then scale back up.
        double small = 512.0 / Math.max(w, h);
        if (small > 1) {
            small = 1;
        }
        Mat bgSmall = new Mat();
        Imgproc.resize(rgb, bgSmall, new Size(Math.max(1, Math.round(w * small)), Math.max(1, Math.round(h * small))),
                0, 0, Imgproc.INTER_AREA);
        // Example for a 384x512 copy: k = max(3, round(10.24)) | 1 = 11, and the median kernel is
        // max(5, 33 | 1) = 33; "| 1" keeps both odd.
        int k = Math.max(3, (int) Math.round(Math.max(bgSmall.cols(), bgSmall.rows()) / 50.0)) | 1;
        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(k, k));
        // Dilating first takes the local maximum, so dark strokes thinner than the kernel give way
        // to the paper around them; the erosion then pulls larger regions back to their size.
        Imgproc.dilate(bgSmall, bgSmall, kernel);
        Imgproc.erode(bgSmall, bgSmall, kernel);
        int mk = Math.max(5, Math.min(k * 3, 255) | 1);
        Imgproc.medianBlur(bgSmall, bgSmall, mk);
        Mat bg = new Mat();
        Imgproc.resize(bgSmall, bg, new Size(w, h), 0, 0, Imgproc.INTER_LINEAR);
        bgSmall.release();

        // Normalise: out = src / bg * 255 per channel (background -> white).
        Mat norm = new Mat();
        // Per channel, out = rgb * 255 / bg, saturated to 8 bits. Example: ink 100 on background
        // 200 becomes about 128, and paper equal to its background becomes 255.
        Core.divide(rgb, bg, norm, 255.0);
        bg.release();
        rgb.release();

        Mat out = new Mat();
        if (enhanceType == 2) {
            // Stronger: darken mid-tones (gamma 1.6 via LUT) and raise saturation.
            Core.LUT(norm, gammaLut(1.6), out);
            Mat hsv = new Mat();
            Imgproc.cvtColor(out, hsv, Imgproc.COLOR_RGB2HSV);
            List<Mat> ch = new ArrayList<>();
            Core.split(hsv, ch);
            // Saturation times 1.6, saturated at 255 by convertTo on 8-bit data. Example: 100
            // becomes 160, and 200 becomes 255.
            ch.get(1).convertTo(ch.get(1), -1, 1.6, 0);
            Core.merge(ch, hsv);
            Imgproc.cvtColor(hsv, out, Imgproc.COLOR_HSV2RGB);
            for (Mat c : ch) {
                c.release();
            }
            hsv.release();
        } else {
            // Gentle: slight gamma so text is a little darker.
            Core.LUT(norm, gammaLut(1.2), out);
        }
        norm.release();

        // Only 2 selects grey, expanded back to four equal-looking channels; any other value keeps
        // colour. In both branches cvtColor reallocates dst as RGBA at the source size.
        if (colorType == 2) {
            Mat g = new Mat();
            Imgproc.cvtColor(out, g, Imgproc.COLOR_RGB2GRAY);
            Imgproc.cvtColor(g, dst, Imgproc.COLOR_GRAY2RGBA);
            g.release();
        } else {
            Imgproc.cvtColor(out, dst, Imgproc.COLOR_RGB2RGBA);
        }
        out.release();
    }

    /** 256-entry LUT: v -> 255 * (v/255)^gamma (gamma > 1 darkens mid-tones, keeps white). */
    private static Mat gammaLut(double gamma) {
        Mat lut = new Mat(1, 256, CvType.CV_8UC1);
        byte[] b = new byte[256];
        for (int i = 0; i < 256; i++) {
            // Values above 127 wrap to negative Java bytes, but put stores the same bit pattern,
            // so the CV_8UC1 table reads back 0..255. Endpoints stay fixed: 0 maps to 0 and 255 to
            // 255.
            b[i] = (byte) Math.max(0, Math.min(255, Math.round(255.0 * Math.pow(i / 255.0, gamma))));
        }
        lut.put(0, 0, b);
        return lut;
    }

    /**
     * Photo "lighten": a levels stretch mapping blackPoint to 0 and whitePoint to 255 on each
     * colour channel (alpha kept). Note the argument order: black point first, then white point.
     * colorType 1 keeps colour, 2 gives grey. dstAddr is written with the source's size (RGBA).
     */
    public static void enhancePhoto(Context context, long srcAddr, long dstAddr, int blackPoint, int whitePoint, int colorType) {
        Mat src = borrow(srcAddr);
        Mat dst = borrow(dstAddr);

        // Clamped so that black <= 254 and white >= black + 1, which keeps the divisor at least 1.
        // Example: black 300 and white 100 become 254 and 255.
        int black = Math.max(0, Math.min(254, blackPoint));
        int white = Math.max(black + 1, Math.min(255, whitePoint));
        Mat lut = new Mat(1, 256, CvType.CV_8UC1);
        byte[] b = new byte[256];
        for (int i = 0; i < 256; i++) {
            // Example: black 30 and white 220 give (125 - 30) * 255 / 190 = 127.5, rounded to 128;
            // inputs at or below 30 become 0 and at or above 220 become 255.
            double v = (i - black) * 255.0 / (white - black);
            b[i] = (byte) Math.max(0, Math.min(255, Math.round(v)));
        }
        lut.put(0, 0, b);

        Mat rgb = toRgb(src);
        Mat stretched = new Mat();
        Core.LUT(rgb, lut, stretched);
        rgb.release();
        lut.release();

        Mat rgba = new Mat();
        if (colorType == 2) {
            Mat g = new Mat();
            Imgproc.cvtColor(stretched, g, Imgproc.COLOR_RGB2GRAY);
            Imgproc.cvtColor(g, rgba, Imgproc.COLOR_GRAY2RGBA);
            g.release();
        } else {
            Imgproc.cvtColor(stretched, rgba, Imgproc.COLOR_RGB2RGBA);
        }
        stretched.release();
        // Only a four-channel source has an alpha to restore; otherwise the alpha from RGB2RGBA or
        // GRAY2RGBA is left fully opaque.
        if (src.channels() == 4) {
            // keep the source alpha
            List<Mat> ch = new ArrayList<>();
            Core.split(rgba, ch);
            List<Mat> sch = new ArrayList<>();
            Core.split(src, sch);
            ch.set(3, sch.get(3));
            Core.merge(ch, rgba);
            for (Mat c : ch) {
                c.release();
            }
            for (Mat c : sch) {
                c.release();
            }
        }
        // copyTo reallocates dst to rgba's size and type when they differ, so the caller may pass
        // an empty Mat.
        rgba.copyTo(dst);
        rgba.release();
    }
}
