/*
 * Carries a page's id, model etag and image etag; equality and hashing use only the id, so records
 * for one page match in sets.
 */
package com.elvotia.app.sync.metadata;

public class PSPageMetaData {
    public int pageId;
    public String etagModel;
    public String etagImage;

    @Override
    public boolean equals(Object obj) {
        if(this == obj) return true;
        if (obj instanceof PSPageMetaData) {
            return this.pageId == ((PSPageMetaData)obj).pageId;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return pageId;
    }
}
