/*
 * An X5 WebView with JavaScript and DOM storage enabled and a thin horizontal progress bar along
 * its top edge. It forwards page events to an OnWebViewCallback set by the host. The WebViewClient
 * reports URL loads and errors. The WebChromeClient drives the progress bar, and reports progress,
 * titles and both forms of file-input request. Every forward first checks for a null callback, so
 * events before setCallback are dropped. The one exception is the progress bar, which always
 * updates.
 */
package app.velvora.com.rangecontrol.views;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * 带顶部进度条的X5 WebView，页面事件交给OnWebViewCallback
 */
public class X5ProgressWebView extends WebView {
    private final ProgressBar progressBar;
    private OnWebViewCallback callback;

    public X5ProgressWebView(Context context) {
        super(context);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // Converts 3 dp to pixels. With a density of 2.0 this gives 6 px, and with 2.75 it gives 8
        // px after truncation.
        int height = (int) (3 * context.getResources().getDisplayMetrics().density);
        // Adding the bar as a child view draws it over the page's top edge.
        addView(progressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (callback != null) {
                    callback.onUrlCallback(url);
                }
                // Returning false lets the web view load the URL itself; the callback only
                // observes it.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (callback != null) {
                    callback.onReceivedError();
                }
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar hides when progress reaches 100 and shows again as soon as a lower value
                // arrives, for example when a new page starts loading.
                progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
                String url = view.getUrl();
                // Progress is only reported once the view has a URL, so early callbacks with a
                // null URL go only to the bar.
                if (callback != null && url != null) {
                    callback.onLoadCallback(url, newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (callback != null) {
                    callback.onReceivedTitle(title);
                }
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
                if (callback != null) {
                    callback.openFileChooser(uploadFile);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Returning false tells the web view no chooser was opened. Returning true passes
                // responsibility for calling filePathCallback to the host.
                if (callback == null) {
                    return false;
                }
                callback.onShowFileChooser(filePathCallback);
                return true;
            }
        });
    }

    public void setCallback(OnWebViewCallback callback) {
        this.callback = callback;
    }

    /**
     * The host's hooks for page events; both file chooser methods receive the web view's callback,
     * and the host must complete it.
     */
    public interface OnWebViewCallback {
        void onUrlCallback(String url);

        void onLoadCallback(String url, int progress);

        void onReceivedError();

        void onReceivedTitle(String title);

        void openFileChooser(ValueCallback<Uri> uploadFile);

        void onShowFileChooser(ValueCallback<Uri[]> uploadFiles);
    }
}
