/*
 * Hosts a web page in an X5 WebView and exposes this activity to its scripts as the JavaScript
 * object native. Through it the page can ask for one-shot or continuous AMap location fixes, start
 * and end an inspection run that is kept in AppSetting and served by InspectService, log out, wipe
 * all settings, or hand a destination to an installed map app. Results go back to the page as
 * javascript: URLs that callH5 loads on the UI thread. A file input in the page opens an action
 * sheet that leads either to the camera through CameraProxy or to a gallery picker, and the chosen
 * URI settles whichever of valueCallback or valuesCallback is pending. A delayed permission chain
 * asks for camera, location, storage and phone state in that order, and fullscreen video is
 * handled only when the launching intent sets orientation to 1.
 */
package app.velvora.com.rangecontrol.acitvity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.velvora.com.rangecontrol.App;
import app.velvora.com.rangecontrol.R;
import app.velvora.com.rangecontrol.acitvity.Base.AppCompatBaseActivity;
import app.velvora.com.rangecontrol.service.InspectService;
import app.velvora.com.rangecontrol.utils.AppSetting;
import app.velvora.com.rangecontrol.utils.DateUtil;
import app.velvora.com.rangecontrol.utils.GPSUtils;
import app.velvora.com.rangecontrol.utils.MapUtil;
import app.velvora.com.rangecontrol.utils.camera.CameraCore;
import app.velvora.com.rangecontrol.utils.camera.CameraProxy;
import app.velvora.com.rangecontrol.views.X5ProgressWebView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.baoyz.actionsheet.ActionSheet;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 说明：内嵌H5页面
 */
