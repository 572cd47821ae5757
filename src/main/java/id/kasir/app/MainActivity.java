/*
 * Single screen that hosts a full-window WebView running the bundled index.html, with JavaScript
 * and DOM storage turned on. It wires in Chrome for file inputs and Bridge for printing. The
 * static cb connects Chrome's picker launch with the result that comes back here. Back steps
 * through the page history before it leaves the activity.
 */
package id.kasir.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class MainActivity extends Activity {

  /**
   * Holds at most one pending file-chooser callback: Chrome sets it and onActivityResult clears
   * it.
   */
  public static ValueCallback<Uri[]> cb;
  private WebView webView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runtime request for the Bluetooth connect permission that Bridge needs. If the request
    // throws, startup simply continues.
    try { requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 1); } catch (Throwable t) {}

    // Window features must be requested before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setStatusBarColor(0xFFC9311F);

    webView = new WebView(this);
    WebSettings st = webView.getSettings();
    st.setJavaScriptEnabled(true);
    st.setDomStorageEnabled(true);
    try { webView.setWebChromeClient(new Chrome(this)); } catch (Throwable t) {}
    // Attached before loadUrl so the first page load already sees window.AndroidPrinter.
    try { Bridge.attach(webView, this); } catch (Throwable t) {}
    webView.loadUrl("file:///android_asset/index.html");

    FrameLayout root = new FrameLayout(this);
    // The root uses the status bar colour and fits system windows, so the inset area matches the
    // bar.
    root.setFitsSystemWindows(true);
    root.setBackgroundColor(0xFFC9311F);
    root.addView(webView);
    setContentView(root);
  }

  @Override
  protected void onActivityResult(int req, int res, Intent d) {
    super.onActivityResult(req, res, d);
    if (cb == null) return;
    try {
      // For camera results the returned intent is not used, because the photo always sits at the
      // fixed Cam URI; a cancelled capture answers null.
      if (req == 8) {
        if (res == RESULT_OK) {
          cb.onReceiveValue(new Uri[]{ Uri.parse("content://id.kasir.app.cam/cam.jpg") });
        } else {
          cb.onReceiveValue(null);
        }
      } else {
        // Picker results, including cancellation, are converted by parseResult into a URI array or
        // null.
        cb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, d));
      }
    } catch (Throwable t) {}
    // Cleared even when delivery threw, so the next chooser starts without a pending callback.
    cb = null;
  }

  @Override
  public void onBackPressed() {
    if (webView != null && webView.canGoBack()) webView.goBack();
    else super.onBackPressed();
  }
}
