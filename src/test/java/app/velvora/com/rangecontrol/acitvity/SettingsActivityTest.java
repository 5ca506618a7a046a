/*
 * Drives SettingsActivity under Robolectric against the config server started in setUp, which
 * serves a two-province division tree. Each test waits for the division picker dialog and turns
 * its three linked wheels. It then taps the activity's buttons and checks the division and server
 * fields, the values saved in AppSetting, App.REMOTEADD and the H5Activity intent that was
 * started. The app is reset through TestSupport before every test. A test that needs stored
 * settings writes them before it builds the activity.
 */
package app.velvora.com.rangecontrol.acitvity;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.velvora.com.rangecontrol.App;
import app.velvora.com.rangecontrol.R;
import app.velvora.com.rangecontrol.TestSupport;
import app.velvora.com.rangecontrol.utils.AppSetting;

import com.sun.net.httpserver.HttpServer;

import configserver.ConfigServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Stopped with no delay after each test. The app reaches it only through the proxy properties
     * that ConfigServer.start sets.
     */
    private HttpServer server;
    /**
     * The stored settings of the test application, where the tests check what a save wrote.
     */
    private AppSetting settings;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        // Points http.proxyHost and http.proxyPort at the new server before each test, so a test
        // that changes the proxy port does not affect later tests.
        server = ConfigServer.start();
        settings = AppSetting.getAppSetting(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private SettingsActivity start() throws Exception {
        // setup() runs create, start and resume, but the picker appears later than that, so the
        // helper waits until an AlertDialog exists before it returns.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return activity;
    }

    private static List<String> labels(NumberPicker wheel) {
        return Arrays.asList(wheel.getDisplayedValues());
    }

    private static void turn(NumberPicker wheel, int value) {
        int old = wheel.getValue();
        // NumberPicker.setValue does not call the change listener, so the listener is fired by
        // hand with the old and new value. That call is what makes the activity refill the wheels
        // below.
        wheel.setValue(value);
        shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, old, value);
    }

    /** Turns the picker's wheels to the given indexes and confirms. */
    private static void choose(int province, int city, int district) {
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        List<NumberPicker> wheels = TestSupport.wheels(picker);
        turn(wheels.get(0), province);
        turn(wheels.get(1), city);
        // No wheel depends on the district wheel, so its value is set without firing the listener.
        wheels.get(2).setValue(district);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work that the confirm click posted to the main looper before the caller reads
        // any field.
        ShadowLooper.idleMainLooper();
    }

    /** A user's tap: xUtils drops a click that follows another within 300 ms. */
    private static void tap(SettingsActivity activity, int id) throws InterruptedException {
        // A 310 ms wait clears the 300 ms window with a small margin, so every tap here is
        // counted, at the cost of slower tests.
        Thread.sleep(310);
        activity.findViewById(id).performClick();
    }

    private static String text(SettingsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstRunLoadsDivisionsIntoLinkedPicker() throws Exception {
        start();
        List<NumberPicker> wheels = TestSupport.wheels(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("河北省", "山西省"), labels(wheels.get(0)));
        assertEquals(Arrays.asList("石家庄市", "保定市"), labels(wheels.get(1)));
        assertEquals(Arrays.asList("长安区", "桥西区"), labels(wheels.get(2)));
        // Picking the second city, 保定市, leaves its single district. Picking the second province
        // then refills both lower wheels from that province's first city.
        turn(wheels.get(1), 1);
        assertEquals(Arrays.asList("竞秀区"), labels(wheels.get(2)));
        turn(wheels.get(0), 1);
        assertEquals(Arrays.asList("太原市"), labels(wheels.get(1)));
        assertEquals(Arrays.asList("小店区", "迎泽区"), labels(wheels.get(2)));
    }

    @Test
    public void unreachableConfigServerOpensEmptyPicker() throws Exception {
        // Binding port 0 gets a free port, and closing it at once leaves nothing listening there,
        // so the division request through that proxy port fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        SettingsActivity activity = start();
        // The first dialog the activity showed has been closed by the time the picker is up.
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        for (NumberPicker wheel : TestSupport.wheels(picker)) {
            // With nothing loaded, each wheel holds one empty label, and confirming it leaves the
            // division field empty.
            assertEquals(Arrays.asList(""), labels(wheel));
        }
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", text(activity, R.id.et_divition));
    }

    @Test
    public void choosingDistrictShowsItAndItsServer() throws Exception {
        SettingsActivity activity = start();
        choose(0, 0, 1);
        // Indexes 0, 0, 1 pick the first province, its first city and that city's second district.
        // The field joins the three names with '-'.
        assertEquals("河北省-石家庄市-桥西区", text(activity, R.id.et_divition));
        assertEquals("http://qiaoxi.example/", text(activity, R.id.et_server));
    }

    @Test
    public void saveStoresChoiceAndOpensLogin() throws Exception {
        SettingsActivity activity = start();
        // A save before any choice starts nothing and stores no server.
        tap(activity, R.id.btn_save);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", settings.APPSERVER.get());

        // Second province, first city, second district: 山西省-太原市-迎泽区.
        choose(1, 0, 1);
        tap(activity, R.id.btn_save);
        assertEquals("http://yingze.example/", settings.APPSERVER.get());
        assertEquals("index.html#/home", settings.APPHOME.get());
        assertEquals("index.html#/login", settings.APPLOGIN.get());
        assertEquals("127.0.0.1", settings.TRACKSERVER.get());
        assertEquals(9202, (int) settings.TRACKPORT.get());
        // The saved track server and port also become the socket address in App.REMOTEADD.
        assertEquals(new InetSocketAddress("127.0.0.1", 9202), App.REMOTEADD);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(H5Activity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://yingze.example/index.html#/login", started.getStringExtra("url"));
    }

    @Test
    public void saveWithBadTrackPortKeepsStoredPort() throws Exception {
        settings.TRACKPORT.set(9000);
        SettingsActivity activity = start();
        choose(0, 1, 0);
        // Replaces the chosen district's track port with text that is not a number.
        activity.selectDivistion.setTrackPort("none");
        tap(activity, R.id.btn_save);
        // The unparsable port leaves the stored 9000 in settings and in App.REMOTEADD. The rest of
        // the save and the login launch still go ahead.
        assertEquals(9000, (int) settings.TRACKPORT.get());
        assertEquals("http://jingxiu.example/", settings.APPSERVER.get());
        assertEquals(new InetSocketAddress("127.0.0.1", 9000), App.REMOTEADD);
        assertEquals("http://jingxiu.example/login.html",
                shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void changeOpensPickerAgain() throws Exception {
        SettingsActivity activity = start();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // Dismissing the first picker lets the check below show that btn_change builds and shows a
        // new dialog.
        first.dismiss();
        tap(activity, R.id.btn_change);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != first && again.isShowing());
        assertEquals(Arrays.asList("河北省", "山西省"), labels(TestSupport.wheels(again).get(0)));
    }

    @Test
    public void fiveTitleTapsTurnOnTestMode() throws Exception {
        SettingsActivity activity = start();
        for (int i = 0; i < 4; i++) {
            tap(activity, R.id.lbl_title);
        }
        // Four taps do not turn test mode on, and saving with nothing chosen still opens nothing.
        assertFalse(ShadowToast.showedToast("开启测试模式"));
        tap(activity, R.id.btn_save);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The save tap in between does not reset the count, so this fifth title tap turns test
        // mode on.
        tap(activity, R.id.lbl_title);
        assertTrue(ShadowToast.showedToast("开启测试模式"));
        tap(activity, R.id.btn_save);
        // In test mode a save opens the demo url with no division chosen and leaves APPSERVER
        // unwritten.
        assertEquals("http://demo.example/", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
        assertEquals("", settings.APPSERVER.get());
    }

    @Test
    public void returningStartOpensHomeOrLoginAndFinishes() {
        // With a division already stored, the activity finishes at once without a picker, so this
        // test builds it directly instead of waiting in start().
        settings.APPSERVER.set("http://changan.example/");
        settings.APPHOME.set("home.html");
        settings.APPLOGIN.set("login.html");
        settings.TRACKSERVER.set("127.0.0.1");
        settings.TRACKPORT.set(9101);

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(new InetSocketAddress("127.0.0.1", 9101), App.REMOTEADD);
        assertEquals("http://changan.example/login.html",
                shadowOf(activity).getNextStartedActivity().getStringExtra("url"));

        // Once an account is stored, the same start opens the home page instead of the login page.
        settings.ACCOUNT.set("13800000000");
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("http://changan.example/home.html",
                shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
    }
}
