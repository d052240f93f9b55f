// Stand-in for Google Play services Vision's com.google.android.gms.vision.text.TextRecognizer
// (needs Play services on a device). Hands the work on to Tesseract through Tess4J's JNA binding
// (net.sourceforge.tess4j.TessAPI) and the system's libtesseract: text lines come back grouped in
// blocks, each line with its bounding box, as the Vision API delivers them.
// Only what the app calls (Builder(ctx).build(), isOperational(), detect(Frame), release()).
//  - language: the app's OCR language setting (KEY_PS_SETTINGS_OCR_LANGUAGE in the context's
//    "settings_prefs", Tesseract codes as in R.array.latinlangcode), else "eng";
//  - tessdata folder: system property "tesseract.datapath", else $TESSDATA_PREFIX, else the first
//    of the usual Debian folders holding the language's data.
// Without libtesseract or the language's data the recognizer is not operational.
package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

public class TextRecognizer {

    private static final int RIL_BLOCK = ITessAPI.TessPageIteratorLevel.RIL_BLOCK;
    private static final int RIL_TEXTLINE = ITessAPI.TessPageIteratorLevel.RIL_TEXTLINE;

    private static final String[] TESSDATA_DIRS = {
            "/usr/share/tesseract-ocr/5/tessdata",
            "/usr/share/tesseract-ocr/4.00/tessdata",
            "/usr/share/tessdata",
            "/usr/local/share/tessdata",
            "/usr/share/tesseract-ocr/tessdata",
    };

    static {
        setUpNativeSearchPath();
    }

    private ITessAPI.TessBaseAPI handle;
    private boolean operational;

    private TextRecognizer(String language, String dataPath) {
        try {
            TessAPI api = TessAPI.INSTANCE;
            handle = api.TessBaseAPICreate();
            // Without a tessdata folder, init is skipped and the recognizer stays non-operational
            // for its whole life, unlike Vision, where isOperational turns true once Play services
            // have fetched the recognizer's files.
            int rc = dataPath == null ? -1 : api.TessBaseAPIInit3(handle, dataPath, language);
            operational = rc == 0;
            if (operational) {
                api.TessBaseAPISetPageSegMode(handle, ITessAPI.TessPageSegMode.PSM_AUTO);
            } else {
                System.err.println("TextRecognizer: Tesseract init failed for language '" + language
                        + "' in tessdata folder " + dataPath);
            }
        } catch (Throwable t) {
            // libtesseract missing or not loadable
            System.err.println("TextRecognizer: Tesseract not available: " + t);
            operational = false;
        }
    }

    static String currentDataPath(String language) {
        String path = System.getProperty("tesseract.datapath");
        if (path == null || path.isEmpty()) {
            String prefix = System.getenv("TESSDATA_PREFIX");
            if (prefix != null && !prefix.isEmpty()) {
                File f = new File(prefix);
                path = new File(f, "tessdata").isDirectory() ? new File(f, "tessdata").getPath() : f.getPath();
            }
        }
        if (path != null && !path.isEmpty()) {
            return path;
        }
        String first = language.split("\\+")[0];
        for (String dir : TESSDATA_DIRS) {
            if (new File(dir, first + ".traineddata").isFile()) {
                return dir;
            }
        }
        return null;
    }

    /**
     * Tess4J bundles Windows natives only; the system libtesseract is found through JNA's
     * library path, which is pointed at the multiarch lib folder for this CPU if not set.
     */
    private static void setUpNativeSearchPath() {
        String arch = System.getProperty("os.arch", "");
        String dir;
        if (arch.equals("amd64") || arch.equals("x86_64")) {
            dir = "/usr/lib/x86_64-linux-gnu";
        } else if (arch.equals("aarch64") || arch.equals("arm64")) {
            dir = "/usr/lib/aarch64-linux-gnu";
        } else {
            dir = "/usr/lib/" + arch + "-linux-gnu";
        }
        if (!new File(dir).isDirectory()) {
            dir = "/usr/lib";
        }
        String current = System.getProperty("jna.library.path");
        if (current == null || current.isEmpty()) {
            System.setProperty("jna.library.path", dir);
        } else if (!(File.pathSeparator + current + File.pathSeparator).contains(File.pathSeparator + dir + File.pathSeparator)) {
            System.setProperty("jna.library.path", current + File.pathSeparator + dir);
        }
    }

