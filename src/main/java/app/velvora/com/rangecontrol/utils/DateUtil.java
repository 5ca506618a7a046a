/*
 * Converts between epoch times and date strings with SimpleDateFormat in the device's default time
 * zone.
 */
package app.velvora.com.rangecontrol.utils;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class DateUtil {
    //    将时间戳转为日期字符串
    public static String timeStamp2Date(long lt, String format) {
        // A null or empty format falls back to "yyyy-MM-dd HH:mm:ss".
        if (format == null || format.isEmpty()) {
            format = "yyyy-MM-dd HH:mm:ss";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date date = new Date(lt);
        return sdf.format(date);
    }

    public static String date2TimeStamp(String date_str, String format) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            // Returns epoch seconds as text, or "" when parsing fails.
            return String.valueOf(sdf.parse(date_str).getTime() / 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static int date2TimeStampValue(String date_str, String format) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            // Values above 2147483647 seconds wrap when cast to int; on a parse failure the method
            // returns 0.
            return (int) (sdf.parse(date_str).getTime() / 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    //    时间戳
    public static String timeStamp() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    public static String getNow() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new java.util.Date());
    }


    /**
     * Produces day strings like "2020-01-31", which InspectService compares to find a new day.
     */
    public static String getNowDay() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(new java.util.Date());
    }
}
