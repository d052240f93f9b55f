/*
 * Loads image files into bitmaps sized for display and turns them upright, with helpers to resize,
 * make thumbnails and recycle. decodeBitmapFile reads the bounds first, picks a power-of-two
 * sample size and decodes. It then hands the bitmap to fixImageRotate, which reads the EXIF
 * orientation and calls rotateImage. When rotation produced a new bitmap, the unrotated one is
 * recycled, so the caller gets a single live bitmap.
 */
package com.elvotia.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;

import java.io.File;

public class PSImageUtil {

    public static Bitmap decodeBitmapFile(String filePath, int maxSize) throws PSException {

        File tmpFile = new File(filePath);
        if(!tmpFile.exists()){
            throw new PSException("File: \""+ tmpFile.getAbsolutePath()+"\" was not found.");
        }

        Bitmap mBitmap = null;

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        // A bounds-only decode allocates no pixels. If the file can't be read as an image, the
        // sizes come back as -1, the sample size stays 1 and the null result of the full decode
        // raises PSException.
        BitmapFactory.decodeFile(filePath, opt);

        // Raw width and height of image
        int width = opt.outWidth;
        int height = opt.outHeight;

        int sampleSize = 1;

        int maxWidth = maxSize;
        int maxHeight = maxSize;

        if (width > maxWidth || height > maxHeight) {
            // Picks the smallest power of two that brings the longer side down to maxSize. With
            // maxSize 1000, a 4000×3000 image gives log(0.25)/log(0.5) = 2, so sample 4 and
            // 1000×750. A 3000×2000 image gives 1.58, rounded up to 2, so also sample 4 and
            // 750×500.
            sampleSize = (int) Math.pow(
                    2d,
                    (int) Math.ceil(Math.log(maxWidth / (double) Math.max(width, height)) / Math.log(0.5d)));
        }

        opt.inJustDecodeBounds = false;
        opt.inSampleSize = sampleSize;
        opt.inPurgeable = true;
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

        opt.inMutable = true;

        try {
            mBitmap = BitmapFactory.decodeFile(filePath, opt);
        } catch (OutOfMemoryError x) {

            // There is one retry at twice the sample size, which decodes a quarter of the pixels.
            sampleSize = sampleSize * 2;

            opt.inSampleSize = sampleSize;

            try {
                // Try again with double the sample size
                mBitmap = BitmapFactory.decodeFile(filePath, opt);
            }catch (Exception e){
                throw new PSException(e);
            }
        }

        if(mBitmap==null){
            throw new PSException("Unable to decode Bitmap from file: " + filePath);
        }

        Bitmap outputBitmap = fixImageRotate(filePath, mBitmap);

        // Rotation returns a new bitmap, and only in that case must the source be recycled.
        if(outputBitmap!=mBitmap) {
            safeRecycledBitmap(mBitmap);
        }

        return outputBitmap;
    }

    /**
     * Rotate image according to its EXIF orientation
     * 
     * @param filePath
     * @param bmp
     * @return bmp
     */
    private static Bitmap fixImageRotate(String filePath, Bitmap bmp) throws PSException {

        File tmpFile = new File(filePath);
        if(!tmpFile.exists()){
            return bmp;
        }

        try {
            ExifInterface exifReader = new ExifInterface(filePath);

            int orientation = exifReader.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            // Only the three pure rotations are handled; mirrored or undefined orientations leave
            // the bitmap as it is.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                bmp = rotateImage(bmp, 90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                bmp = rotateImage(bmp, 180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                bmp = rotateImage(bmp, 270);
            }
        }catch (Exception e){
            // Any failure while reading EXIF, including IO errors, surfaces as PSException.
            throw new PSException(e);
        }

        return bmp;

    }

    /**
     * Rotate image at given degree
     * 
     * @param bmp
     * @param degree
     * @return rotatedBmp
     */
    private static Bitmap rotateImage(Bitmap bmp, float degree) {
        if (bmp == null) {
            return null;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(degree);

        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
                bmp.getHeight(), matrix, true);
    }

    /**
     * Resize image at given width and height
     * 
     * @param bitmap
     * @param maxWidth
     * @param maxHeight
     * @return bitmap
     */
    public static Bitmap resizeImage(Bitmap bitmap, int maxWidth, int maxHeight) {
        // The scale is the smaller of the two ratios, so the image fits inside the box with its
        // aspect ratio kept; it enlarges as well as shrinks. 2000×1000 into 500×500 scales by 0.25
        // to 500×250.
        float rScale = Math.min(maxWidth / (float) bitmap.getWidth(),
                maxHeight / (float) bitmap.getHeight());

        int newWidth = (int) (rScale * bitmap.getWidth());
        int newHeight = (int) (rScale * bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * Scale image to thumbnail
     *
     * @param bitmap
     * @param thumbnailSize
     * @return bitmap
     */
    public static Bitmap thumbnailImage(Bitmap bitmap, int thumbnailSize) {
        // extractThumbnail scales and center-crops to a square thumbnailSize wide on each side.
        return ThumbnailUtils.extractThumbnail(bitmap, thumbnailSize, thumbnailSize);
    }

    public static void safeRecycledBitmap(final Bitmap bmp){

        // Null or already recycled bitmaps are ignored, and a garbage collection is requested
        // after each recycle.
        if(bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
            System.gc();
        }

    }

}
