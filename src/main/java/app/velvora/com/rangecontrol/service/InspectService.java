/*
 * Runs a foreground service that records location fixes from an AMapLocationClient and reports the
 * device's position over UDP. onStartCommand sets up the client and the notification, starts a
 * heartbeat on mHandler and starts locating only when RUNSTATE is 1. Each fix accepted by
 * onLocationChanged has its coordinates converted by GPSUtils.delta, is published as App.POSITION
 * and is saved as a Position through DbHelper. The heartbeat reads App.POSITION every 30 seconds
 * and sends a "**G" line, and onDestroy sends a final "**E" line and tears the client down.
 */
package app.velvora.com.rangecontrol.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import app.velvora.com.rangecontrol.App;
import app.velvora.com.rangecontrol.R;
import app.velvora.com.rangecontrol.model.Position;
import app.velvora.com.rangecontrol.utils.AppSetting;
import app.velvora.com.rangecontrol.utils.DateUtil;
import app.velvora.com.rangecontrol.utils.DbHelper;
import app.velvora.com.rangecontrol.utils.GPSUtils;
import app.velvora.com.rangecontrol.utils.netty.LogPushUdpClientHandler;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.xutils.ex.DbException;

public class InspectService extends Service implements AMapLocationListener {
    public AMapLocationClient locationClient = null;
    Handler mHandler = new Handler();
    /**
     * lastGpsTime and lastLocation hold the last accepted fix; onLocationChanged tests each new
     * fix against them and changes them only when it accepts one.
     */
    private long lastGpsTime;
    private AMapLocation lastLocation;
    /**
     * Set to 1 by the first onStartCommand and back to 0 by onDestroy, so the client, notification
     * and heartbeat are set up once per service lifetime.
     */
    private int status = 0;//服务状态;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
    }

    /**
     * Cancels any alarm with the same PendingIntent before scheduling, so repeated calls leave one
     * repeating alarm that restarts this service.
     */
    public void startAlarm() {
        AlarmManager alarmManager = (AlarmManager) App.getInstance().getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, InspectService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
        alarmManager.cancel(pendingIntent);
        // The interval is 30 * 10000 = 300,000 ms, which is five minutes; the first trigger is
        // now, on the wall clock, and it wakes the device.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 30 * 10000, pendingIntent);
    }

    /**
     * Sends one heartbeat and re-posts itself while RUNSTATE is 1; once it reads another value the
     * chain ends, and onStartCommand will not post it again while status is 1.
     */
    Runnable heartbeat = new Runnable() {

        @Override
        public void run() {
            int runstate = AppSetting.getAppSetting(App.getInstance()).RUNSTATE.get();
            if (runstate == 1) {
                try {
                    // Fields are GUID>PARTNUM|time|lon|lat|alt|speed|bearing; %.6f gives six
                    // decimals (116.3974 becomes "116.397400") and the (int) casts drop fractions,
                    // so 3.9 m/s is sent as 3. With no fix yet, zeros are sent instead.
                    if (App.POSITION != null)
                        LogPushUdpClientHandler.senderInternal(String.format("**G|%s>%s|%s|%.6f|%.6f|%d|%d|%d", AppSetting.getAppSetting(App.getInstance()).GUID.get(), AppSetting.getAppSetting(App.getInstance()).PARTNUM.get(), App.FORMATTER.format(new Date()), App.POSITION.getLongitude(), App.POSITION.getLatitude(), (int) App.POSITION.getAltitude(), (int) App.POSITION.getSpeed(), (int) App.POSITION.getBearing()), App.REMOTEADD, null);
                    else
                        LogPushUdpClientHandler.senderInternal(String.format("**G|%s>%s|%s|%.6f|%.6f|%d|%d|%d", AppSetting.getAppSetting(App.getInstance()).GUID.get(), AppSetting.getAppSetting(App.getInstance()).PARTNUM.get(), App.FORMATTER.format(new Date()), 0.0, 0.0, 0, 0, 0), App.REMOTEADD, null);
                    Log.d("HTTP", "心跳");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //每三十秒执行一次
                mHandler.postDelayed(this, 30 * 1000);
            }
        }

    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeat start, for example from the alarms, only logs and returns, so no second
        // heartbeat chain or client is created.
        if (status == 1) {
            Log.i("HTTP", "服务正在运行");
            return super.onStartCommand(intent, flags, startId);
        }
        status = 1;
        Log.d("HTTP", "start service");
        // The first heartbeat fires one second after start, then every 30 seconds.
        mHandler.postDelayed(heartbeat, 1 * 1000);
        try {
            if (locationClient == null) {
                //初始化定位
                locationClient = new AMapLocationClient(this);
                //初始化定位参数
                AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
                //设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
                mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                // Requests a fix every 2 seconds; mock locations and cached fixes are turned off
                // so only live fixes arrive.
                mLocationOption.setInterval(2 * 1000);
                mLocationOption.setMockEnable(false);
                mLocationOption.setLocationCacheEnable(false);
                mLocationOption.setNeedAddress(false);
                mLocationOption.setSensorEnable(true);
                //设置定位参数
                locationClient.setLocationOption(mLocationOption);
                // 设置定位监听
                locationClient.setLocationListener(this);
            }
            //使一service变成前台service,避免手机休眠时系统自动杀掉该服务
            //如果 id 为 0 ，那么状态栏的 notification 将不会显示。
            Notification notification = null;
            //当系统为【Android 8.0/O】及以上的时候，需要传入渠道 id
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String name = "app.velvora.com.rangecontrol.service";
                //设置通知渠道
                NotificationChannel channel = new NotificationChannel(name, getString(R.string.appname), NotificationManager.IMPORTANCE_LOW);
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
                Notification.Builder builder = new Notification.Builder(this, name)
                        .setSmallIcon(R.mipmap.ic_launcher_round)
                        .setContentTitle("正在巡检中...")
                        .setContentText(getString(R.string.appname))
                        .setWhen(System.currentTimeMillis())
                        .setTicker("持续定位中");
                notification = builder.build();
                notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            } else {
                notification = new Notification
                        .Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher_round)
                        .setContentTitle("正在巡检中...")
                        .setContentText(getString(R.string.appname))
                        .setWhen(System.currentTimeMillis())
                        .setTicker("持续定位中")
                        .build();
            }
            //将通知设置为前台服务通知
            notification.flags = Notification.FLAG_ONGOING_EVENT |
                    Notification.FLAG_NO_CLEAR;
            // Notification id 1 is non-zero, as a foreground notification needs; it is called on
            // every Android version after the builder branch above.
            startForeground(1, notification);
            //使用alram 防止CPU睡眠
            int fiveMinutes = 5 * 60 * 1000;
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // The five-minute delay is measured on elapsed realtime, so a wall-clock change does
            // not move it; set() schedules a single broadcast, not a repeat.
            long triggerAtTime = SystemClock.elapsedRealtime() + fiveMinutes;
            Intent i = new Intent(this, Alarmreceiver.class);
            i.setAction("arui.alarm.action");
            PendingIntent pending = PendingIntent.getBroadcast(this, 0, i, 0);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pending);
            // When RUNSTATE is not 1 the client is still built and the service is in the
            // foreground, but no fixes are requested.
            int runstate = AppSetting.getAppSetting(App.getInstance()).RUNSTATE.get();
            if (runstate == 1) {
                locationClient.startLocation();
            }
        } catch (Exception ex) {
            Log.e("HTTP", ex.getMessage());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        status = 0;
        // Removing the pending heartbeat stops the 30-second chain even while RUNSTATE is still 1.
        mHandler.removeCallbacks(heartbeat);
        try {
            // The end line carries only GUID and the current time; a failed send is printed and
            // the teardown continues.
            LogPushUdpClientHandler.senderInternal(String.format("**E|%s>%s", AppSetting.getAppSetting(App.getInstance()).GUID.get(), App.FORMATTER.format(new Date())), App.REMOTEADD, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (locationClient != null) {
            // The listener is removed before stopLocation so no late fix reaches onLocationChanged
            // during teardown.
            locationClient.unRegisterLocationListener(this);
            //停止定位
            locationClient.stopLocation();
            if (null != locationClient) {
                locationClient.onDestroy();
                locationClient = null;
            }
        }
    }


    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        Log.d("HTTP", "location change");

        // A fix passes only if it has no error, its time is strictly later than the last accepted
        // one, and it is the first fix or both latitude and longitude differ from the last
        // accepted fix; a fix that moves due north, with longitude unchanged, is dropped.
        if (aMapLocation != null
                && aMapLocation.getErrorCode() == 0
                && lastGpsTime < aMapLocation.getTime()
                && (lastLocation == null || (aMapLocation.getLatitude() != lastLocation.getLatitude() && aMapLocation.getLongitude() != lastLocation.getLongitude()))) {
            int runstate = AppSetting.getAppSetting(App.getInstance()).RUNSTATE.get();
            // Returning here leaves lastGpsTime and lastLocation unchanged, so fixes that arrive
            // while not running do not move the filter.
            if (runstate != 1) return;
            HashMap<String, Double> locateLonLat = GPSUtils.delta(aMapLocation.getLatitude(), aMapLocation.getLongitude());
            try {
                // INSPECTDAY defaults to "", so the first accepted fix ever always starts a new
                // day; both sides are "yyyy-MM-dd" strings from DateUtil.getNowDay.
                String day = AppSetting.getAppSetting(this).INSPECTDAY.get();
                // A new day gets one new PARTNUM; the day is stored with it.
                if (!day.equalsIgnoreCase(DateUtil.getNowDay())) {
                    //新的一天释放刷新guid
                    UUID uuid = UUID.randomUUID();
                    // The UUID with its dashes removed is 32 hex characters; every Position saved
                    // later that day carries it as its guid.
                    AppSetting.getAppSetting(App.getInstance()).PARTNUM.set(uuid.toString().replace("-", ""));
                    AppSetting.getAppSetting(App.getInstance()).INSPECTDAY.set(DateUtil.getNowDay());
                }
                // The filter state is updated before the save, so a fix whose save throws
                // DbException still counts as accepted and is not retried.
                lastGpsTime = aMapLocation.getTime();
                lastLocation = aMapLocation;
                Position position = new Position();
                position.setBearing(aMapLocation.getBearing());
                position.setSpeed(aMapLocation.getSpeed());
                position.setAltitude(aMapLocation.getAltitude());
                // An empty format makes timeStamp2Date use "yyyy-MM-dd HH:mm:ss".
                position.setTime(DateUtil.timeStamp2Date(aMapLocation.getTime(), ""));
                position.setTel(AppSetting.getAppSetting(App.getInstance()).ACCOUNT.get());
                // Position stores the coordinates converted by GPSUtils.delta, while the filter
                // above compares the raw AMap coordinates.
                position.setLongitude(locateLonLat.get("lon"));
                position.setLatitude(locateLonLat.get("lat"));
                position.setGuid(AppSetting.getAppSetting(App.getInstance()).PARTNUM.get());
                // App.POSITION is set before the save, so the heartbeat reports this fix even if
                // saving it fails.
                App.POSITION = position;
                DbHelper.getDb().save(position);
            } catch (DbException e) {
                Log.e("HTTP", e.getMessage());
            }
        }

    }
}
