/*
 * Groups the pages of one trashed document and caches their total file size. Two entries are equal
 * when they share a documentID and the first page's trash date, with two null dates counting as
 * equal. Hashing on documentID alone keeps equal entries in one bucket.
 */
package com.elvotia.app.model.bean;

import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PSTrashDocumentInfoBean {
    public PSDocument document;
    public List<PSPage> pageList=new ArrayList<>();
    /**
     * -1 marks the size as not yet summed. getDocumentSize replaces it on the first call and never
     * again, so later pageList changes are not reflected.
     */
    public long documentSize = -1;

    /**
     * Expects at least one page, because get(0) throws on an empty list. The first page's values
     * stand for the whole document.
     */
    public PSPage getFirstPage() {
        return pageList.get(0);
    }

    public Date getDateTrash() {
        return pageList.get(0).dateTrash;
    }

    public long getDocumentSize() {
        if (documentSize == -1) {
            documentSize = 0;
            for (PSPage page : pageList) {
                documentSize = documentSize + page.resultFileSize;
            }
        }
        return documentSize;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof PSTrashDocumentInfoBean) {
            PSTrashDocumentInfoBean otherBean = (PSTrashDocumentInfoBean) obj;
            if (document.documentID != otherBean.document.documentID) {
                return false;
            }
            if (otherBean.getDateTrash() != null && getDateTrash() != null) {
                return getDateTrash().equals(otherBean.getDateTrash());
            } else {
                if (otherBean.getDateTrash() == null && getDateTrash() == null) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return document.documentID;
    }
}
