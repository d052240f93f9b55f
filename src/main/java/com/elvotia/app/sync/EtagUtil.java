/*
 * Computes MD5 fingerprints, as lowercase hex, of strings, files, documents and pages so sync code
 * can tell whether content changed. Documents and pages are first turned into JSON by the Gson
 * from PSFileSyncUtil. Their fingerprint therefore covers only the fields its serializers write.
 */
package com.elvotia.app.sync;

import com.google.common.io.ByteStreams;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

public class EtagUtil {
    public static String getEtagString(String jsonString) {
        // DigestUtils hashes the UTF-8 bytes of the string, and the hex result is always 32
        // characters.
        return new String(Hex.encodeHex(DigestUtils.md5(jsonString)));
    }

    public static String getEtagFile(File file) throws IOException {
        // A missing file gives null, which isEtagEquals treats like an empty etag.
        if(!file.exists())
            return null;

        FileInputStream inputStream = null;

        try {
            inputStream = new FileInputStream(file);
            return new String(Hex.encodeHex(DigestUtils.md5(ByteStreams.toByteArray(inputStream))));
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    public static String getEtagDocument(PSDocument document) throws IOException {
        if(document == null)
            return null;

        String jsonString = PSFileSyncUtil.getGsonSerialization().toJson(document);
        return getEtagString(jsonString);
    }

    public static String getEtagPage(PSPage page) throws IOException {
        if(page == null)
            return null;

        String jsonString = PSFileSyncUtil.getGsonSerialization().toJson(page);
        return getEtagString(jsonString);
    }

    /**
     * Null and empty count as the same value. Two absent etags match, one absent and one present
     * do not, and otherwise the strings are compared exactly.
     */
    public static boolean isEtagEquals(String etagA, String etagB) {
        if(StringUtil.isEmpty(etagA) && StringUtil.isEmpty(etagB))
            return true;

        if(StringUtil.isEmpty(etagA) || StringUtil.isEmpty(etagB))
            return false;

        return etagA.equals(etagB);
    }
}
