/*
 * Answers file inputs on the page. It parks WebView's callback in MainActivity.cb and starts
 * either the camera (request 8), writing to the Cam provider URI, or the chooser WebView built
 * (request 7). MainActivity.onActivityResult then delivers the result and clears cb.
 */
package id.kasir.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class Chrome extends WebChromeClient {

  private Activity activity;

  public Chrome(Activity a) { activity = a; }

  @Override
  public boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> cb, FileChooserParams p) {
    try {
      // A still-pending callback is answered with null first, so every callback WebView hands over
      // gets exactly one reply.
      if (MainActivity.cb != null) MainActivity.cb.onReceiveValue(null);
      MainActivity.cb = cb;

      if (p.isCaptureEnabled()) {
        Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("content://id.kasir.app.cam/cam.jpg"));
        // The camera app needs write permission on the provider URI to store the photo there.
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(it, 8);
      } else {
        activity.startActivityForResult(p.createIntent(), 7);
      }
      // Returning true commits this client to calling cb later.
      return true;
    } catch (Throwable t) {
      // On failure cb is dropped and false is returned, so WebView handles the cancellation
      // itself.
      MainActivity.cb = null;
      return false;
    }
  }
}