    /** True when Tesseract loaded and has data for the language. */
    public synchronized boolean isOperational() {
        return operational && handle != null;
    }

    /**
     * Recognises the text in the frame's bitmap. Keys are 0..n-1 in Tesseract's block order; each
     * block's lines are top to bottom. Empty when nothing was found or the recognizer is not
     * operational.
     */
    public synchronized SparseArray<TextBlock> detect(Frame frame) {
        if (frame == null) {
            throw new IllegalArgumentException("No frame supplied.");
        }
        SparseArray<TextBlock> result = new SparseArray<>();
        if (!isOperational()) {
            return result;
        }
        Bitmap bitmap = frame.getBitmap();
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return result;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        // 8-bit grey, alpha composited over white.
        ByteBuffer buf = ByteBuffer.allocateDirect(w * h);
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                int c = row[x];
                int a = (c >>> 24) & 0xff;
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                int grey = (r * 299 + g * 587 + b * 114) / 1000;
                if (a != 0xff) {
                    grey = (grey * a + 255 * (255 - a)) / 255;
                }
                buf.put((byte) grey);
            }
        }
        buf.flip();

        TessAPI api = TessAPI.INSTANCE;
        api.TessBaseAPISetImage(handle, buf, w, h, 1, w);
        if (api.TessBaseAPIRecognize(handle, null) != 0) {
            api.TessBaseAPIClear(handle);
            return result;
        }
        ITessAPI.TessResultIterator ri = api.TessBaseAPIGetIterator(handle);
        if (ri == null) {
            api.TessBaseAPIClear(handle);
            return result;
        }
        try {
            ITessAPI.TessPageIterator pi = api.TessResultIteratorGetPageIterator(ri);
            IntBuffer left = IntBuffer.allocate(1);
            IntBuffer top = IntBuffer.allocate(1);
            IntBuffer right = IntBuffer.allocate(1);
            IntBuffer bottom = IntBuffer.allocate(1);
            List<Line> current = null;
            int key = 0;
            do {
                if (current == null || api.TessPageIteratorIsAtBeginningOf(pi, RIL_BLOCK) != 0) {
                    if (current != null && !current.isEmpty()) {
                        result.put(key++, new TextBlock(current));
                    }
                    current = new ArrayList<>();
                }
                Pointer p = api.TessResultIteratorGetUTF8Text(ri, RIL_TEXTLINE);
                String text = null;
                if (p != null) {
                    text = p.getString(0, "UTF-8");
                    api.TessDeleteText(p);
                }
                if (text == null) {
                    continue;
                }
                text = text.replace("\r", "").replace("\n", " ").trim();
                if (text.isEmpty()) {
                    continue;
                }
                if (api.TessPageIteratorBoundingBox(pi, RIL_TEXTLINE, left, top, right, bottom) == 0) {
                    continue;
                }
                current.add(new Line(text, new Rect(left.get(0), top.get(0), right.get(0), bottom.get(0))));
            } while (api.TessResultIteratorNext(ri, RIL_TEXTLINE) != 0);
            if (current != null && !current.isEmpty()) {
                result.put(key, new TextBlock(current));
            }
        } finally {
            api.TessResultIteratorDelete(ri);
            api.TessBaseAPIClear(handle);
        }
        return result;
    }

    /** Frees Tesseract. The recognizer is not operational afterwards. */
    public synchronized void release() {
        if (handle != null) {
            try {
                TessAPI api = TessAPI.INSTANCE;
                api.TessBaseAPIEnd(handle);
                api.TessBaseAPIDelete(handle);
            } catch (Throwable ignored) {
                // not loaded
            }
            handle = null;
        }
        operational = false;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public TextRecognizer build() {
            // Reads the OCR language from the app's settings, an option the Vision recognizer does
            // not have; a blank value falls back to eng.
            String lang = context.getSharedPreferences("settings_prefs", Context.MODE_PRIVATE)
                    .getString("KEY_PS_SETTINGS_OCR_LANGUAGE", "");
            if (lang.trim().isEmpty()) {
                lang = "eng";
            }
            return new TextRecognizer(lang, currentDataPath(lang));
        }
    }
}
