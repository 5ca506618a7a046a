/*
 * Boots the app under Robolectric the way the launcher would, against a local ConfigServer. It
 * checks that the manifest application is App and that the launch intent resolves to
 * SettingsActivity. It then checks that the activity first shows a loading dialog, and that it
 * later replaces it with a picker whose first wheel lists the provinces served.
 */
package app.velvora.com.rangecontrol;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.velvora.com.rangecontrol.acitvity.SettingsActivity;

import com.sun.net.httpserver.HttpServer;

import configserver.ConfigServer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Starts the app as Android does: App from the manifest, then its launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherLoadsDivisionsAndOpensPicker() throws Exception {
        // Clears singletons left by earlier tests, so AppSetting and DbHelper are rebuilt for this
        // application.
        TestSupport.resetApp();
        // The test server must be running before setup(), because SettingsActivity starts loading
        // data during creation; finally always stops it.
        HttpServer server = ConfigServer.start();
        try {
            assertTrue(RuntimeEnvironment.getApplication() instanceof App);
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage("app.velvora.com.rangecontrol");
            // Confirms the manifest's launcher entry rather than starting SettingsActivity by
            // class.
            assertEquals(SettingsActivity.class.getName(), launch.getComponent().getClassName());

            Robolectric.buildActivity(SettingsActivity.class, launch).setup();
            // The loading dialog is the first dialog shown after setup.
            Dialog loading = ShadowDialog.getShownDialogs().get(0);
            assertEquals("正在加载数据",
                    ((TextView) loading.findViewById(R.id.id_tv_loadingmsg)).getText().toString());

            // The data loads off the main thread, so the test waits until an AlertDialog has been
            // posted and shown.
            TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertTrue(!loading.isShowing());
            AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
            // The first NumberPicker found in the dialog is the province wheel.
            NumberPicker provinces = TestSupport.wheels(picker).get(0);
            assertNotNull(provinces.getDisplayedValues());
            // The expected names are the provinces that ConfigServer serves, in order.
            assertEquals(Arrays.asList("河北省", "山西省"), Arrays.asList(provinces.getDisplayedValues()));
        } finally {
            server.stop(0);
        }
    }
}
