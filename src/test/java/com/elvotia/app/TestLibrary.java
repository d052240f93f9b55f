package com.elvotia.app;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.core.content.FileProvider;

import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

/** Builds a library through the app's own persistence calls, as the camera and gallery do. */
public final class TestLibrary {

    private TestLibrary() {
    }

    /** Robolectric gives every test new folders, while the storage singleton would keep the last test's database and FileProvider its folders. */
    public static void freshStorage() throws Exception {
        Field field = PSStorage.class.getDeclaredField("defaultStorage");
        field.setAccessible(true);
        field.set(null, null);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    public static PSDocument document(String title, PSDocument folder, int pageCount) throws Exception {
        PSDocument document = PSPersistenceService.sharedInstance().persistNewDocument(title, folder);
        for (int i = 0; i < pageCount; i++) {
            addPage(document, Color.rgb(240, 240 - 40 * i, 220));
        }
        return document;
    }

    /** A captured page: the original image is written, then the page is confirmed (thumbnail and row). */
    public static PSPage addPage(PSDocument document, int colour) throws Exception {
        PSPage page = PSPersistenceService.sharedInstance().prepareToPersistPage(document);
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(page.absoluteOriginalImagePath())) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PSPersistenceService.sharedInstance().confirmedToPersistPage(page);
        return page;
    }
}
