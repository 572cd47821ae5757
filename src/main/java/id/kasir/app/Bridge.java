/*
 * Gives the page's JavaScript access, as window.AndroidPrinter, to the system Bluetooth settings,
 * to opening a URL in another app, to listing paired devices and to sending bytes to a device by
 * address. The page usually calls list first, takes an address from its output and passes it to
 * print with the Base64 payload. Every method catches all throwables, so failures come back as
 * strings or are silently dropped rather than reaching the caller.
 */
package id.kasir.app;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.OutputStream;
import java.util.UUID;

public class Bridge {

  private Activity activity;

  public Bridge(Activity a) { activity = a; }

  /* tempel ke WebView agar window.AndroidPrinter terbuka */
  public static void attach(WebView w, Activity a) {
    w.addJavascriptInterface(new Bridge(a), "AndroidPrinter");
  }

  @JavascriptInterface
  public void btSettings() {
    try {
      Intent i = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      activity.startActivity(i);
    } catch (Throwable t) {}
  }

  @JavascriptInterface
  public void open(String url) {
    try {
      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      activity.startActivity(i);
    } catch (Throwable t) {}
  }

  @JavascriptInterface
  public String list() {
    try {
      BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
      // A leading '!' marks a status such as "!nobt" or "!off", so it cannot be confused with the
      // device lines built below.
      if (a == null) return "!nobt";
      if (!a.isEnabled()) return "!off";
      StringBuilder sb = new StringBuilder();
      for (BluetoothDevice d : a.getBondedDevices()) {
        // Each paired device becomes one "name TAB address NEWLINE" line. With no paired devices
        // the result is the empty string.
        sb.append(d.getName()).append('\t').append(d.getAddress()).append('\n');
      }
      return sb.toString();
    } catch (Throwable t) { return "!err"; }
  }

  @JavascriptInterface
  public String print(String addr, String b64) {
    BluetoothSocket sock = null;
    try {
      BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
      if (a == null) return "Bluetooth tidak tersedia";
      // An address the adapter rejects throws here; the catch below turns it into the returned
      // message.
      BluetoothDevice d = a.getRemoteDevice(addr);
      sock = d.createRfcommSocketToServiceRecord(
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
      sock.connect();
      // Decoding happens after the connection is made, so bad Base64 still opens and then closes
      // the socket.
      byte[] data = Base64.decode(b64, Base64.DEFAULT);
      OutputStream os = sock.getOutputStream();
      os.write(data);
      os.flush();
      // Waits 400 ms after the flush so the written bytes can go out before the link is closed.
      Thread.sleep(400);
      sock.close();
      return "OK";
    } catch (Throwable t) {
      // Closes a socket left open by a failed connect or write; errors from closing are ignored.
      try { if (sock != null) sock.close(); } catch (Throwable x) {}
      // The caller gets the exception's text instead of "OK".
      return t.toString();
    }
  }
}
