/*
 * Accepts a document or page for sync only if its id is in the ten-digit range starting with 1 and
 * it has a modification date.
 */
package com.elvotia.app.sync;

import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;

public class PSSyncValidator {
    public static boolean validatePSDocument(PSDocument document) {
        if(document == null)
            return false;

        // Synced ids are ten-digit numbers starting with 1
        if(!(document.documentID >= 1000000000 && document.documentID < 2000000000))
            return false;

        if(document.dateModify == null)
            return false;

        return true;
    }

    public static boolean validatePSPage(PSPage page) {
        if(page == null)
            return false;

        // Same rule as for documents: the id must lie between 1000000000 and 1999999999, and
        // dateModify must be set; otherwise the page is rejected.
        if(!(page.pageID >= 1000000000 && page.pageID < 2000000000))
            return false;

        if(page.dateModify == null)
            return false;

        return true;
    }
}
