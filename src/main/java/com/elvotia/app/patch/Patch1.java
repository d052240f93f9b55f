/*
 * Cleans up the page table and the original-image folder. First, each page whose original file is
 * not in the folder and whose processing is not complete is deleted. Then every file in the folder
 * whose name no page refers to is deleted. Any non-PSException failure is wrapped in a
 * PSException.
 */
package com.elvotia.app.patch;

import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Patch1 extends APatch{
    @Override
    public void main() throws PSException {
        try {
            DBService dbService = PSStorage.defaultStorage().dbService();
            File originalImageFolderFile = FileUtil.pathForOriginalImageFolder();
            List<String> originalLists = Arrays.asList(originalImageFolderFile.list());

            List<PSPage> psPages = dbService.selectAllPages();
            List<String> validList = new ArrayList<>();
            if (psPages.size() > 0) {
                for (int i = 0; i < psPages.size(); i++) {
                    PSPage page = psPages.get(i);
                    // Only incomplete pages are removed. A completed page whose original is gone
                    // is kept here.
                    if (!originalLists.contains(page.originalFileName) && !page.isProcessCompleted) {
                        PSPersistenceService.sharedInstance().deletePage(page);
                    }
                    // The name is recorded even for a page just deleted. That page's file is
                    // already absent from the folder, so the sweep below is unaffected.
                    if (!validList.contains(page.originalFileName)){
                        validList.add(page.originalFileName);
                    }
                }
            }

            File[] files = originalImageFolderFile.listFiles();
            for (File f : files) {
                if (!validList.contains(f.getName())) {
                    f.delete();
                }
            }

        }catch (Exception e){
            // A PSException is rethrown as is so it is not wrapped twice.
            if (e instanceof PSException){
                throw e;
            }
            throw new PSException(e);
        }
    }
}
