/*
 * Makes each page's completion flag agree with its image files on disk, deleting pages that cannot
 * be recovered. A file counts as usable only when it exists and is not empty. A completed page
 * with a usable result is left alone. A completed page missing its result is reset to incomplete
 * if its original is usable, or deleted otherwise. An incomplete page is deleted when its original
 * is unusable.
 */
package com.elvotia.app.patch;

import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.PSException;

import java.io.File;
import java.util.List;

public class Patch2 extends APatch {
    @Override
    public void main() throws PSException {

        try {
            List<PSPage> psPages = PSStorage.defaultStorage().dbService().selectAllPages();
            if (psPages.size() > 0) {
                for (int i = 0; i < psPages.size(); i++) {
                    PSPage page = psPages.get(i);
                    File ori = page.absoluteOriginalImagePath();
                    File res = page.absoluteResultImagePath();
                    // A zero-byte file is treated the same as a missing one. For example, a result
                    // of length 0 makes isResOK false.
                    boolean isOriOK = ori.exists() && ori.length() > 0;
                    boolean isResOK = res.exists() && res.length() > 0;
                    if (page.isProcessCompleted) {
                        if (!isResOK) {
                            if (isOriOK) {
                                // Clearing the flag and saving it lets the page be processed again
                                // from its intact original.
                                page.isProcessCompleted = false;
                                PSStorage.defaultStorage().dbService().updatePSPage(page, false);
                            } else{
                                PSPersistenceService.sharedInstance().deletePage(page);
                            }

                        }
                    } else {
                        if (!isOriOK) {
                            //can't recover
                            PSPersistenceService.sharedInstance().deletePage(page);
                        }
                    }

                }
            }
        }catch (Exception e){
            if (e instanceof PSException){
                throw e;
            }
            throw new PSException(e);
        }
    }
}
