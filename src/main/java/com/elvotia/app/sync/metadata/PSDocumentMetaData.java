/*
 * Carries a document's id and model etag; equality and hashing use only the id, so records for one
 * document match in sets and maps.
 */
package com.elvotia.app.sync.metadata;

public class PSDocumentMetaData {
    public int documentId;
    public String etagModel;

    @Override
    public boolean equals(Object obj) {
        if(this == obj) return true;
        if (obj instanceof PSDocumentMetaData) {
            return this.documentId == ((PSDocumentMetaData)obj).documentId;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return documentId;
    }
}
