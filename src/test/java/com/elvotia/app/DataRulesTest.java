/*
 * Robolectric tests that check stored data keeps its shape. Settings written by PSSettings.save
 * must land in the "settings_prefs" preferences under the PSSettings key constants and come back
 * through load. Every document and page column written through DBService must come back from its
 * select readers, and the joined first-page query must report the right counts. Random ids must
 * stay in a fixed band. Each test starts right after TestLibrary.freshStorage, so no test depends
 * on rows written by another.
 */
package com.elvotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.bean.PSDocumentInfoBean;
import com.elvotia.app.util.SystemUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    /**
     * JUnit runs this before every test method, so each test builds only the library it asserts
     * on.
     */
    @Before
    public void fresh() throws Exception {
        TestLibrary.freshStorage();
    }

    @Test
    public void settingsRoundTripThroughSettingsPrefsWithTheSettingsScreenTypes() {
        // The shared instance is the object that load writes into, so the unsaved field changes
        // made further down are overwritten by the stored values.
        PSSettings settings = PSSettings.sharedInstance();
        settings.ocrLanguage = "deu";
        settings.useInAppCamera = false;
        settings.emailTo = "me@example.org";
        settings.documentSortBy = PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameDESC;
        settings.save();

        // The preferences file is opened directly by name, to prove that save wrote to disk and
        // did not only change the in-memory fields.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings_prefs", Context.MODE_PRIVATE);
        assertEquals("deu", prefs.getString(PSSettings.KEY_PS_SETTINGS_OCR_LANGUAGE, null));
        // The default of true makes the check meaningful: a false result can only come from a
        // stored value.
        assertFalse(prefs.getBoolean(PSSettings.KEY_PS_SETTINGS_USE_IN_APP_CAMERA, true));
        assertEquals("me@example.org", prefs.getString(PSSettings.KEY_PS_SETTINGS_EMAIL_TO, null));

        // None of these changes is saved, so load must replace them with the stored "deu", false
        // and NameDESC. The subject, written straight into preferences, must also be picked up.
        settings.ocrLanguage = "fra";
        settings.useInAppCamera = true;
        settings.documentSortBy = PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameASC;
        prefs.edit().putString(PSSettings.KEY_PS_SETTINGS_EMAIL_SUBJECT, "Scan").commit();
        settings.load();
        assertEquals("deu", settings.ocrLanguage);
        assertFalse(settings.useInAppCamera);
        assertEquals("Scan", settings.emailSubject);
        assertEquals(PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameDESC, settings.documentSortBy);
    }

    @Test
    public void schemaColumnsMatchTheCursorReaders() throws Exception {
        DBService db = PSStorage.defaultStorage().dbService();
        PSDocument folder = PSPersistenceService.sharedInstance().persistNewFolder("Box", null);
        // The later assertions expect this document to be titled Deed, to sit in the Box folder
        // and to hold two pages.
        PSDocument document = TestLibrary.document("Deed", folder, 2);
        document.pageMarginRight = 17;
        document.documentScrollY = 333;
        db.updatePSDocument(document);
        // Index 1 is the second page of the list, which the test expects to read back with
        // pageIndex 2 because page indexes start at 1.
        PSPage page = db.selectAllPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusNormal).get(1);
        page.ocr = "ocr text";
        page.note = "note text";
        page.title = "title text";
        db.updatePSPage(page, true);

        PSDocument read = db.selectPSDocument(document.documentID);
        assertEquals("Deed", read.documentTitle);
        assertEquals(folder.documentID, read.directoryId);
        assertEquals(17, read.pageMarginRight);
        assertEquals(333, read.documentScrollY);
        assertEquals(PSGlobal.PSItemStatus.kStatusNormal, read.status);
        // The folder row comes from persistNewFolder and not from updatePSDocument, so its
        // isDirectory flag checks the same reader on a second write path.
        assertTrue(db.selectPSDocument(folder.documentID).isDirectory);

        PSPage readPage = db.selectPageByID(page.pageID);
        assertEquals("ocr text", readPage.ocr);
        assertEquals("note text", readPage.note);
        assertEquals("title text", readPage.title);
        assertEquals(2, readPage.pageIndex);
        assertEquals(document.documentID, readPage.documentID);

        // The joined aggregates follow the table columns: a shifted column would garble them.
        List<PSDocumentInfoBean> beans = db.selectAllDocumentWithFirstPageOrderBy(PSGlobal.PSItemStatus.kStatusNormal, PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameASC, "");
        // A bean holding only the read document is the search key, so this lookup relies on the
        // bean's equals matching on its document.
        PSDocumentInfoBean deed = beans.get(beans.indexOf(beanOf(read)));
        assertEquals(2, deed.pageCount);
        // Of the two pages, the one reported as first must be the one indexed 1.
        assertEquals(1, deed.firstPage.pageIndex);

        // The default PDF paper size id kept in settings must point at a stored paper size row.
        assertNotNull(db.selectPSPaperSizeByID(PSSettings.sharedInstance().defaultPDFpaperSizeID));
    }

    private static PSDocumentInfoBean beanOf(PSDocument document) {
        PSDocumentInfoBean bean = new PSDocumentInfoBean();
        bean.document = document;
        return bean;
    }

    @Test
    public void randomIdsStayInTheRangeSyncAndUpgradeRelyOn() {
        // The test draws 100,000 ids and fails with the offending id as its message if any falls
        // outside [1,000,000,000, 2,000,000,000).
        for (int i = 0; i < 100_000; i++) {
            int id = SystemUtil.getRandomIntId();
            assertTrue(String.valueOf(id), id >= 1_000_000_000 && id < 2_000_000_000);
        }
    }
}
