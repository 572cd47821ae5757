/*
 * Robolectric tests that drive MainActivity, its WebView and the "AndroidPrinter" bridge the page
 * calls: loading the page, back navigation, the file chooser's camera and picker paths, and
 * Bluetooth listing, printing and launching other apps. start builds a fresh activity per test and
 * finds the WebView and bridge through the view tree. Chooser answers arrive through the page
 * callback into answers. MainActivity.cb is static, so clear resets it after each test so a
 * pending chooser cannot leak into the next one.
 */
package id.kasir.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private MainActivity activity;
  private WebView webView;
  private Bridge bridge;
  private final List<Uri[]> answers = new ArrayList<>();
  /**
   * Every answer is appended, null included, so answers.get(n) is the n-th callback call, not the
   * n-th picked file.
   */
  private final ValueCallback<Uri[]> page = answers::add;

  @Before
  public void start() {
    // Granted before the activity is built, so Bluetooth calls through the bridge run with the
    // permission already held.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Assumes the content view's first child is a ViewGroup whose first child is the WebView; a
    // layout change would break this cast.
    ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    webView = (WebView) root.getChildAt(0);
    bridge = (Bridge) shadowOf(webView).getJavascriptInterface("AndroidPrinter");
  }

  @After
  public void clear() { MainActivity.cb = null; }

  @Test
  public void startLoadsThePageFullWindow() throws Exception {
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.getLayoutParams().width);
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.getLayoutParams().height);
    assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
    assertTrue(webView.getSettings().getJavaScriptEnabled());
    assertTrue(webView.getSettings().getDomStorageEnabled());
    assertNotNull(bridge);
    assertTrue(shadowOf(webView).getWebChromeClient() instanceof Chrome);
    // The activity still requests BLUETOOTH_CONNECT even though it was granted up front.
    assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_CONNECT),
        Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    // Checks that the bundled page actually calls the bridge by the name registered on the
    // WebView.
    try (InputStream in = activity.getAssets().open("index.html")) {
      assertTrue(new String(in.readAllBytes(), "UTF-8").contains("AndroidPrinter.print("));
    }
  }

  @Test
  public void backStepsThroughHistoryThenLeaves() {
    // With history available, back calls goBack once and keeps the activity open; without it, back
    // finishes the activity.
    shadowOf(webView).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadowOf(webView).setCanGoBack(false);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  /**
   * Opens the chooser as the page would: a single image, with the camera requested when capture is
   * true. Whatever createIntent returns is what the activity may launch. The result is the next
   * activity started for a result.
   */
  private IntentForResult choose(boolean capture, Intent picker) {
    assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, new WebChromeClient.FileChooserParams() {
      public int getMode() { return MODE_OPEN; }
      public String[] getAcceptTypes() { return new String[]{ "image/*" }; }
      public boolean isCaptureEnabled() { return capture; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return picker; }
    }));
    return shadowOf(activity).getNextStartedActivityForResult();
  }

  @Test
  public void cameraWritesThroughCamAndHandsThePageItsUri() throws Exception {
    Uri cam = Uri.parse("content://id.kasir.app.cam/cam.jpg");
    // The camera path is expected to ignore the params intent, so null is passed.
    IntentForResult started = choose(true, null);
    assertEquals(8, started.requestCode);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
    assertEquals(cam, started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    // Writing through the resolver to the EXTRA_OUTPUT URI stands in for the camera app; reading
    // it back after RESULT_OK shows the page receives the same URI.
    try (OutputStream out = activity.getContentResolver().openOutputStream(cam)) {
      out.write(new byte[]{ 1, 2, 3 });
    }
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
    assertArrayEquals(new Uri[]{ cam }, answers.get(0));
    try (InputStream in = activity.getContentResolver().openInputStream(answers.get(0)[0])) {
      assertArrayEquals(new byte[]{ 1, 2, 3 }, in.readAllBytes());
    }

    started = choose(true, null);
    // A cancel gives the page null, which parseResult returns for any result code other than
    // RESULT_OK, and the stored callback is dropped.
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    assertNull(answers.get(1));
    assertNull(MainActivity.cb);
  }

  @Test
  public void pickerStartsTheParamsIntentAndAnswersAPendingOneWithNull() {
    Intent picker = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
    // The first call only launches the picker, so nothing is answered yet.
    choose(false, picker);
    assertTrue(answers.isEmpty());
    // A second chooser while one is pending answers the old callback with null first, then starts
    // the picker again with request code 7.
    IntentForResult started = choose(false, picker);
    assertNull(answers.get(0));
    assertSame(picker, started.intent);
    assertEquals(7, started.requestCode);
    Uri picked = Uri.parse("content://media/external/images/1");
    // The picked URI reaches the page as a one-element array through parseResult.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
    assertArrayEquals(new Uri[]{ picked }, answers.get(1));
  }

  private BluetoothDevice device(String name, String address) {
    BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
    shadowOf(d).setName(name);
    return d;
  }

  @Test
  public void listGivesPairedDevicesOrAStatus() {
    ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
    adapter.setEnabled(true);
    adapter.setBondedDevices(new LinkedHashSet<>(Arrays.asList(
        device("RPP02", "00:11:22:33:44:55"), device("Kasir2", "66:77:88:99:AA:BB"))));
    // Each paired device becomes "name TAB address NEWLINE" in the adapter's order; the
    // LinkedHashSet fixes that order for the comparison.
    assertEquals("RPP02\t00:11:22:33:44:55\nKasir2\t66:77:88:99:AA:BB\n", bridge.list());
    adapter.setEnabled(false);
    // Status replies start with "!" so the page can tell them apart from a device list: "!off"
    // when disabled, "!nobt" when unsupported.
    assertEquals("!off", bridge.list());
    ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    assertEquals("!nobt", bridge.list());
  }

  @Test
  public void printSendsTheDecodedBytesToThePrinter() throws Exception {
    // The test reads the printed bytes from this socket's output sink, so the bridge's output must
    // reach the socket Robolectric returns for this address and UUID.
    BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    byte[] text = "Total 12.000\n".getBytes("UTF-8");
    assertEquals("OK", bridge.print("00:11:22:33:44:55", Base64.encodeToString(text, Base64.DEFAULT)));
    InputStream sink = shadowOf(socket).getOutputStreamSink();
    // available() is taken as the full count of bytes the bridge wrote.
    byte[] got = new byte[sink.available()];
    sink.read(got);
    assertArrayEquals(text, got);

    // On failure, print returns the exception text instead of "OK", so a bad address yields a
    // string starting with the exception's class name.
    assertTrue(bridge.print("bad", "AA==").startsWith("java.lang.IllegalArgumentException"));
    ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    assertEquals("Bluetooth tidak tersedia", bridge.print("00:11:22:33:44:55", "AA=="));
  }

  @Test
  public void settingsAndOpenStartOtherApps() {
    bridge.btSettings();
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.getAction());
    // Both launches carry FLAG_ACTIVITY_NEW_TASK; the bridge starts these activities with that
    // flag.
    assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    bridge.open("sms:?body=Total%2012.000");
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse("sms:?body=Total%2012.000"), view.getData());
    assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }
}
