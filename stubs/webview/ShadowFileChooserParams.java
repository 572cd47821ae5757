/*
 * Stand-in for the WebView provider, which Robolectric lacks: WebChromeClient.FileChooserParams
 * .parseResult turns a picker's result into the URIs handed to the page.
 */
package webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {

  @Implementation
  public static Uri[] parseResult(int resultCode, Intent data) {
    if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
    return new Uri[]{ data.getData() };
  }
}
