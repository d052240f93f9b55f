/*
 * Sorts document info beans by their document titles in natural order, splitting each title into
 * alternating text and digit runs. The two shared instances are the only ones, since the
 * constructor is private.
 */
package com.elvotia.app.util;

import com.elvotia.app.model.bean.PSDocumentInfoBean;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Orders beans by title, comparing digit runs as numbers so "Doc 2" comes before "Doc 10". Text
 * runs compare without case, as the query's COLLATE NOCASE does. DESC is the exact reverse of ASC.
 */
public class NumberAwareStringComparator implements Comparator<PSDocumentInfoBean> {

    public static final NumberAwareStringComparator ASC = new NumberAwareStringComparator(true);
    public static final NumberAwareStringComparator DESC = new NumberAwareStringComparator(false);

    /**
     * Each find yields one text run and then one digit run. Either run may be empty, and at the
     * end of a title the match is empty.
     */
    private static final Pattern PATTERN = Pattern.compile("(\\D*)(\\d*)");

    private boolean asc;

    private NumberAwareStringComparator(boolean asc) {
        this.asc = asc;
    }

    @Override
    public int compare(PSDocumentInfoBean object1, PSDocumentInfoBean object2) {
        return asc ? compareAscending(object1, object2) : compareAscending(object2, object1);
    }

    private int compareAscending(PSDocumentInfoBean object1, PSDocumentInfoBean object2) {
        Matcher matcher1 = PATTERN.matcher(object1.document.documentTitle);
        Matcher matcher2 = PATTERN.matcher(object2.document.documentTitle);

        int compare = 0;
        while (matcher1.find() && matcher2.find()) {
            compare = matcher1.group(1).compareToIgnoreCase(matcher2.group(1));
            if (compare != 0) {
                return compare;
            }

            // An empty digit run means the title has ended, so the title that runs out first sorts
            // first.
            if (matcher1.group(2).isEmpty()) {
                return matcher2.group(2).isEmpty() ? 0 : -1;
            } else if (matcher2.group(2).isEmpty()) {
                return +1;
            }

            // BigInteger keeps digit runs of any length exact. "007" equals "7", so the comparison
            // moves on to the next runs.
            BigInteger number1 = new BigInteger(matcher1.group(2));
            BigInteger number2 = new BigInteger(matcher2.group(2));
            compare = number1.compareTo(number2);
            if (compare != 0) {
                return compare;
            }
        }

        // If only one title reached its end, that shorter title sorts first.
        if (!matcher1.hitEnd() || !matcher2.hitEnd()) {
            compare = matcher1.hitEnd() ? -1 : +1;
        }

        return compare;
    }

}
