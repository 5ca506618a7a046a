/*
 * Provides coordinate helpers: a decimal degree to an EXIF-style "d/1,m/1,s/1" string, a
 * degree-minute-second string to decimal degrees, and a polynomial-and-sine coordinate offset
 * whose two transform methods feed delta.
 */
package app.velvora.com.rangecontrol.utils;

import android.location.Location;

import java.util.HashMap;

public class GPSUtils {
    static double pi = 3.14159265358979324;

    /**
     * EXIF信息转换为GPS值（RMC值）
     * Convert latitude or longitude into DMS (degree minute second) format. For instance<br/>
     * -79.948862 becomes<br/>
     * 79/1,56/1,55/1<br/>
     * The sign is dropped and the fractional part of the seconds is truncated.
     */
    public static String gpsInfoConvert(double latitudeOrLongitude) {
        /*
         * Convert the latitude s.s to the DMS (degree minutes seconds) format.
         * Example how this method works:<br/> 1) -79.948862<br/>
         * 2) -79 is the degree, .948862 is still to be processed<br/> 3)
         * .948862 * 60 = 56.93172 so 56 is the minute 4) .93172 is another
         * rest... .93172*60 = 55.9032 -> 55 is the second
         */
        double value = Math.abs(latitudeOrLongitude); // make sure it is
        // absolute.
        String strDMS = Location.convert(value, Location.FORMAT_SECONDS);
        // Location.convert yields "degrees:minutes:seconds", so s[0], s[1] and s[2] are always
        // those three parts.
        String[] s = strDMS.split(":");
        String[] seconds = (s[2]).split("\\.");
        // If splitting the seconds on a dot gives one piece, they are split on a comma, which
        // handles a decimal comma.
        if (seconds.length == 1)
            seconds = s[2].split(",");
        String secValue = seconds[0];
        return s[0] + "/1," + s[1] + "/1," + secValue + "/1";
    }

    /**
     * 将度分秒格式转为度格式，如 118°10′27.00″
     */
    public static Double convertToDegree(String stringDMS) {
        try {
            Double result;
            if (stringDMS.contains("°")) {
                Double degree = Double.parseDouble((stringDMS.split("°")[0]));
                Double minute = Double.parseDouble((stringDMS.split("°")[1]).split("′")[0]);
                Double second = Double.parseDouble(stringDMS.split("°")[1].split("′")[1].split("″")[0]);
                result = Math.abs(degree) + (Math.abs(minute) / 60) + (Math.abs(second) / 3600);
            } else {
                result = Double.parseDouble(stringDMS);
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0.000d;
        }
    }

    /**
     * Computes offsets from coordinates relative to lon 105 and lat 35, scales them to degrees
     * using the local curvature at lat, and subtracts them; the result map holds the keys "lat"
     * and "lon".
     */
    public static HashMap<String, Double> delta(double lat, double lon) {
        double a = 6378245.0;
        double ee = 0.00669342162296594323;
        double dLat, dLon, rLat, rLon;
        dLat = transformLat(lon - 105.0, lat - 35.0);
        dLon = transformLon(lon - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * pi;
        double magic = Math.sin(radLat);
        magic = 1 - ee * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // The latitude offset is divided by the meridian radius term and the longitude offset by
        // the parallel radius, which shrinks with cos(radLat).
        dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * pi);
        dLon = (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * pi);
        HashMap<String,Double> result = new HashMap<String, Double>();
        result.put("lat", lat - dLat);
        result.put("lon", lon - dLon);
        return result;
    }

    /**
     * Returns the raw longitude offset before delta scales it to degrees; x and y are the
     * coordinates minus 105 and 35.
     */
    public static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1
                * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0
                * pi)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * Returns the raw latitude offset with the same inputs as transformLon but different
     * coefficients.
     */
    public static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y
                + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
        return ret;
    }
}
