/*
 * Holds one document together with its size, its page counts and, for folders, the totals of
 * everything beneath it; PSFolderInfoBean fills in the folder totals. Two beans are equal when
 * their documents share a documentID, so all counts are ignored and the hash matches that rule.
 */
package com.elvotia.app.model.bean;

import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;

public class PSDocumentInfoBean {
    public int documentSize;
    public int pageCount;
    public int unfinishedCount;
    public int searchPageCount;
    public int folderElementSize;
    public int folderElementCount;
    public PSDocument document;
    public PSPage firstPage;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof PSDocumentInfoBean) {
            PSDocumentInfoBean otherBean = (PSDocumentInfoBean) obj;
            if (document.documentID != otherBean.document.documentID) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return document.documentID;
    }
}
