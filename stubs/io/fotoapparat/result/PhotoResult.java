// Stand-in for Fotoapparat (camera library, not served): a taken picture. Saving writes a JPEG of the
// chosen size: the named image file scaled to it, else a generated frame (a light page shape on a
// dark background), its centre enlarged by the zoom ratio.
package io.fotoapparat.result;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import io.fotoapparat.parameter.Resolution;
import kotlin.Unit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class PhotoResult {
    private final Resolution resolution;
    private final String sourcePath;
    private final float zoom;

    /** resolution null means the picture could not be taken. */
    public PhotoResult(Resolution resolution, String sourcePath, float zoom) {
        this.resolution = resolution;
        this.sourcePath = sourcePath;
        this.zoom = zoom;
    }

    /**
     * Encodes a picture drawn or scaled here, unlike Fotoapparat, whose saveToFile writes the
     * camera's own JPEG bytes, turned by the photo's rotation.
     */
    public PendingResult<Unit> saveToFile(File file) {
        if (resolution == null) {
            return PendingResult.failed();
        }
        Bitmap bitmap = null;
        try {
            bitmap = zoomed(render(resolution.width, resolution.height));
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try (OutputStream out = new FileOutputStream(file)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    throw new IOException("JPEG encoding failed");
                }
            }
            return PendingResult.of(Unit.INSTANCE);
        } catch (IOException | RuntimeException e) {
            file.delete();
            return PendingResult.failed();
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /** The centre 1/zoom of the frame, scaled back to the frame's size. */
    private Bitmap zoomed(Bitmap frame) {
        // Zoom is done here by cropping and upscaling the saved image, whereas Fotoapparat sets
        // the zoom on the camera, so its photos come out already zoomed.
        if (zoom <= 1f) {
            return frame;
        }
        int w = frame.getWidth(), h = frame.getHeight();
        int cw = Math.max(1, Math.round(w / zoom)), ch = Math.max(1, Math.round(h / zoom));
        Bitmap centre = Bitmap.createBitmap(frame, (w - cw) / 2, (h - ch) / 2, cw, ch);
        Bitmap scaled = Bitmap.createScaledBitmap(centre, w, h, true);
        centre.recycle();
        frame.recycle();
        return scaled;
    }

    private Bitmap render(int width, int height) {
        if (sourcePath != null) {
            Bitmap source = BitmapFactory.decodeFile(sourcePath);
            if (source != null) {
                Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
                if (scaled != source) {
                    source.recycle();
                }
                return scaled;
            }
        }
        return generatedFrame(width, height);
    }

    /**
     * Drawn pixel by pixel (setPixels), so it also works where Canvas drawing is not rasterised:
     * a dark background, a light four-sided page and a few grey "text" lines on it.
     */
    private static Bitmap generatedFrame(int w, int h) {
        final int background = Color.rgb(0x2E, 0x2B, 0x28);
        final int paper = Color.rgb(0xF4, 0xF2, 0xEC);
        final int ink = Color.rgb(0x80, 0x80, 0x80);
        float[] xs = {w * 0.18f, w * 0.83f, w * 0.86f, w * 0.15f};
        float[] ys = {h * 0.10f, h * 0.12f, h * 0.90f, h * 0.88f};
        int lineThickness = Math.max(1, h / 300);

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        int band = 64;
        int[] pixels = new int[w * band];
        for (int y0 = 0; y0 < h; y0 += band) {
            int rows = Math.min(band, h - y0);
            for (int r = 0; r < rows; r++) {
                int y = y0 + r;
                int offset = r * w;
                Arrays.fill(pixels, offset, offset + w, background);
                // Where the row crosses the (convex) page outline.
                float cy = y + 0.5f;
                float left = Float.MAX_VALUE;
                float right = -Float.MAX_VALUE;
                for (int i = 0; i < 4; i++) {
                    float ax = xs[i], ay = ys[i], bx = xs[(i + 1) % 4], by = ys[(i + 1) % 4];
                    if ((cy >= Math.min(ay, by)) && (cy < Math.max(ay, by))) {
                        float x = ax + (cy - ay) * (bx - ax) / (by - ay);
                        left = Math.min(left, x);
                        right = Math.max(right, x);
                    }
                }
                if (left > right) {
                    continue;
                }
                int from = Math.max(0, Math.round(left));
                int to = Math.min(w, Math.round(right));
                if (from < to) {
                    Arrays.fill(pixels, offset + from, offset + to, paper);
                }
                for (int i = 0; i < 12; i++) {
                    int lineY = (int) (h * (0.20f + i * 0.05f));
                    if (y >= lineY && y < lineY + lineThickness) {
                        int lineFrom = (int) (w * 0.27f);
                        int lineTo = (int) ((i % 4 == 3) ? w * 0.55f : w * 0.74f);
                        Arrays.fill(pixels, offset + lineFrom, offset + lineTo, ink);
                    }
                }
            }
            bitmap.setPixels(pixels, 0, w, 0, y0, w, rows);
        }
        return bitmap;
    }
}
