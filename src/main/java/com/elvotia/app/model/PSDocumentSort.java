/*
 * Maps each document sort option to a display entry that pairs the option with a localized title.
 * Instances come only from documentSortFromID, because the constructor is private.
 */
package com.elvotia.app.model;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.R;

public class PSDocumentSort {
    public PSGlobal.PSDocumentSortBy documentSortByID;
    public String title;

    private PSDocumentSort(PSGlobal.PSDocumentSortBy documentSortByID, String title) {
        this.documentSortByID = documentSortByID;
        this.title = title;
    }
    /**
     * The title joins a field label and a direction label with one space, e.g.
     * kPSDocumentSortByDateCreateDESC yields the date-created label, a space, then the DES label.
     * id must be non-null, since switching on a null enum throws NullPointerException; an option
     * with no case here leaves info null, so null is returned.
     */
    public static PSDocumentSort documentSortFromID(PSGlobal.PSDocumentSortBy id) {
        PSDocumentSort info = null;
        switch (id) {
            case kPSDocumentSortByNameASC:
                info = new PSDocumentSort(id, String.format("%s %s", PSGlobal.PSLocalizedString(R.string.DOCUMENT_SORT_BY_DOCUMENT_NAME), PSGlobal.PSLocalizedString(R.string.ASC)));
                break;
            case kPSDocumentSortByNameDESC:
                info = new PSDocumentSort(id, String.format("%s %s", PSGlobal.PSLocalizedString(R.string.DOCUMENT_SORT_BY_DOCUMENT_NAME), PSGlobal.PSLocalizedString(R.string.DES)));
                break;

            case kPSDocumentSortByDateCreateASC:
                info = new PSDocumentSort(id, String.format("%s %s", PSGlobal.PSLocalizedString(R.string.DOCUMENT_SORT_BY_DATE_CREATE), PSGlobal.PSLocalizedString(R.string.ASC)));
                break;
            case kPSDocumentSortByDateCreateDESC:
                info = new PSDocumentSort(id, String.format("%s %s", PSGlobal.PSLocalizedString(R.string.DOCUMENT_SORT_BY_DATE_CREATE), PSGlobal.PSLocalizedString(R.string.DES)));
                break;

            case kPSDocumentSortByDateUpdateASC:
                info = new PSDocumentSort(id, String.format("%s %s", PSGlobal.PSLocalizedString(R.string.DOCUMENT_SORT_BY_DATE_UPDATE), PSGlobal.PSLocalizedString(R.string.ASC)));
                break;
            case kPSDocumentSortByDateUpdateDESC:
                info = new PSDocumentSort(id, String.format("%s %s", PSGlobal.PSLocalizedString(R.string.DOCUMENT_SORT_BY_DATE_UPDATE), PSGlobal.PSLocalizedString(R.string.DES)));
                break;
        }

        return info;
    }
}
