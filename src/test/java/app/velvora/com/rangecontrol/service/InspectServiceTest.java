/*
 * Runs InspectService under Robolectric, with a loopback UDP socket standing in for the track
 * server; its address goes into App.REMOTEADD before each test. setUp stores a running inspection
 * for today with a GUID, part number and account, and empties the Position table. Tests then check
 * the heartbeat and end messages that reach the socket, which location fixes get saved, and the
 * restart alarm. Heartbeats are driven by moving the main looper forward in time, while each
 * receive blocks in real time up to its timeout.
 */
package app.velvora.com.rangecontrol.service;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;

import app.velvora.com.rangecontrol.App;
import app.velvora.com.rangecontrol.TestSupport;
import app.velvora.com.rangecontrol.model.Position;
import app.velvora.com.rangecontrol.utils.AppSetting;
import app.velvora.com.rangecontrol.utils.DateUtil;
import app.velvora.com.rangecontrol.utils.DbHelper;
import app.velvora.com.rangecontrol.utils.GPSUtils;

import com.amap.api.location.AMapLocation;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InspectServiceTest {
    /**
     * Matches the yyyy-MM-dd HH:mm:ss timestamp inside the sent messages.
     */
    private static final String TIME = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}";
    private Application app;
    private AppSetting settings;
    /**
     * Bound to port 0 on loopback, so each test gets a free port. It is closed in tearDown.
     */
    private DatagramSocket trackServer;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        app = RuntimeEnvironment.getApplication();
        settings = AppSetting.getAppSetting(app);
        // RUNSTATE 1 lets the service send heartbeats and save fixes. The tests set 0 to see both
        // stop.
        settings.RUNSTATE.set(1);
        settings.GUID.set("u-1");
        settings.PARTNUM.set("p1");
        settings.ACCOUNT.set("13800000000");
        // Today's date as INSPECTDAY keeps part number p1. newDayGetsOnePartNumber sets an older
        // day to force a new one.
        settings.INSPECTDAY.set(DateUtil.getNowDay());
        // xUtils keeps the database "range" open across tests
        DbHelper.getDb().delete(Position.class);
        trackServer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        App.REMOTEADD = new InetSocketAddress("127.0.0.1", trackServer.getLocalPort());
    }

    @After
    public void tearDown() {
        trackServer.close();
    }

    /** The next datagram at the track server, or null when none comes within the wait. */
    private String received(int waitMillis) throws Exception {
        // 512 bytes holds one message; receive would cut off anything longer.
        byte[] buffer = new byte[512];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        trackServer.setSoTimeout(waitMillis);
        try {
            trackServer.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    private static AMapLocation fix(double lat, double lon, long time, int errorCode) {
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(time);
        // Altitude 52, speed 3 and bearing 90 become the last three heartbeat fields. Error code 0
        // gives a usable fix, and the tests use 4 for one that must be ignored.
        fix.setAltitude(52);
        fix.setSpeed(3);
        fix.setBearing(90);
        fix.setErrorCode(errorCode);
        return fix;
    }

    private static List<Position> saved() throws Exception {
        return DbHelper.getDb().findAll(Position.class);
    }

    @Test
    public void startSendsHeartbeatsInForegroundUntilInspectionEnds() throws Exception {
        // The first start command puts the service in the foreground with the inspection
        // notification. It starts the location client asynchronously, hence the wait below.
        ServiceController<InspectService> controller = Robolectric.buildService(InspectService.class).create().startCommand(0, 1);
        InspectService service = controller.get();
        long startedAt = SystemClock.elapsedRealtime();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("正在巡检中...", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("巡检", notification.extras.getString(Notification.EXTRA_TEXT));
        // the channel the notification names exists (Android 8 and later)
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        TestSupport.waitFor(() -> service.locationClient.isStarted());

        controller.startCommand(0, 2);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A heartbeat reads **G|GUID>PARTNUM|time|lon|lat|altitude|speed|bearing. With no fix yet,
        // the coordinates and the last three fields are all zero.
        assertTrue(received(5000).matches("\\*\\*G\\|u-1>p1\\|" + TIME + "\\|0\\.000000\\|0\\.000000\\|0\\|0\\|0"));
        assertNull(received(300));

        service.onLocationChanged(fix(39.910095, 116.403721, System.currentTimeMillis(), 0));
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        HashMap<String, Double> shifted = GPSUtils.delta(39.910095, 116.403721);
        // The heartbeat carries the fix after GPSUtils.delta, longitude first, with six decimals
        // each, so the expected tail is built the same way instead of being written out.
        String expected = String.format("|%.6f|%.6f|52|3|90", shifted.get("lon"), shifted.get("lat"));
        assertTrue(received(5000).endsWith(expected));

        // Ending the inspection stops the heartbeat: a minute of looper time sends nothing.
        settings.RUNSTATE.set(0);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertNull(received(300));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The restart alarm fires on the elapsed-realtime clock five minutes, or 300000 ms, after
        // the service started.
        assertEquals(startedAt + 5 * 60 * 1000, alarm.getTriggerAtMs());
        // Cleared first, so the started service checked below can only come from the alarm.
        shadowOf(app).clearStartedServices();
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals(InspectService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void keepsNewerMovedFixesWhileInspecting() throws Exception {
        // Only create() runs, so no location client or heartbeat is active, and fixes are fed
        // straight to onLocationChanged.
        InspectService service = Robolectric.buildService(InspectService.class).create().get();
        long t = System.currentTimeMillis();
        // A good first fix is saved shifted by GPSUtils.delta, with the account as tel and the
        // part number p1 in its guid field. It also becomes App.POSITION.
        service.onLocationChanged(fix(39.91, 116.40, t, 0));
        assertEquals(1, saved().size());
        Position kept = saved().get(0);
        HashMap<String, Double> shifted = GPSUtils.delta(39.91, 116.40);
        assertEquals(shifted.get("lat"), kept.getLatitude(), 1e-9);
        assertEquals(shifted.get("lon"), kept.getLongitude(), 1e-9);
        assertEquals("13800000000", kept.getTel());
        assertEquals("p1", kept.getGuid());
        assertEquals(DateUtil.timeStamp2Date(t, ""), kept.getTime());
        assertEquals(kept.getTime(), App.POSITION.getTime());

        // None of the next four is saved: error code 4, a time older than the saved fix, a new
        // latitude with the saved longitude, and any fix while RUNSTATE is 0.
        service.onLocationChanged(fix(39.92, 116.41, t + 1000, 4));
        service.onLocationChanged(fix(39.92, 116.41, t - 1000, 0));
        service.onLocationChanged(fix(39.92, 116.40, t + 2000, 0));
        settings.RUNSTATE.set(0);
        service.onLocationChanged(fix(39.93, 116.42, t + 3000, 0));
        assertEquals(1, saved().size());

        settings.RUNSTATE.set(1);
        // Back at RUNSTATE 1, a newer fix that changes both coordinates is saved.
        service.onLocationChanged(fix(39.93, 116.42, t + 4000, 0));
        assertEquals(2, saved().size());
    }

    @Test
    public void newDayGetsOnePartNumber() throws Exception {
        // An INSPECTDAY older than today makes the first saved fix switch to a new part number and
        // move INSPECTDAY to today. A second fix keeps that number and is saved with it.
        settings.INSPECTDAY.set("2000-01-01");
        InspectService service = Robolectric.buildService(InspectService.class).create().get();
        long t = System.currentTimeMillis();
        service.onLocationChanged(fix(39.91, 116.40, t, 0));
        String part = settings.PARTNUM.get();
        assertNotEquals("p1", part);
        assertEquals(DateUtil.getNowDay(), settings.INSPECTDAY.get());
        service.onLocationChanged(fix(39.92, 116.41, t + 1000, 0));
        assertEquals(part, settings.PARTNUM.get());
        assertEquals(part, saved().get(1).getGuid());
    }

    @Test
    public void stopSendsEndAndStopsLocation() throws Exception {
        ServiceController<InspectService> controller = Robolectric.buildService(InspectService.class).create().startCommand(0, 1);
        InspectService service = controller.get();
        TestSupport.waitFor(() -> service.locationClient.isStarted());
        // Destroying sends **E|GUID>time with no part number and sets locationClient to null.
        controller.destroy();
        assertTrue(received(5000).matches("\\*\\*E\\|u-1>" + TIME));
        assertNull(service.locationClient);
        // the heartbeat stops with the service
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertNull(received(300));
    }
}
