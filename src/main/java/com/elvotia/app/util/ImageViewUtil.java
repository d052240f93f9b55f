/*
 * Decodes image files into bitmaps capped near 1024 px on the longest side and keeps them in a
 * process-wide LruCache sized in kilobytes, so repeated show calls for one Uri reuse a single
 * bitmap. load is the only decode path; show, removeCache and clearCache are built around it and
 * the shared cache. The two coordinate methods are inverses of each other, built on the view's
 * image matrix plus its left and top padding.
 */
package com.elvotia.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;

/**
 * Shows file:// thumbnails in image views through a small in-memory cache keyed by Uri, and maps
 * points between a displayed bitmap and its ImageView.
 */
public class ImageViewUtil {

    /**
     * Longest side a cached image is decoded to. Thumbnails are at most 480 px, so they load at full
     * size; anything bigger is subsampled.
     */
    private static final int MAX_DECODE_SIZE = 1024;

    /**
     * The capacity and each entry's size are both in KB, so sizeOf must use the same unit as
     * cacheSizeInKB. The floor of 1 keeps tiny bitmaps from costing nothing.
     */
    private static final LruCache<Uri, Bitmap> cache = new LruCache<Uri, Bitmap>(cacheSizeInKB()) {
        @Override
        protected int sizeOf(Uri key, Bitmap bitmap) {
            return Math.max(1, bitmap.getByteCount() / 1024);
        }
    };

    /**
     * Static use only.
     */
    private ImageViewUtil() {
    }

    /**
     * A sixteenth of the heap, clamped to between 4 and 32 MB. A 256 MB heap gives 16384 KB, a 1
     * GB heap hits the 32768 KB cap, and a 48 MB heap (3072 KB) is raised to the 4096 KB floor.
     */
    private static int cacheSizeInKB() {
        long maxKB = Runtime.getRuntime().maxMemory() / 1024;
        return (int) Math.max(4 * 1024, Math.min(maxKB / 16, 32 * 1024));
    }

    /**
     * Decodes the file named by the file:// uri (once; later calls come from the cache) and shows it.
     * A missing or undecodable file clears the view.
     */
    public static void show(ImageView imageView, Uri uri) {
        if (imageView == null) {
            return;
        }
        Bitmap bitmap = uri != null ? load(uri) : null;
        imageView.setImageBitmap(bitmap);
    }

    /**
     * The cached or newly decoded bitmap for the uri, or null.
     */
    public static Bitmap load(Uri uri) {
        Bitmap bitmap = cache.get(uri);
        // A recycled bitmap left in the cache counts as a miss: it is decoded again, and the new
        // bitmap replaces the entry.
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }

        String path = uri.getPath();
        // Only a regular file is decoded; a directory or an absent path returns null and leaves
        // the cache untouched.
        if (path == null || !new File(path).isFile()) {
            return null;
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeFile(path, bounds);

        BitmapFactory.Options options = new BitmapFactory.Options();
        int sampleSize = 1;
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        // Doubles the power-of-two sample size until the longest side fits. Example: 3000 px tries
        // 1 and 2, then stops at 4, giving 750 px. If the bounds pass failed, the sizes are -1 and
        // the sample size stays 1.
        while (longest / sampleSize > MAX_DECODE_SIZE) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;

        bitmap = BitmapFactory.decodeFile(path, options);
        // A failed decode is not cached, so the next call tries the file again.
        if (bitmap != null) {
            cache.put(uri, bitmap);
        }
        return bitmap;
    }

    /**
     * Drops the cached image of the uri, so the next show reads the file again.
     */
    public static void removeCache(Uri uri) {
        if (uri != null) {
            cache.remove(uri);
        }
    }

    /**
     * Drops every cached bitmap, so the next load of any Uri decodes from disk.
     */
    public static void clearCache() {
        cache.evictAll();
    }

    /**
     * Maps a pixel of the displayed bitmap to view coordinates: through the view's image matrix,
     * then shifted by the padding (ImageView draws its drawable inside the padding). Returns {x, y}.
     */
    public static float[] getViewCoordinate(ImageView imageView, int bitmapX, int bitmapY) {
        float[] point = new float[]{bitmapX, bitmapY};
        Matrix matrix = imageView.getImageMatrix();
        // Without a matrix, the bitmap point is used unchanged before the padding is added.
        if (matrix != null) {
            matrix.mapPoints(point);
        }
        point[0] += imageView.getPaddingLeft();
        point[1] += imageView.getPaddingTop();
        return point;
    }

    /**
     * The inverse of getViewCoordinate: a view point back to bitmap pixels. Returns {x, y}.
     */
    public static float[] getBitmapCoordinate(ImageView imageView, int viewX, int viewY) {
        // Padding is removed before the matrix is inverted, the reverse of the order in
        // getViewCoordinate.
        float[] point = new float[]{viewX - imageView.getPaddingLeft(), viewY - imageView.getPaddingTop()};
        Matrix matrix = imageView.getImageMatrix();
        if (matrix != null) {
            Matrix inverse = new Matrix();
            // A matrix that cannot be inverted, such as one with zero scale, leaves the point only
            // padding-adjusted.
            if (matrix.invert(inverse)) {
                inverse.mapPoints(point);
            }
        }
        return point;
    }
}
