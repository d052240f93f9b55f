/*
 * Writes a PSPage as a JSON object with short key names. It is registered in the Gson built by
 * PSFileSyncUtil, whose output EtagUtil hashes to get page etags.
 */
package com.elvotia.app.sync;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.elvotia.app.model.PSPage;

import java.lang.reflect.Type;

class PSPageJsonSerializer implements JsonSerializer<PSPage> {

    @Override
    public JsonElement serialize(PSPage src, Type typeOfSrc, JsonSerializationContext context) {
        // Keys differ from the field names, for example storagePath becomes path and
        // originalFileName becomes raw. Values pass through context.serialize, so dates such as
        // dateOCR and dateNote use the registered Date adapter. Changing any key or the order of
        // these lines changes the JSON text and so every page etag.
        JsonObject jobj = new JsonObject();
        jobj.add("id", context.serialize(src.pageID));
        jobj.add("path", context.serialize(src.storagePath));
        jobj.add("created", context.serialize(src.dateCreate));
        jobj.add("modified", context.serialize(src.dateModify));
        jobj.add("keyword", context.serialize(src.searchKeyword));
        jobj.add("pageIndex", context.serialize(src.pageIndex));
        jobj.add("docId", context.serialize(src.documentID));
        jobj.add("done", context.serialize(src.isProcessCompleted));
        jobj.add("raw", context.serialize(src.originalFileName));
        jobj.add("size", context.serialize(src.resultFileSize));
        jobj.add("width", context.serialize(src.resultImageWidth));
        jobj.add("height", context.serialize(src.resultImageHeight));
        jobj.add("note", context.serialize(src.note));
        jobj.add("ocr", context.serialize(src.ocr));
        jobj.add("dateOCR", context.serialize(src.dateOCR));
        jobj.add("dateNote", context.serialize(src.dateNote));
        jobj.add("name", context.serialize(src.title));
        jobj.add("jpgQ", context.serialize(src.jpgQuality));
        jobj.add("fileType", context.serialize(src.fileType));
        jobj.add("iOpt", context.serialize(src.iOpt));
        jobj.add("cOpt", context.serialize(src.cOpt));
        return jobj;
    }
}
