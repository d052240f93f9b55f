/*
 * String checks, and the default name for new documents built from PSSettings with a localized
 * fallback.
 */
package com.elvotia.app.util;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.R;

import java.util.Date;

public class StringUtil {

    public static String trimString(String str) {
        return str.trim();
    }

    public static boolean isEmpty(String str){
        // Whitespace-only text counts as empty, the same as null.
        if(str == null || str.trim().length() ==0){
            return true;
        }else{
            return false;
        }
    }

    public static String defaultNewDocumentName(){
        return defaultNewDocumentName(new Date());
    }

    public static String defaultNewDocumentName(Date dt){
        String defaultDocName = "";

        PSSettings psSettings = PSSettings.sharedInstance();

        defaultDocName = psSettings.defaultDocumentName;

        if(StringUtil.isEmpty(defaultDocName)){
            defaultDocName = PSGlobal.PSLocalizedString(R.string.DEFAULT_NEW_DOCUMENT_NAME);
        }

        String defaultDocNameFormat = "";
        // The date and time patterns are joined by a space. With base "Scan" and patterns
        // "yyyy-MM-dd" and "HH:mm", the name is "Scan " followed by the formatted date and time.
        // If both patterns are empty the joined pattern is one space, which isEmpty treats as
        // empty, so no suffix is added.
        defaultDocNameFormat = (psSettings.defaultDocumentNameDate+ " " + psSettings.defaultDocumentNameTime);

        if(!StringUtil.isEmpty(defaultDocNameFormat)){
            String dateStr = FormatUtil.formatDateTime(dt, defaultDocNameFormat);
            defaultDocName = defaultDocName + " " + dateStr;
        }

        return defaultDocName;
    }
}
