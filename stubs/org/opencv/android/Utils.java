// Stand-in for OpenCV's Android helper org.opencv.android.Utils (its JNI half only exists on
// Android). Converts between android.graphics.Bitmap and org.opencv.core.Mat in Java through
// Bitmap.getPixels/setPixels: a Mat here is RGBA, CV_8UC4, rows = height, cols = width.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {

    private Utils() {
    }

    /**
     * Fills mat (re-allocated as needed) with the bitmap's pixels as CV_8UC4 RGBA, alpha not
     * premultiplied.
     */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        if (bmp == null) {
            throw new IllegalArgumentException("bmp == null");
        }
        if (mat == null) {
            throw new IllegalArgumentException("mat == null");
        }
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] argb = new int[w * h];
        // getPixels returns colours with alpha not premultiplied, whereas OpenCV's bitmapToMat by
        // default copies the bitmap's premultiplied bytes, so translucent pixels differ.
        bmp.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0, j = 0; i < argb.length; i++, j += 4) {
            int c = argb[i];
            rgba[j] = (byte) (c >> 16);
            rgba[j + 1] = (byte) (c >> 8);
            rgba[j + 2] = (byte) c;
            rgba[j + 3] = (byte) (c >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /**
     * Writes mat (CV_8UC1 grey, CV_8UC3 RGB or CV_8UC4 RGBA) into bmp, which must have the mat's
     * size.
     */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        if (mat == null) {
            throw new IllegalArgumentException("mat == null");
        }
        if (bmp == null) {
            throw new IllegalArgumentException("bmp == null");
        }
        int w = mat.cols();
        int h = mat.rows();
        if (bmp.getWidth() != w || bmp.getHeight() != h) {
            throw new CvException("matToBitmap: Mat " + w + "x" + h + " does not match Bitmap "
                    + bmp.getWidth() + "x" + bmp.getHeight());
        }
        Mat rgba = mat;
        boolean temp = false;
        int type = mat.type();
        if (type == CvType.CV_8UC1) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
            temp = true;
        } else if (type == CvType.CV_8UC3) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
            temp = true;
        } else if (type != CvType.CV_8UC4) {
            throw new CvException("matToBitmap: unsupported Mat type " + CvType.typeToString(type));
        }
        if (!rgba.isContinuous()) {
            Mat c = rgba.clone();
            if (temp) {
                rgba.release();
            }
            rgba = c;
            temp = true;
        }
        byte[] bytes = new byte[w * h * 4];
        rgba.get(0, 0, bytes);
        if (temp) {
            rgba.release();
        }
        int[] argb = new int[w * h];
        for (int i = 0, j = 0; i < argb.length; i++, j += 4) {
            argb[i] = ((bytes[j + 3] & 0xff) << 24) | ((bytes[j] & 0xff) << 16)
                    | ((bytes[j + 1] & 0xff) << 8) | (bytes[j + 2] & 0xff);
        }
        bmp.setPixels(argb, 0, w, 0, 0, w, h);
    }
}
