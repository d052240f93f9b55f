/*
 * Writes a PSDocument as a JSON object with short, fixed key names. It is registered in the Gson
 * built by PSFileSyncUtil, whose output EtagUtil hashes to get document etags.
 */
package com.elvotia.app.sync;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.elvotia.app.model.PSDocument;

import java.lang.reflect.Type;

class PSDocumentJsonSerializer implements JsonSerializer<PSDocument> {

    @Override
    public JsonElement serialize(PSDocument src, Type typeOfSrc, JsonSerializationContext context) {
        // Values go through context.serialize, so Date fields use the Date adapter registered in
        // PSFileSyncUtil. Renaming a key or reordering these lines changes the JSON text, and with
        // it every document etag computed from it.
        JsonObject jobj = new JsonObject();
        jobj.add("id", context.serialize(src.documentID));
        jobj.add("title", context.serialize(src.documentTitle));
        jobj.add("created", context.serialize(src.dateCreate));
        jobj.add("modified", context.serialize(src.dateModify));
        jobj.add("keyword", context.serialize(src.searchKeyword));
        jobj.add("paperId", context.serialize(src.paperSizeID));
        jobj.add("group", context.serialize(src.documentGroupID));
        jobj.add("scaleType", context.serialize(src.pageContentMode));
        jobj.add("orientation", context.serialize(src.pageOrientation));
        jobj.add("marginTop", context.serialize(src.pageMarginTop));
        jobj.add("marginLeft", context.serialize(src.pageMarginLeft));
        jobj.add("marginBottom", context.serialize(src.pageMarginBottom));
        jobj.add("marginRight", context.serialize(src.pageMarginRight));
        jobj.add("folderId", context.serialize(src.directoryId));
        jobj.add("iOpt", context.serialize(src.iOpt));
        jobj.add("cOpt", context.serialize(src.cOpt));
        return jobj;
    }
}
