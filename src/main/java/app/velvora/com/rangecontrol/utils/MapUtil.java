/*
 * Checks whether the three map apps named by the PN_ constants are installed, and launches route
 * planning in one of them. Each open method builds that app's URI scheme in a StringBuilder. It
 * adds a start only when hasStart allows, then always adds the destination. It hands the result to
 * start, which pins the intent to that package. The caller must check installation first, because
 * start does not.
 */
package app.velvora.com.rangecontrol.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import app.velvora.com.rangecontrol.App;

/**
 * 调起第三方地图（高德、百度、腾讯）的路线规划；起点为0,0且无名称时从当前位置出发
 */
public class MapUtil {
    public static final String PN_GAODE_MAP = "com.autonavi.minimap";
    public static final String PN_BAIDU_MAP = "com.baidu.BaiduMap";
    public static final String PN_TENCENT_MAP = "com.tencent.map";

    public static boolean isGdMapInstalled() {
        return isInstalled(PN_GAODE_MAP);
    }

    public static boolean isBaiduMapInstalled() {
        return isInstalled(PN_BAIDU_MAP);
    }

    public static boolean isTencentMapInstalled() {
        return isInstalled(PN_TENCENT_MAP);
    }

    /**
     * PackageManager throws NameNotFoundException for an unknown package, so reaching the return
     * means the package exists. It goes through App.getInstance(), so App.onCreate must already
     * have run.
     */
    private static boolean isInstalled(String packageName) {
        try {
            App.getInstance().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The start is omitted only when both coordinates are exactly 0 and the name is null. For
     * example, (0, 0, null) gives false and the app routes from the current position, while (0, 0,
     * "Gate") or (39.9, 0, null) give true.
     */
    private static boolean hasStart(double lat, double lon, String name) {
        return lat != 0 || lon != 0 || name != null;
    }

    public static void openGaoDeNavi(Context context, double slat, double slon, String sname,
                                     double dlat, double dlon, String dname) {
        StringBuilder uri = new StringBuilder("amapuri://route/plan/?");
        if (hasStart(slat, slon, sname)) {
            // The start block ends with "&" so the destination parameters can follow directly.
            uri.append("slat=").append(slat).append("&slon=").append(slon)
                    .append("&sname=").append(Uri.encode(sname)).append("&");
        }
        // Doubles are appended in Java's default form, so 116.40 is written as 116.4.
        uri.append("dlat=").append(dlat).append("&dlon=").append(dlon)
                .append("&dname=").append(Uri.encode(dname)).append("&dev=0&t=0");
        start(context, uri.toString(), PN_GAODE_MAP);
    }

    public static void openBaiDuNavi(Context context, double slat, double slon, String sname,
                                     double dlat, double dlon, String dname) {
        StringBuilder uri = new StringBuilder("baidumap://map/direction?");
        if (hasStart(slat, slon, sname)) {
            // The Baidu scheme packs the name and the coordinates into one origin value, separated
            // by "|latlng:".
            uri.append("origin=name:").append(Uri.encode(sname)).append("|latlng:")
                    .append(slat).append(",").append(slon).append("&");
        }
        uri.append("destination=name:").append(Uri.encode(dname)).append("|latlng:")
                .append(dlat).append(",").append(dlon).append("&coord_type=gcj02&mode=driving");
        start(context, uri.toString(), PN_BAIDU_MAP);
    }

    public static void openTencentMap(Context context, double slat, double slon, String sname,
                                      double dlat, double dlon, String dname) {
        StringBuilder uri = new StringBuilder("qqmap://map/routeplan?type=drive&");
        if (hasStart(slat, slon, sname)) {
            uri.append("from=").append(Uri.encode(sname)).append("&fromcoord=")
                    .append(slat).append(",").append(slon).append("&");
        }
        uri.append("to=").append(Uri.encode(dname)).append("&tocoord=").append(dlat).append(",")
                .append(dlon).append("&referer=").append(context.getPackageName());
        start(context, uri.toString(), PN_TENCENT_MAP);
    }

    /**
     * setPackage limits resolution to the given app, so startActivity throws
     * ActivityNotFoundException when that app is missing.
     */
    private static void start(Context context, String uri, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setPackage(packageName);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        context.startActivity(intent);
    }
}
