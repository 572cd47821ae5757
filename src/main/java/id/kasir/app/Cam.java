/*
 * Content provider that backs the camera capture URI used by Chrome: the camera app writes the
 * photo through it, and the WebView later reads it back. Every request maps to cam.jpg in the
 * app's cache directory, so each capture overwrites the previous one. The other operations do
 * nothing, and the reported type is always image/jpeg.
 */
package id.kasir.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class Cam extends ContentProvider {

  public boolean onCreate() { return true; }

  /**
   * The URI's path is ignored, so any path under this provider opens the same file.
   */
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File f = new File(getContext().getCacheDir(), "cam.jpg");
    // Converts a mode string such as "w" or "r" into the open flags the camera and WebView
    // request.
    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
  }

  public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
  public Uri insert(Uri u, ContentValues v) { return null; }
  public int delete(Uri u, String s, String[] a) { return 0; }
  public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  public String getType(Uri u) { return "image/jpeg"; }
}
