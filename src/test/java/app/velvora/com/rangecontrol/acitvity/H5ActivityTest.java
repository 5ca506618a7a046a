package app.velvora.com.rangecontrol.acitvity;

import android.content.Intent;
import android.webkit.WebView;

import app.velvora.com.rangecontrol.R;
import app.velvora.com.rangecontrol.views.X5ProgressWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class H5ActivityTest {
    private ActivityController<H5Activity> open(Intent intent) {
        return Robolectric.buildActivity(H5Activity.class, intent).setup();
    }

    private static Intent url(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), H5Activity.class).putExtra("url", url);
    }

    private static WebView page(H5Activity activity) {
        X5ProgressWebView x5 = (X5ProgressWebView) ((android.view.ViewGroup) activity.findViewById(R.id.llH5)).getChildAt(0);
        return (WebView) x5.getView();
    }

    @Test
    public void opensUrlAndRegistersBridge() {
        H5Activity activity = open(url("http://changan.example/login.html")).get();
        WebView page = page(activity);
        assertEquals("http://changan.example/login.html", shadowOf(page).getLastLoadedUrl());
        assertEquals(activity, shadowOf(page).getJavascriptInterface("native"));
    }
}
