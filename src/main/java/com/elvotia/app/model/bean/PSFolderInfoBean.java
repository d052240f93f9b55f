/*
 * Builds a folder view from a flat list of document beans, where each bean points to its parent
 * through directoryId. The constructor resolves the folder's ID and can then walk the parent chain
 * into a slash-joined title path, sum sizes and counts over the whole subtree, and strip the list
 * down to the folder's direct children. The list is held by reference, so the caller's own list is
 * read and then changed in place.
 */
package com.elvotia.app.model.bean;

import com.elvotia.app.model.PSDocument;
import com.elvotia.app.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PSFolderInfoBean {

    public String folderPath;
    public int folderElementSize;
    public int folderElementCount;
    public List<PSDocumentInfoBean> documentInfoBeanList;

    private PSFolderInfoBean(PSDocument currentFolder, List<PSDocumentInfoBean> documentInfoBeanList, boolean getPath, boolean removeOtherSubFolders, boolean getFolderInfo) {
        this.documentInfoBeanList = documentInfoBeanList;
        int mainDirectoryID = FileUtil.getDirectoryId(currentFolder);
        if (getPath) {
            folderPath = getFolderPath(mainDirectoryID);
        }
        if (getFolderInfo) {
            getDirectoryInfo(mainDirectoryID);
        }
        // Filtering runs last because the path and the subtree totals need the ancestor and nested
        // entries that this step removes.
        if (removeOtherSubFolders) {
            filterDir(mainDirectoryID);
        }
    }

    public static PSFolderInfoBean parse(PSDocument currentFolder, List<PSDocumentInfoBean> documentInfoBeanList, boolean getPath, boolean removeOtherSubFolders, boolean getFolderInfo) {
        return new PSFolderInfoBean(currentFolder, documentInfoBeanList, getPath, removeOtherSubFolders, getFolderInfo);
    }

    /**
     * Each ancestor found is inserted at the front, so the result runs from the outermost folder
     * down. The walk stops at parent 0 or when no bean has the ID. Example: folder 5 inside folder
     * 2 inside root 0 gives [doc 2, doc 5].
     */
    private void getPath(List<PSDocument> parentFolder, int parentID) {
        if (parentID != 0) {
            for (int i = 0; i < documentInfoBeanList.size(); i++) {
                PSDocumentInfoBean documentInfoBean = documentInfoBeanList.get(i);
                if (documentInfoBean.document.documentID == parentID) {
                    parentFolder.add(0, documentInfoBean.document);
                    getPath(parentFolder, documentInfoBean.document.directoryId);
                    break;
                }
            }
        }
    }

    private String getFolderPath(int directoryID) {
        List<PSDocument> parentFolder = new ArrayList<>();
        getPath(parentFolder, directoryID);
        List<String> parentPathList = new ArrayList<>();
        for (PSDocument parentDocument : parentFolder) {
            parentPathList.add(parentDocument.documentTitle);
        }
        return StringUtils.join(parentPathList, "/");
    }

    /**
     * Adds each direct child's size to this bean's totals. A subfolder is first totalled
     * recursively, and then its sums are added. Only files raise the count, so a folder holding
     * two files and an empty subfolder gives a count of 2.
     */
    private void getDirectoryInfo(int directoryID) {
        for (int i = 0; i < documentInfoBeanList.size(); i++) {
            PSDocumentInfoBean documentInfoBean = documentInfoBeanList.get(i);
            if (documentInfoBean.document.directoryId == directoryID) {
                if (documentInfoBean.document.isDirectory) {
                    getDirectoryInfo(documentInfoBean);
                    folderElementSize += documentInfoBean.folderElementSize;
                    folderElementCount += documentInfoBean.folderElementCount;
                } else {
                    folderElementSize += documentInfoBean.documentSize;
                    folderElementCount++;
                }
            }
        }
    }

    /**
     * Totals are accumulated into the subfolder bean's own fields with +=, so those fields must
     * start at zero and each bean must be totalled only once. Every level rescans the whole list.
     */
    private void getDirectoryInfo(PSDocumentInfoBean parentDocumentInfoBean) {
        for (int i = 0; i < documentInfoBeanList.size(); i++) {
            PSDocumentInfoBean documentInfoBean = documentInfoBeanList.get(i);
            if (documentInfoBean.document.directoryId == parentDocumentInfoBean.document.documentID) {
                if (documentInfoBean.document.isDirectory) {
                    getDirectoryInfo(documentInfoBean);
                    parentDocumentInfoBean.folderElementSize += documentInfoBean.folderElementSize;
                    parentDocumentInfoBean.folderElementCount += documentInfoBean.folderElementCount;
                } else {
                    parentDocumentInfoBean.folderElementSize += documentInfoBean.documentSize;
                    parentDocumentInfoBean.folderElementCount++;
                }
            }
        }
    }

    /**
     * The loop walks backwards so that each removal only shifts entries already visited. Beans
     * whose parent is not directoryID are dropped, which leaves only the direct children.
     */
    private void filterDir(int directoryID) {
        for (int i = documentInfoBeanList.size() - 1; i >= 0; i--) {
            PSDocumentInfoBean documentInfoBean = documentInfoBeanList.get(i);
            if (documentInfoBean.document.directoryId != directoryID) {
                documentInfoBeanList.remove(documentInfoBean);
            }
        }
    }
}
