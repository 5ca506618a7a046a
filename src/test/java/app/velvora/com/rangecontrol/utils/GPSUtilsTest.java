/*
 * Checks GPSUtils against a known GCJ-02 and WGS-84 pair, and checks a degree-minute-second
 * conversion under a German locale.
 */
package app.velvora.com.rangecontrol.utils;

import java.util.HashMap;
import java.util.Locale;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class GPSUtilsTest {
    @Test
    public void deltaRemovesTheGcj02Offset() {
        // Tiananmen: WGS-84 39.908692, 116.397477 is shown at 39.910095, 116.403721 in GCJ-02.
        HashMap<String, Double> wgs = GPSUtils.delta(39.910095, 116.403721);
        assertEquals(39.908692, wgs.get("lat"), 2e-5);
        assertEquals(116.397477, wgs.get("lon"), 2e-5);
    }

    @Test
    public void gpsInfoConvertDropsSecondsFractionUnderDecimalComma() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // -79.948862 is 79 degrees, 56.93 minutes, 55.9 seconds. The sign and the fraction of
            // the seconds are dropped, and the decimal comma does not affect the result.
            assertEquals("79/1,56/1,55/1", GPSUtils.gpsInfoConvert(-79.948862));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
