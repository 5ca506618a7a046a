/*
 * Checks the route intents MapUtil builds for three map apps. Each intent targets that app's
 * package and carries a URI with the destination's latitude, longitude and URL-encoded name.
 */
package app.velvora.com.rangecontrol.utils;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapUtilTest {
    @Test
    public void routeIntentsNameTheAppAndTheDestination() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Zero origin coordinates with a null origin name give a URI that holds only the
        // destination.
        MapUtil.openGaoDeNavi(activity, 0.0, 0.0, null, 39.91, 116.4, "天安门");
        Intent gaode = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", gaode.getPackage());
        // The name is sent as percent-encoded UTF-8 bytes, so 天 becomes %E5%A4%A9.
        assertEquals("amapuri://route/plan/?dlat=39.91&dlon=116.4&dname=%E5%A4%A9%E5%AE%89%E9%97%A8&dev=0&t=0",
                gaode.getDataString());

        MapUtil.openBaiDuNavi(activity, 0.0, 0.0, null, 39.91, 116.4, "天安门");
        Intent baidu = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", baidu.getPackage());
        // The Baidu URI also names gcj02 as the coordinate type and asks for a driving route.
        assertEquals("baidumap://map/direction?destination=name:%E5%A4%A9%E5%AE%89%E9%97%A8|latlng:39.91,116.4"
                + "&coord_type=gcj02&mode=driving", baidu.getDataString());

        MapUtil.openTencentMap(activity, 0.0, 0.0, null, 39.91, 116.4, "天安门");
        Intent tencent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.map", tencent.getPackage());
        // The Tencent URI ends with the app's package as referer.
        assertEquals("qqmap://map/routeplan?type=drive&to=%E5%A4%A9%E5%AE%89%E9%97%A8&tocoord=39.91,116.4"
                + "&referer=app.velvora.com.rangecontrol", tencent.getDataString());
    }
}
