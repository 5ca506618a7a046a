/*
 * Robolectric tests for H5Activity, which loads the "url" extra into an X5ProgressWebView and
 * registers itself with the page's JavaScript as `native`. Each test resets static state, then
 * opens the activity. It drives the activity through bridge methods, the shadowed web view clients
 * or activity callbacks. It then checks AppSetting values, the services and activities started or
 * stopped, the dialogs shown and the last URL loaded into the page. Page updates are posted to the
 * main looper, so the checks come after idleMainLooper.
 */
package app.velvora.com.rangecontrol.acitvity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.velvora.com.rangecontrol.R;
import app.velvora.com.rangecontrol.TestSupport;
import app.velvora.com.rangecontrol.service.InspectService;
import app.velvora.com.rangecontrol.utils.AppSetting;
import app.velvora.com.rangecontrol.utils.DateUtil;
import app.velvora.com.rangecontrol.utils.GPSUtils;
import app.velvora.com.rangecontrol.views.X5ProgressWebView;

import com.amap.api.location.AMapLocation;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class H5ActivityTest {
    private Application app;
    private AppSetting settings;

    /**
     * resetApp runs first so that getAppSetting builds a new instance bound to this test's
     * application and values from earlier tests are gone.
     */
    @Before
    public void setUp() {
        TestSupport.resetApp();
        app = RuntimeEnvironment.getApplication();
        settings = AppSetting.getAppSetting(app);
    }

    /**
     * setup() takes the activity through create, start and resume, so the page load and bridge
     * registration are done before it returns.
     */
    private H5Activity open(String url) {
        Intent intent = new Intent(app, H5Activity.class).putExtra("url", url);
        return Robolectric.buildActivity(H5Activity.class, intent).setup().get();
    }

    private static WebView page(H5Activity activity) {
        // The X5 view is the first child of llH5, and getView gives the Android WebView
        // underneath, which Robolectric shadows.
        X5ProgressWebView x5 = (X5ProgressWebView) ((ViewGroup) activity.findViewById(R.id.llH5)).getChildAt(0);
        return (WebView) x5.getView();
    }

    /** What the page's JavaScript sees as `native`. */
    private static H5Activity bridge(H5Activity activity) {
        // Fetching the object registered under "native" proves that the registration happened and
        // gives the same object the page would call.
        return (H5Activity) shadowOf(page(activity)).getJavascriptInterface("native");
    }

    /**
     * errorCode 0 is treated as a good fix; the locationChanged test shows a fix with code 12
     * being ignored.
     */
    private static AMapLocation fix(double lat, double lon, String address, int errorCode) {
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAddress(address);
        fix.setErrorCode(errorCode);
        return fix;
    }

    private static String js(String function, double lat, double lon, String quotedAddress) {
        // GPSUtils.delta returns shifted coordinates under "lat" and "lon". The expected call
        // passes longitude first, then latitude, then the address in single quotes.
        HashMap<String, Double> shifted = GPSUtils.delta(lat, lon);
        // quotedAddress must already be escaped as it would be for a JavaScript string.
        return "javascript:" + function + "(" + shifted.get("lon") + "," + shifted.get("lat") + ",'" + quotedAddress + "')";
    }

    @Test
    public void opensUrlAndRegistersBridge() {
        H5Activity activity = open("http://changan.example/login.html");
        assertEquals("http://changan.example/login.html", shadowOf(page(activity)).getLastLoadedUrl());
        assertEquals(activity, bridge(activity));
        // With RUNSTATE at its default, opening the page starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        // With RUNSTATE at 1, opening a page restarts InspectService.
        settings.RUNSTATE.set(1);
        open("http://changan.example/home.html");
        assertEquals(InspectService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Without a url extra, the activity shows a toast and finishes.
        H5Activity noUrl = Robolectric.buildActivity(H5Activity.class).setup().get();
        assertTrue(ShadowToast.showedToast("地址不存在!"));
        assertTrue(noUrl.isFinishing());
    }

    @Test
    public void asksEachPermissionInTurnAfterOneSecond() {
        // Each row gives a permission, its expected request code and its rationale text. The rows
        // are in the order the activity asks.
        String[][] steps = {
                {Manifest.permission.CAMERA, "123", app.getString(R.string.rationale_camera)},
                {Manifest.permission.ACCESS_FINE_LOCATION, "124", app.getString(R.string.rationale_location_contacts)},
                {Manifest.permission.WRITE_EXTERNAL_STORAGE, "126", app.getString(R.string.rationale_exstore_contacts)},
                {Manifest.permission.READ_PHONE_STATE, "127", app.getString(R.string.rationale_read_phone_state)}};
        for (String[] step : steps) {
            // Forcing the rationale makes a dialog appear before each request, so every step can
            // be checked.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(step[0], true);
        }
        H5Activity activity = open("http://changan.example/home.html");
        // Nothing is asked until one second has passed on the main looper.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (String[] step : steps) {
            AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(step[2], shadowOf(rationale).getMessage().toString());
            // The positive button triggers the real request, which the shadow records.
            rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Integer.parseInt(step[1]), request.requestCode);
            assertArrayEquals(new String[]{step[0]}, request.requestedPermissions);
            shadowOf(app).grantPermissions(step[0]);
            // Granting the permission and reporting the result is what moves the activity on to
            // the next row.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
    }

    @Test
    public void accountIsStoredClearedAndExited() throws Exception {
        H5Activity activity = open("http://changan.example/home.html");
        // These values are set after opening so the test can check that exit clears them.
        // APPSERVER plus APPLOGIN gives the login page URL used after logout.
        settings.APPSERVER.set("http://changan.example/");
        settings.APPLOGIN.set("login.html");
        settings.TRACKSERVER.set("127.0.0.1");
        // setAccount stores the two arguments as ACCOUNT and GUID.
        bridge(activity).setAccount("13800000000", "u-1");
        assertEquals("13800000000", settings.ACCOUNT.get());
        assertEquals("u-1", settings.GUID.get());

        settings.RUNSTATE.set(1);
        // the page calls the bridge on a thread of its own; the web view is used on the main thread
        Thread bridgeThread = new Thread(bridge(activity)::logout);
        bridgeThread.start();
        bridgeThread.join();
        // logout clears the account and GUID and resets RUNSTATE to 0 at once, on the calling
        // thread.
        assertEquals("", settings.ACCOUNT.get());
        assertEquals("", settings.GUID.get());
        assertEquals(0, (int) settings.RUNSTATE.get());
        // The page has not changed yet, because the load is posted to the main looper.
        assertEquals("http://changan.example/home.html", shadowOf(page(activity)).getLastLoadedUrl());
        ShadowLooper.idleMainLooper();
        assertEquals("http://changan.example/login.html", shadowOf(page(activity)).getLastLoadedUrl());

        // exit clears the three server settings, finishes the activity and starts
        // SettingsActivity.
        bridge(activity).exit();
        assertEquals("", settings.APPSERVER.get());
        assertEquals("", settings.APPLOGIN.get());
        assertEquals("", settings.TRACKSERVER.get());
        assertTrue(activity.isFinishing());
        Intent settingsScreen = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settingsScreen.getComponent().getClassName());
        // with no server saved, the settings screen stays to show the picker
        assertFalse(Robolectric.buildActivity(SettingsActivity.class, settingsScreen).setup().get().isFinishing());

        H5Activity other = open("http://changan.example/home.html");
        // appBack just finishes the page.
        bridge(other).appBack();
        assertTrue(other.isFinishing());
    }

    @Test
    public void inspectionStartsAndEnds() {
        H5Activity activity = open("http://changan.example/home.html");
        // startInspection sets the state to 1, stamps today's date, creates a 32-character
        // lowercase hex PARTNUM and starts InspectService.
        bridge(activity).startInspection();
        assertEquals(1, bridge(activity).getInspectionState());
        assertEquals(DateUtil.getNowDay(), settings.INSPECTDAY.get());
        assertTrue(settings.PARTNUM.get().matches("[0-9a-f]{32}"));
        assertEquals(InspectService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // endInspection stops the service, sets the state back to 0 and empties PARTNUM.
        bridge(activity).endInspection();
        assertEquals(InspectService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, bridge(activity).getInspectionState());
        assertEquals("", settings.PARTNUM.get());
    }

    @Test
    public void locationIsSentOnceThenReleased() throws Exception {
        H5Activity activity = open("http://changan.example/home.html");
        WebView page = page(activity);
        // getLocation starts the location client off the main thread, so the test waits until the
        // client reports that it has started.
        bridge(activity).getLocation();
        TestSupport.waitFor(() -> activity.locationClient.isStarted());
        // The address contains a quote and a backslash. As Java text it is O'Brien \ 路, and the
        // expected script contains O\'Brien \\ 路, so both characters must be escaped.
        activity.onLocationChanged(fix(39.910095, 116.403721, "O'Brien \\ 路", 0));
        ShadowLooper.idleMainLooper();
        String once = js("locationCallBack", 39.910095, 116.403721, "O\\'Brien \\\\ 路");
        assertEquals(once, shadowOf(page).getLastLoadedUrl());
        // A one-shot request releases its client after the first fix, leaving the field null.
        assertNull(activity.locationClient);

        activity.onLocationChanged(fix(39.92, 116.41, "北京", 0));
        ShadowLooper.idleMainLooper();
        // A later fix loads nothing, so the last URL is still the one-shot call.
        assertEquals(once, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void locationChangesFollowUntilStopped() {
        H5Activity activity = open("http://changan.example/home.html");
        WebView page = page(activity);
        // Following mode keeps reporting until stopLocationChange.
        bridge(activity).startLocationChange();
        activity.onLocationChanged(fix(39.91, 116.40, "北京", 0));
        ShadowLooper.idleMainLooper();
        assertEquals(js("locationChanged", 39.91, 116.40, "北京"), shadowOf(page).getLastLoadedUrl());

        activity.onLocationChanged(fix(39.95, 116.45, "北京", 12));
        ShadowLooper.idleMainLooper();
        // The fix with errorCode 12 is ignored, and the last URL stays at the previous good fix.
        assertEquals(js("locationChanged", 39.91, 116.40, "北京"), shadowOf(page).getLastLoadedUrl());

        activity.onLocationChanged(fix(39.92, 116.41, "北京", 0));
        ShadowLooper.idleMainLooper();
        assertEquals(js("locationChanged", 39.92, 116.41, "北京"), shadowOf(page).getLastLoadedUrl());

        bridge(activity).stopLocationChange();
        activity.onLocationChanged(fix(39.93, 116.42, "北京", 0));
        ShadowLooper.idleMainLooper();
        // After stopLocationChange, fixes no longer reach the page.
        assertEquals(js("locationChanged", 39.92, 116.41, "北京"), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void mapSheetOpensInstalledAppOrItsMarketPage() {
        PackageInfo gaode = new PackageInfo();
        gaode.packageName = "com.autonavi.minimap";
        // Only PN_GAODE_MAP is installed, so choosing it routes directly and choosing an
        // uninstalled app takes the other branch.
        shadowOf(app.getPackageManager()).installPackage(gaode);
        H5Activity activity = open("http://changan.example/home.html");

        bridge(activity).openMap(39.91, 116.40, "天安门");
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"高德地图", "百度地图", "腾讯地图"}, shadowOf(sheet).getItems());
        shadowOf(sheet).clickOnItem(0);
        Intent route = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", route.getPackage());
        // 116.40 appears as 116.4 because MapUtil appends the double in its default form.
        assertTrue(route.getDataString().contains("dlat=39.91&dlon=116.4&dname="));

        bridge(activity).openMap(39.91, 116.40, "天安门");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // For a missing app, the activity shows a toast and opens that package's market page
        // instead.
        assertTrue(ShadowToast.showedToast("尚未安装百度地图"));
        assertEquals("market://details?id=com.baidu.BaiduMap", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void fileInputGetsCameraPhotoOrPickedImage() throws Exception {
        // Mounted external storage lets the camera branch build a file path under the storage
        // directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        H5Activity activity = open("http://changan.example/home.html");
        WebView page = page(activity);
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        AtomicReference<Uri[]> received = new AtomicReference<>();

        // The sheet offers the camera first and the gallery second.
        chrome.onShowFileChooser(page, received::set, null);
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"拍照", "相册"}, shadowOf(sheet).getItems());
        shadowOf(sheet).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // Creates the file the camera would have written, in the "photo" directory of external
        // storage, named after the output URI's last segment.
        File photo = new File(new File(Environment.getExternalStorageDirectory(), "photo"), output.getLastPathSegment());
        assertTrue(photo.createNewFile());
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The result reaches the page callback asynchronously, so the test polls for it.
        TestSupport.waitFor(() -> received.get() != null);
        // The page receives a file URI for the photo, not the content URI that was given to the
        // camera.
        assertArrayEquals(new Uri[]{Uri.fromFile(photo)}, received.get());

        received.set(null);
        chrome.onShowFileChooser(page, received::set, null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The gallery result's data URI is passed to the page unchanged and synchronously.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received.get());

        // backing out of the camera or the gallery hands the page nothing
        AtomicReference<Object> none = new AtomicReference<>();
        // Item 0 is the camera and item 1 the gallery. The "none" sentinel is reset each pass, so
        // a null proves the callback was called with null rather than never called.
        for (int item = 0; item < 2; item++) {
            none.set("none");
            chrome.onShowFileChooser(page, none::set, null);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
            assertNull(none.get());
        }
    }

    @Test
    public void cancelledSheetHandsPageNull() throws Exception {
        H5Activity activity = open("http://changan.example/home.html");
        WebChromeClient chrome = shadowOf(page(activity)).getWebChromeClient();
        // Starts with a non-null sentinel, so the final null shows that the page was answered.
        AtomicReference<Object> received = new AtomicReference<>("none");
        // the older file input form, which the system calls by name
        java.lang.reflect.Method openFileChooser = chrome.getClass().getMethod("openFileChooser",
                android.webkit.ValueCallback.class, String.class, String.class);
        // Reflection is needed because this legacy overload is not part of the WebChromeClient API
        // the test compiles against.
        openFileChooser.setAccessible(true);
        openFileChooser.invoke(chrome, (android.webkit.ValueCallback<Uri>) received::set, "image/*", "");
        // Cancelling the sheet without choosing an item must still answer the page.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertNull(received.get());
    }

    @Test
    public void appbackAndBackKeyLeaveThePage() {
        H5Activity byUrl = open("http://changan.example/home.html");
        // A requested URL containing "appback" finishes the activity instead of loading.
        shadowOf(page(byUrl)).getWebViewClient().shouldOverrideUrlLoading(page(byUrl), "http://changan.example/appback");
        assertTrue(byUrl.isFinishing());

        H5Activity byProgress = open("http://changan.example/appback.html");
        // A progress report while the current URL is an appback page also finishes the activity.
        shadowOf(page(byProgress)).getWebChromeClient().onProgressChanged(page(byProgress), 50);
        assertTrue(byProgress.isFinishing());

        H5Activity byKey = open("http://changan.example/home.html");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // When the page can go back, the back key calls goBack once and the activity stays open.
        shadowOf(page(byKey)).setCanGoBack(true);
        byKey.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(page(byKey)).getGoBackInvocations());
        assertFalse(byKey.isFinishing());
        shadowOf(page(byKey)).setCanGoBack(false);
        byKey.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        // When there is no history, the back key finishes the activity.
        assertTrue(byKey.isFinishing());
    }

    @Test
    public void fullscreenVideoShowsAndBackKeyHidesIt() {
        // Passes an orientation extra of 1 with the URL.
        Intent intent = new Intent(app, H5Activity.class).putExtra("url", "http://changan.example/video.html")
                .putExtra("orientation", 1);
        H5Activity activity = Robolectric.buildActivity(H5Activity.class, intent).setup().get();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int before = decor.getChildCount();
        View video = new View(activity);
        AtomicReference<Boolean> hidden = new AtomicReference<>(false);
        // onShowCustomView adds a container to the decor view, with the video as the container's
        // first child.
        shadowOf(page(activity)).getWebChromeClient().onShowCustomView(video, () -> hidden.set(true));
        assertEquals(before + 1, decor.getChildCount());
        assertEquals(video, ((ViewGroup) decor.getChildAt(before)).getChildAt(0));

        // The back key first removes the full-screen view and calls its hide callback, and it does
        // not finish the activity.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(before, decor.getChildCount());
        assertTrue(hidden.get());
        assertFalse(activity.isFinishing());
    }
}
