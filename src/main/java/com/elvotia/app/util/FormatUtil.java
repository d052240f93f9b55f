/*
 * Turns dates, numbers, paper sizes and byte counts into display text, and parses numbers back.
 * The date methods pick a form by age: a localized "today" or "yesterday" plus the time, the full
 * year-month-day form for dates in an earlier calendar year, and a short month-day form otherwise.
 * The formatters are static and shared by every caller. formatFloat changes the shared
 * DecimalFormat's fraction digits and rounding mode, and those settings stay in place for later
 * formatFloat and parseFloat calls.
 */
package com.elvotia.app.util;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.R;
import com.elvotia.app.model.PSPaperSize;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FormatUtil {

    static DateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd, HH:mm");
    /**
     * These patterns use the default locale, so the month names in the short forms follow the
     * device language.
     */
    static DateFormat dateTimeShortFormatter = new SimpleDateFormat("MMM-dd, HH:mm");
    static DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
    static DateFormat dateShortFormatter = new SimpleDateFormat("MMM-dd");
    static DateFormat timeFormatter = new SimpleDateFormat("HH:mm");
    static DecimalFormat decimalFormatter = new DecimalFormat();

    /**
     * The checks run in this order, so a date from today never reaches the year test. A date in a
     * later year than now fails isYearPass and gets the short form.
     */
    public static String formatDateTime(Date d)
    {
        if(isToday(d.getTime()))
        {
            return  PSGlobal.PSLocalizedString(R.string.TODAY) + ", " + formatTime(d);
        }
        else if(isYesterday(d.getTime()))
        {
            return PSGlobal.PSLocalizedString(R.string.YESTERDAY) + ", " + formatTime(d);
        }
        else if(isYearPass(d.getTime()))
        {
            return dateTimeFormatter.format(d);
        }
        else
        {
            return dateTimeShortFormatter.format(d);
        }
    }

    public static String formatDate(Date d)
    {
        if(isToday(d.getTime()))
        {
            return  PSGlobal.PSLocalizedString(R.string.TODAY);
        }
        else if(isYesterday(d.getTime()))
        {
            return PSGlobal.PSLocalizedString(R.string.YESTERDAY);
        }
        else if(isYearPass(d.getTime()))
        {
            return dateFormatter.format(d);
        }
        else
        {
            return dateShortFormatter.format(d);
        }
    }

    public static String formatTime(Date d)
    {
        return timeFormatter.format(d);
    }

    /**
     * Builds a new formatter from the caller's pattern on each call; an invalid pattern makes
     * SimpleDateFormat throw IllegalArgumentException.
     */
    public static String formatDateTime(Date d, String format)
    {
        DateFormat formatter = new SimpleDateFormat(format);

        return formatter.format(d);
    }

    /**
     * decimalLength caps the fraction digits, and trailing zeros are dropped because the minimum
     * stays at its default, so 1.5f with 2 digits is written with one fraction digit. The default
     * locale's grouping and separators apply.
     */
    public static String formatFloat(float number, int decimalLength, RoundingMode roundingMode)
    {
        decimalFormatter.setMaximumFractionDigits(decimalLength);
        decimalFormatter.setRoundingMode(roundingMode);

        return decimalFormatter.format(number);
    }

    /**
     * Parsing follows the default locale's separators and stops at the first character that
     * doesn't fit, so "12abc" gives 12. Text that can't be parsed is logged and gives 0, so a
     * result of 0 can mean a real zero or a failure.
     */
    public static float parseFloat(String number)
    {
        float result = 0;

        if(decimalFormatter == null){
            decimalFormatter = new DecimalFormat();
        }

        try {
            result = decimalFormatter.parse(number).floatValue();
        }catch (Exception e){
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Converts point sizes into the chosen unit. A width of 595 pt shows as 595 × 25.4 / 72 ≈
     * 209.9, rounded to "210mm", or as 595 / 72 ≈ 8.26 "in". Any unit other than "mm" or "in"
     * prints the raw point values.
     */
    String formatPaperSizeDesc(PSPaperSize paperSize){

        String descStr = "";

        // 1 pt = 1/72 in = 25.4/72 mm
        if("mm".equals(paperSize.unitDisplay)){
            descStr = FormatUtil.formatFloat(paperSize.widthInPoint * 25.4f / 72,0, RoundingMode.HALF_UP) + "mm" + " x " +
                      FormatUtil.formatFloat(paperSize.heightInPoint * 25.4f / 72,0, RoundingMode.HALF_UP) + "mm";
        }else if("in".equals(paperSize.unitDisplay)){
            descStr = FormatUtil.formatFloat(paperSize.widthInPoint / 72f,2, RoundingMode.HALF_UP) + "in" + " x " +
                      FormatUtil.formatFloat(paperSize.heightInPoint / 72f,2, RoundingMode.HALF_UP) + "in";
        }else{
            descStr = paperSize.widthInPoint + "pt" + " x " + paperSize.heightInPoint + "pt";
        }

        return descStr;

    }

    /**
     * The thresholds are binary: 1048576 bytes for MB and 1024 for KB. Rounding is CEILING, so
     * 1536 bytes shows as "2 KB" and 1572864 bytes as "1.5 MB". Counts of 0 or 1 take the singular
     * "Byte".
     */
    public static String formatPageSize(long pageSize) {
        String sizeString = "";

        if(pageSize >= 1048576L){
            sizeString = formatFloat(pageSize / 1048576.0f, 2, RoundingMode.CEILING)+ " MB";
        }else if(pageSize >= 1024L){
            sizeString = formatFloat(pageSize / 1024.0f, 0,  RoundingMode.CEILING) + " KB";
        }else{
            sizeString = formatFloat(pageSize, 2,  RoundingMode.CEILING) + ((pageSize <= 1)?" Byte":" Bytes");
        }
        return sizeString;
    }

    public static boolean isToday(long dateMillisecond)
    {
        boolean isToday = false;

        Calendar now = Calendar.getInstance();

        Calendar datetime = Calendar.getInstance();
        datetime.setTimeInMillis(dateMillisecond);
        if(now.get(Calendar.YEAR) == datetime.get(Calendar.YEAR) && now.get(Calendar.MONTH) == datetime.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) == datetime.get(Calendar.DAY_OF_MONTH))
        {
            isToday = true;
        }

        return isToday;
    }

    public static boolean isYesterday(long dateMillisecond)
    {
        boolean isYesterday = false;

        Calendar now = Calendar.getInstance();

        Calendar datetime = Calendar.getInstance(); datetime.setTimeInMillis(dateMillisecond);
        // Moving the current Calendar back one day before comparing fields lets Calendar handle
        // month and year changes: on the 1st of a month, yesterday is the last day of the previous
        // month.
        now.add(Calendar.DATE, -1);

        if(now.get(Calendar.YEAR) == datetime.get(Calendar.YEAR) && now.get(Calendar.MONTH) == datetime.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) == datetime.get(Calendar.DAY_OF_MONTH))
        {
            isYesterday = true;
        }

        return isYesterday;
    }

    /**
     * Compares years only, so any date in an earlier calendar year counts, even one from the day
     * before. A date in a future year does not count.
     */
    public static boolean isYearPass(long dateMillisecond)
    {
        boolean isYearPass = false;

        Calendar now = Calendar.getInstance();

        Calendar datetime = Calendar.getInstance(); datetime.setTimeInMillis(dateMillisecond);

        if(now.get(Calendar.YEAR) > datetime.get(Calendar.YEAR))
        {
            isYearPass = true;
        }

        return isYearPass;
    }

}
