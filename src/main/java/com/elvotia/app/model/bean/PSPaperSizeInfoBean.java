/*
 * Pairs a PSPaperSize with its PSPaperSizeGroup so a list row carries both at once.
 */
package com.elvotia.app.model.bean;

import com.elvotia.app.model.PSPaperSize;
import com.elvotia.app.model.PSPaperSizeGroup;

/**
 * A paper size with its group, as the paper-size lists of DBService return them. The group's fields
 * are 0 / null when the size has no group (left join).
 */
public class PSPaperSizeInfoBean {
    public PSPaperSize paperSize;
    public PSPaperSizeGroup paperSizeGroup;

    public PSPaperSizeInfoBean() {
    }
}