@ContentView(R.layout.activity_h5)
public class H5Activity extends AppCompatBaseActivity implements X5ProgressWebView.OnWebViewCallback,
        AMapLocationListener, CameraCore.CameraResult, EasyPermissions.PermissionCallbacks {
    /**
     * Request code for the gallery picker started by chosePic; onActivityResult matches on it to
     * settle the pending file callback.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 128;
    private static final int FILE_CAMERA_RESULT_CODE = 129;

    private static final int RC_CAMERA_PERM = 123;
    private static final int RC_LOCATION_CONTACTS_PERM = 124;
    private static final int RC_SETTINGS_SCREEN = 125;
    private static final int RC_EXTERNAL_STORAGE = 126;
    private static final int RC_READ_PHONE_STATE = 127;

    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    @ViewInject(R.id.llH5)
    private LinearLayout llH5;

    /**
     * Built in code rather than in the layout; releaseWebViews destroys it and sets it to null, so
     * it holds a live view only between onCreate and onDestroy.
     */
    private X5ProgressWebView wvH5;

    /**
     * Shared by getLocation and startLocationChange and created lazily. onLocationChanged destroys
     * it and sets it to null once tracking is off, as onDestroy also does, so the next request
     * builds a fresh client.
     */
    public AMapLocationClient locationClient = null;// 定位类
    /**
     * Receives this activity as its CameraResult, so camera outcomes come back through onSuccess
     * and onFail; onActivityResult forwards the camera request codes to it.
     */
    private CameraProxy cameraProxy; // 回调类对象

    Uri cameraUri;
    // 自定义视图
    private View customView;
    // 自定义视图和WebView的容器类(View)
    private FrameLayout fullscreenContainer;
    // 文件选择回调
    private ValueCallback<Uri> valueCallback;
    /**
     * Pending file-input callbacks: valueCallback, from openFileChooser, takes one URI, and
     * valuesCallback, from onShowFileChooser, takes an array. Each is nulled right after it
     * receives a value so it is never called twice, and every settling path checks valueCallback
     * first.
     */
    private ValueCallback<Uri[]> valuesCallback;

    /**
     * Kept by showCustomView; hideCustomView calls onCustomViewHidden on it after removing the
     * fullscreen view.
     */
    IX5WebChromeClient.CustomViewCallback customViewCallback;

    ///视频播放
    protected static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    /**
     * Target file for the current camera capture, set in openCarcme and read by onSuccess, which
     * empties it once the URI has been delivered.
     */
    private String capturePath = "";
    String imagePaths ;
    String compressPath = "";

    /**
     * Set by getLocation; onLocationChanged reports the next successful fix to locationCallBack
     * once and then clears it.
     */
    private boolean isOnce = false;
    /**
     * While true, every successful fix also goes to locationChanged; while false,
     * onLocationChanged tears the client down after its first good fix.
     */
    private boolean isTrace = false;  //当前是否定位持续

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Created in code and added to llH5 at match-parent size in both directions.
        wvH5 = new X5ProgressWebView(this);
        LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        llH5.addView(wvH5, webParams);
        // Only an orientation extra of 1 installs X5WebChromeClient; without it showCustomView is
        // never reached and fullscreen video is not handled here.
        if (getIntent().getIntExtra("orientation", 0) == 1) {
            wvH5.setWebChromeClient(new X5WebChromeClient());
        }
        cameraProxy = new CameraProxy(this, this);
        // Applies the ActionSheetStyleiOS7 style to this activity, so the action sheets built
        // later from this context use that style.
        setTheme(R.style.ActionSheetStyleiOS7);

        // Registers this activity as the script object native, which makes every
        // @JavascriptInterface method below callable from the page; setCallback routes URL, load
        // and file-chooser events to the OnWebViewCallback methods.
        wvH5.addJavascriptInterface(this, "native");
        wvH5.setCallback(this);

        String url = getIntent().getStringExtra("url");
        // A missing or empty url ends the activity before anything loads; the return also skips
        // the service start and the permission chain.
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(this, "地址不存在!", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        wvH5.loadUrl(url);
        // RUNSTATE is persisted, so an inspection left running (value 1) restarts InspectService
        // whenever this page opens again.
        if (AppSetting.getAppSetting(this).RUNSTATE.get() == 1) {
            Intent intent = new Intent(this, InspectService.class);
            App.getInstance().startService(intent);
        }

        // Request permissions after 1 second
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                cameraTask();
            }
        }, 1000);


    }

    /**
     * First link of the chain camera, location, storage, phone state. Each task moves on to the
     * next when its permission is already held; otherwise it requests it and leaves the result
     * callbacks to move on.
     */
    @AfterPermissionGranted(RC_CAMERA_PERM)
    public void cameraTask() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
            //Have permission, do the thing!
            locationAndContactsTask();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_camera),
                    RC_CAMERA_PERM, Manifest.permission.CAMERA);

        }
    }

    @AfterPermissionGranted(RC_EXTERNAL_STORAGE)
    public void externalstorageTask() {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Already have permission, do the thing
            readPhoneStateTask();
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_exstore_contacts),
                    RC_EXTERNAL_STORAGE, perms);
        }
    }
    @AfterPermissionGranted(RC_LOCATION_CONTACTS_PERM)
    public void locationAndContactsTask() {
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Already have permission, do the thing
            externalstorageTask();
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_location_contacts),
                    RC_LOCATION_CONTACTS_PERM, perms);
        }
    }
    /**
     * Last link: it only requests, never calls further, and no result callback has a branch for
     * RC_READ_PHONE_STATE.
     */
    @AfterPermissionGranted(RC_READ_PHONE_STATE)
    public void readPhoneStateTask() {
        String[] perms = {Manifest.permission.READ_PHONE_STATE};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_read_phone_state),
                    RC_READ_PHONE_STATE, perms);
        }
    }

    /**
     * Grant and denial advance the chain in the same way for camera and location, so a refusal
     * does not stop the later requests; the storage and phone-state codes fall through both
     * methods.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if(requestCode == RC_CAMERA_PERM){
            locationAndContactsTask();
        }
        else if(requestCode == RC_LOCATION_CONTACTS_PERM){
            externalstorageTask();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        if(requestCode == RC_CAMERA_PERM){
            locationAndContactsTask();
        }
        else if(requestCode == RC_LOCATION_CONTACTS_PERM){
            externalstorageTask();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * Walks internal fields by reflection: mWebViewCore on this WebView class, then mBrowserFrame
     * on that field's type, then the static sConfigCallback on the next type, read with get(null).
     * If that holder exists, its mWindowManager is replaced with the given manager; a missing
     * field or denied access ends in the catch, which only prints the trace.
     */
    public void setConfigCallback(WindowManager windowManager) {

        try {
            Field field = WebView.class.getDeclaredField("mWebViewCore");
            field = field.getType().getDeclaredField("mBrowserFrame");
            field = field.getType().getDeclaredField("sConfigCallback");
            field.setAccessible(true);
            Object configCallback = field.get(null);
            // No config callback instance exists, so there is nothing to repoint.
            if (null == configCallback) {
                return;
            }

            field = field.getType().getDeclaredField("mWindowManager");
            field.setAccessible(true);
            field.set(configCallback, windowManager);
        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * 手动释放资源，防止WebView内存泄露
     */
    public synchronized void releaseWebViews() {
        // The view is detached from its parent before destroy; the null check plus the final
        // assignment make a second call do nothing.
        if (null != wvH5) {
            try {
                if (wvH5.getParent() != null) {
                    ((ViewGroup) wvH5.getParent()).removeView(wvH5);
                }
                // destroy is called only from API level 18 (JELLY_BEAN_MR2) up; below that the
                // view is only detached and dropped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    wvH5.destroy();
                }
            } catch (IllegalArgumentException e) {
            }
            wvH5 = null;
        }
    }

    interface OnBackListener {
        void onBack();
    }

    /***********
     * 1.appBack()，用于返回上一活动页面；2.logout()，用于返回登陆页面并清空当前用户相关信息，方便重新登录；3.exit()方法，用于返回登陆页面并清空当前用户相关信息及所有系统设置信息（服务器地址等），用于彻底注销
     ************/
    @JavascriptInterface
    public void getLocation() {// 启动定位

        // When continuous tracking is on, the running client is left as configured and only isOnce
        // is set, so the next tracking fix also goes to locationCallBack. Otherwise the client is
        // set for a single high-accuracy fix with caching and mock locations off and sensors on,
        // and it is started if idle.
        if(isTrace == false) {
            if (locationClient == null) {
                locationClient = new AMapLocationClient(this);
            }

            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            option.setOnceLocation(true);
            option.setMockEnable(false);
            option.setLocationCacheEnable(false);
            option.setSensorEnable(true);
            locationClient.setLocationOption(option);
            locationClient.setLocationListener(this);
            if (locationClient != null && !locationClient.isStarted()) {
                locationClient.startLocation();
            }
        }
        isOnce = true;
    }

    @JavascriptInterface
    public void startLocationChange() {// 启动持续定位
        isTrace = true;
        if (locationClient == null) {
            locationClient = new AMapLocationClient(this);
        }
        // Same options as getLocation except that setInterval replaces the single-fix setting.
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // One fix every 5000 ms, that is 12 a minute, each sent to locationChanged while isTrace
        // holds.
        option.setInterval(5000);
        option.setMockEnable(false);
        option.setLocationCacheEnable(false);
        option.setSensorEnable(true);
        locationClient.setLocationOption(option);
        locationClient.setLocationListener(this);
        // A client that is already running, for example one started by a pending getLocation, is
        // not restarted; only its option and listener are replaced.
        if (locationClient != null && !locationClient.isStarted()) {
            locationClient.startLocation();
        }
    }

    @JavascriptInterface
    public void stopLocationChange() {// 停止持续定位
        // Only clears the flag. The client keeps running until the next successful fix, when
        // onLocationChanged sees isTrace false and destroys it, or until onDestroy.
        isTrace = false;
    }

    @JavascriptInterface
    public void appBack() {// 返回上一页面
        // The same close also happens when a loaded URL contains appback; see onUrlCallback.
        finish();
    }

    @JavascriptInterface
    public void logout() {// 重新登录
        // Clears the signed-in user and the inspection flag but keeps the server settings, then
        // loads APPSERVER followed directly by APPLOGIN in this WebView, joined with no separator
        // added.
        AppSetting.getAppSetting(this).ACCOUNT.set("");
        AppSetting.getAppSetting(this).GUID.set("");
        AppSetting.getAppSetting(this).RUNSTATE.set(0);
        String url = AppSetting.getAppSetting(this).APPSERVER.get()
                + AppSetting.getAppSetting(this).APPLOGIN.get();
        callH5(url);
    }

    @JavascriptInterface
    public void exit() {// 注销系统
        // Unlike logout, this also wipes the server, home page, login path, tracking server and
        // tracking port, then opens SettingsActivity and closes this page so they can be entered
        // again.
        AppSetting.getAppSetting(this).APPLOGIN.set("");
        AppSetting.getAppSetting(this).APPHOME.set("");
        AppSetting.getAppSetting(this).APPSERVER.set("");
        AppSetting.getAppSetting(this).TRACKPORT.set(0);
        AppSetting.getAppSetting(this).TRACKSERVER.set("");
        AppSetting.getAppSetting(this).ACCOUNT.set("");
        AppSetting.getAppSetting(this).GUID.set("");
        AppSetting.getAppSetting(this).RUNSTATE.set(0);
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
        finish();
    }

    @JavascriptInterface
    public void setAccount(String account, String guid) {// 设置用户的账号和ID信息
        // Stored as given; logout and exit reset both values to empty.
        AppSetting.getAppSetting(this).ACCOUNT.set(account);
        AppSetting.getAppSetting(this).GUID.set(guid);
    }

    @JavascriptInterface
    public void startInspection() {// 开始巡检
        // RUNSTATE 1 is the value onCreate and getInspectionState read back. PARTNUM gets a fresh
        // random UUID with its four hyphens removed, so 36 characters become 32 hex digits, and
        // INSPECTDAY records the start day.
        AppSetting.getAppSetting(this).RUNSTATE.set(1);
        UUID uuid = UUID.randomUUID();
        AppSetting.getAppSetting(this).INSPECTDAY.set(DateUtil.getNowDay());
        AppSetting.getAppSetting(this).PARTNUM.set(uuid.toString().replace("-", ""));
        Intent intent = new Intent(this, InspectService.class);
        // Started through the application context; endInspection stops it the same way.
        App.getInstance().startService(intent);

    }

    @JavascriptInterface
    public void endInspection() {// 结束巡检
        // Stops the service, then resets RUNSTATE and PARTNUM to their idle values, 0 and empty.
        Intent intent = new Intent(this, InspectService.class);
        App.getInstance().stopService(intent);
        AppSetting.getAppSetting(this).RUNSTATE.set(0);
        AppSetting.getAppSetting(this).PARTNUM.set("");
    }

    @JavascriptInterface
    public int getInspectionState() {// 此方法返回当前巡检状态，1表示正在巡检，0表示巡检已经结束或未开始巡检
        return AppSetting.getAppSetting(this).RUNSTATE.get();
    }

    @JavascriptInterface
    public void openMap(final double latx, final double laty, final String mAddress) {// 打开第三方地图来定位地址
        // Shows three map choices plus cancel; cancel and outside touches only dismiss the sheet.
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles("高德地图", "百度地图", "腾讯地图")
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        switch (index) {
                            case 0:
                                if(MapUtil.isGdMapInstalled()){
                                    MapUtil.openGaoDeNavi(H5Activity.this, 0.0,
                                            0.0, null, latx, laty, mAddress);
                                }
                                else{
                                    Toast.makeText(H5Activity.this, "尚未安装高德地图", Toast.LENGTH_SHORT).show();
                                    Uri uri = Uri.parse("market://details?id=com.autonavi.minimap");
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                }
                                break;

                            case 1:
                                if(MapUtil.isBaiduMapInstalled()){
                                    MapUtil.openBaiDuNavi(H5Activity.this, 0.0,
                                            0.0, null, latx, laty, mAddress);
                                }
                                else{
                                    Toast.makeText(H5Activity.this, "尚未安装百度地图", Toast.LENGTH_SHORT).show();
                                    Uri uri = Uri.parse("market://details?id=com.baidu.BaiduMap");
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                }
                                break;
                            case 2:
                                if(MapUtil.isTencentMapInstalled()){
                                    MapUtil.openTencentMap(H5Activity.this, 0.0,
                                            0.0, null, latx, laty, mAddress);
                                }
                                else{
                                    Toast.makeText(H5Activity.this, "尚未安装腾讯地图", Toast.LENGTH_SHORT).show();
                                    Uri uri = Uri.parse("market://details?id=com.tencent.map");
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                }
                                break;
                        }

                    }
                }).show();
    }

    @Override
    protected void onDestroy() {
        // The WebView is released first. The location listener is then unregistered before
        // stopLocation and onDestroy, so no fix is delivered after the WebView is gone.
        releaseWebViews();
        if (locationClient != null) {
            locationClient.unRegisterLocationListener(this);
            locationClient.stopLocation();
            if (null != locationClient) {
                locationClient.onDestroy();
                locationClient = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public void onUrlCallback(String url) {
        // Any URL containing appback anywhere, in the path or the query, closes the page, which
        // gives pages a way out without calling native.appBack; onLoadCallback applies the same
        // test to every progress report.
        if (url.contains("appback")) {
            finish();
        }

    }

    @Override
    public void onLoadCallback(String url, int progress) {
        if (url.contains("appback")) {
            finish();
        }

    }

    @Override
    public void onReceivedError() {

    }

    @Override
    public void onReceivedTitle(String title) {

    }

    @Override
    public void onFail(String error) {
        // Called by CameraProxy when a capture fails; the pending file input receives null so the
        // page is not left waiting for a file.
        if (valueCallback != null) {
            valueCallback.onReceiveValue(null);
            valueCallback = null;
        } else if (valuesCallback != null) {
            valuesCallback.onReceiveValue(null);
            valuesCallback = null;
        }
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadFile) {
        // Single-URI file-input path that shares its sheet with onShowFileChooser. A button pick
        // dismisses with isCancel false and leaves the callback for onActivityResult or onSuccess.
        valueCallback = uploadFile;
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles("拍照", "相册")
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                        // Only an explicit cancel settles the pending callback with null here.
                        if (isCancel) {
                            if (valueCallback != null) {
                                valueCallback.onReceiveValue(null);
                                valueCallback = null;
                            } else if (valuesCallback != null) {
                                valuesCallback.onReceiveValue(null);
                                valuesCallback = null;
                            }
                        }
                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        // compressPath is rebuilt on every pick: mkdirs creates sample_app/temp
                        // under external storage if needed, then compress.jpg is appended. Index 0
                        // takes a photo and index 1 opens the gallery.
                        compressPath = Environment.getExternalStorageDirectory()
                                .getPath() + "/sample_app/temp";
                        new File(compressPath).mkdirs();
                        compressPath += File.separator + "compress.jpg";
                        switch (index) {
                            case 0:
                                openCarcme();
                                break;
                            case 1:
                                chosePic();
                                break;
                            default:
                                break;
                        }
                    }
                })
                .show();
    }

    @Override
    public void onShowFileChooser(ValueCallback<Uri[]> uploadFiles) {
        // Array-callback file-input path; it behaves like openFileChooser, and its cancel handling
        // settles whichever callback is pending.
        valuesCallback = uploadFiles;
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles("拍照", "相册")
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                        if (isCancel) {
                            if (valueCallback != null) {
                                valueCallback.onReceiveValue(null);
                                valueCallback = null;
                            } else if (valuesCallback != null) {
                                valuesCallback.onReceiveValue(null);
                                valuesCallback = null;
                            }
                        }
                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        compressPath = Environment.getExternalStorageDirectory()
                                .getPath() + "/sample_app/temp";
                        new File(compressPath).mkdirs();
                        compressPath += File.separator + "compress.jpg";
                        switch (index) {
                            case 0:
                                openCarcme();
                                break;
                            case 1:
                                chosePic();
                                break;
                            default:
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * 判断是否存在SDcard
     *
     * @return 若true，存在SDcard；若false，不存在SDcard
     */
    public final boolean checkSDcard() {
        // Only a mounted external storage state returns true; every other state shows a toast and
        // returns false.
        boolean blJudge = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        if (!blJudge) {
            Toast.makeText(this, "请插入手机存储卡再使用本功能", Toast.LENGTH_SHORT).show();
        }
        return blJudge;
    }

    // 调用系统的拍照功能
    private void openCarcme() {
        // Builds photo/temp_ plus a 14-digit yyyyMMddHHmmss stamp plus .jpg under external
        // storage, so two captures in the same second share one name. The folder is created if
        // missing, and CameraProxy writes the photo to that path.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {// 检查手机是否存在sd卡
            SimpleDateFormat timeStampFormat = new SimpleDateFormat(
                    "yyyyMMddHHmmss");
            Date date = new Date(System.currentTimeMillis());
            File file = new File(Environment.getExternalStorageDirectory(), "photo");
            capturePath = file.getAbsolutePath() + "/temp_" + timeStampFormat.format(date) + ".jpg";
            if (!file.exists())
                file.mkdirs();
            cameraProxy.getPhoto2Camera(capturePath);

        } else {
            // Without mounted storage only a toast is shown and no capture starts.
            Toast.makeText(getApplicationContext(), "请确认已经插入SD卡",
                    Toast.LENGTH_LONG).show();
        }
    }

    // 调用系统的相册功能
    private void chosePic() {
        Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT); // "android.intent.action.GET_CONTENT"
        innerIntent.setType("image/*");
        Intent wrapperIntent = Intent.createChooser(innerIntent, null);
        startActivityForResult(wrapperIntent, FILE_CHOOSER_RESULT_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 相机相关的请求交给CameraProxy处理
        if (requestCode == CameraCore.REQUEST_TAKE_PHOTO || requestCode == 1003 ||
                requestCode == 1002 || requestCode == 1004 || requestCode == 1005
                || requestCode == 400) {
            // The listed codes belong to the camera flow and go to cameraProxy, which reports
            // through onSuccess or onFail; the gallery code is checked after this.
            cameraProxy.onResult(requestCode, resultCode, data);
        }
        // uri stays null on a cancel or when no data comes back. The single callback gets that
        // value as it is; the array callback gets a one-element array only when the result is OK,
        // and null otherwise.
        if (FILE_CHOOSER_RESULT_CODE == requestCode) {
            Uri uri = null;
            if (RESULT_OK == resultCode && null != data) {
                uri = data.getData();
            }
            if (valueCallback != null) {
                valueCallback.onReceiveValue(uri);
                valueCallback = null;
            } else if (valuesCallback != null) {
                valuesCallback.onReceiveValue(RESULT_OK == resultCode ? new Uri[]{uri} : null);
                valuesCallback = null;
            }

            return;
        }
    }

    @Override
    public void onSuccess(String filePath) {
        // The filePath argument is not used. Success is judged by whether capturePath exists on
        // disk, and the URI is built from it on the UI thread.
        if (new File(capturePath).exists()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Uri uri = Uri.fromFile(new File(capturePath));

                        // Emptied once consumed; openCarcme sets a new path before the next
                        // capture.
                        capturePath = "";

                        if (valueCallback != null) {
                            valueCallback.onReceiveValue(uri);
                            valueCallback = null;
                        } else if (valuesCallback != null) {
                            valuesCallback.onReceiveValue(new Uri[]{uri});
                            valuesCallback = null;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

        }
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Fixes with a non-zero error code are dropped without touching the flags, so a pending
        // one-shot waits for a good fix and a stopped trace keeps running until one arrives.
        if (aMapLocation != null) {
            if (aMapLocation.getErrorCode() == 0) {
                // GPSUtils.delta turns the AMap latitude and longitude into the lon and lat
                // entries given to the page, with longitude first in both calls.
                HashMap  map = GPSUtils.delta(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                // 转义地址，避免破坏JS字符串
                String address = String.valueOf(aMapLocation.getAddress())
                        .replace("\\", "\\\\").replace("'", "\\'");
                // Backslashes were doubled before quotes were escaped, so a'b becomes a\'b and the
                // added backslash is not doubled again; a null address becomes the text null. One
                // fix can call both locationCallBack and locationChanged when isOnce and isTrace
                // are both set.
                if(isOnce == true){
                    callH5("javascript:locationCallBack(" + map.get("lon") + "," + map.get("lat") +
                            ",'" + address + "')");
                    isOnce = false;
                }
                if(isTrace == true) {
                    callH5("javascript:locationChanged(" + map.get("lon") + "," +map.get("lat")+
                            ",'" + address + "')");
                }
                else{
                    // With tracking off, the client is stopped and destroyed after its first good
                    // fix, and locationClient is nulled so the next request creates a new one.
                    if (locationClient != null && locationClient.isStarted()) {
                        locationClient.unRegisterLocationListener(this);
                        locationClient.stopLocation();
                        if (null != locationClient) {
                            locationClient.onDestroy();
                            locationClient = null;
                        }
                    }
                }
            }
        }

    }

    public void setLocationOption(boolean b) {
    }

    /**
     * loadUrl is posted to the UI thread because callers include JavaScript bridge methods and
     * location callbacks. Both javascript: calls and plain page URLs, such as the login address
     * from logout, pass through here, and each is logged under the HTTP tag.
     */
    private void callH5(String js) {// 调用H5 JS方法
        Log.d("HTTP", js);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                wvH5.loadUrl(js);
            }
        });
    }

    /**
     * Black backdrop for fullscreen video; returning true from onTouchEvent consumes touches so
     * none reach the WebView beneath it.
     */
    static class FullscreenHolder extends FrameLayout {
        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(
                    android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }
    }

    /**
     * @param view     需要显示的自定义视图
     * @param callback 视图回调
     */
    private void showCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
        // 如果已经有自定义视图
        if (null != customView) {
            // Only one custom view is shown at a time: a second request is refused by telling its
            // callback that the view is already hidden.
            callback.onCustomViewHidden();
            return;
        }

        // The holder goes on the window's decor view, above the whole layout, and the status bar
        // is hidden; the callback is kept for hideCustomView.
        FrameLayout decor = (FrameLayout) getWindow().getDecorView();
        fullscreenContainer = new FullscreenHolder(this);
        fullscreenContainer.addView(view, COVER_SCREEN_PARAMS);
        decor.addView(fullscreenContainer, COVER_SCREEN_PARAMS);
        customView = view;
        setStatusBarVisibility(false);
        customViewCallback = callback;
    }

    private void hideCustomView() {
        // 隐藏自定义视图
        if (null == customView) {
            return;
        }

        // Reverses showCustomView: the status bar returns, the holder is removed, the fields are
        // cleared, and the stored callback is told before the WebView is made visible again.
        setStatusBarVisibility(true);
        FrameLayout decor = (FrameLayout) getWindow().getDecorView();
        decor.removeView(fullscreenContainer);
        fullscreenContainer = null;
        customView = null;
        customViewCallback.onCustomViewHidden();
        wvH5.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏或显示状态栏
     *
     * @param visible
     */
    private void setStatusBarVisibility(boolean visible) {
        // setFlags changes only the bits in the mask, so 0 clears FLAG_FULLSCREEN and the flag
        // itself sets it, leaving other window flags alone.
        int flag = visible ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setFlags(flag, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * 视频播放全屏
     **/
    private class X5WebChromeClient extends WebChromeClient {

        @Override
        public View getVideoLoadingProgressView() {
            // Returns an empty match-parent FrameLayout as the view shown while a video loads.
            FrameLayout frameLayout = new FrameLayout(H5Activity.this);
            frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            return frameLayout;
        }

        @Override
        public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback customViewCallback) {
            // Both fullscreen events go to the activity, so the decor view and the status bar are
            // handled in one place.
            H5Activity.this.showCustomView(view, customViewCallback);
        }

        @Override
        public void onHideCustomView() {
            H5Activity.this.hideCustomView();
        }

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled in priority order: leave fullscreen video, then go back in web history,
        // then close the activity; returning true keeps the default back action from also running.
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                if(customView != null) {
                    hideCustomView();
                }
                else if(wvH5.canGoBack()){
                    wvH5.goBack();
                }
                else{
                    finish();
                }
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
