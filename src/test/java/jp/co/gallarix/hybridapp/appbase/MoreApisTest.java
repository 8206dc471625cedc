package jp.co.gallarix.hybridapp.appbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The launcher, utilities, media, image and geolocation APIs through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class MoreApisTest {
  ActivityController<BaseActivity> controller;
  BaseActivity activity;
  Page page;
  HttpServer server;
  String http;
  /**
   * Written by the server's handler thread and read by the test thread, hence volatile.
   */
  volatile String uploaded;
  /**
   * Holds the /slow handler until stopServer counts it down.
   */
  final CountDownLatch release = new CountDownLatch(1);
  /**
   * A cached pool gives each exchange its own thread, so a /slow response held open does not block
   * the next request.
   */
  final ExecutorService handlers = Executors.newCachedThreadPool();

  @Before
  public void startApp() throws Exception {
    controller = AppDriver.start(AppDriver.launcherIntent());
    activity = controller.get();
    page = new Page(activity).startSession();
    // Port 0 lets the system pick a free loopback port; the real port is read back after start.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/file", exchange -> {
      byte[] body = "downloaded body".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.createContext("/secret", exchange -> {
      // A length of -1 tells HttpServer that the 401 has no body.
      exchange.sendResponseHeaders(401, -1);
      exchange.close();
    });
    server.createContext("/upload", exchange -> {
      // Records the Content-Type header, which carries the multipart boundary, then a newline and
      // the whole request body.
      uploaded = exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
          + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      byte[] body = "thanks".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(201, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    // A response that sends one byte, then holds until the test ends.
    server.createContext("/slow", exchange -> {
      // A length of 0 means a chunked body of unknown size, so the client gets the headers and one
      // byte while the transfer stays open.
      exchange.sendResponseHeaders(200, 0);
      exchange.getResponseBody().write('x');
      exchange.getResponseBody().flush();
      try {
        release.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      exchange.close();
    });
    server.setExecutor(handlers);
    server.start();
    http = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stopServer() {
    // The latch is released first so the held /slow handler can finish before the server stops and
    // its threads are interrupted.
    release.countDown();
    server.stop(0);
    handlers.shutdownNow();
  }

  @Test
  public void launcherStartsActivitiesAsAsked() throws Exception {
    ShadowActivity shadow = shadowOf(activity);
    page.init("launcher", "l1");
    // canOpenUrl answers false for this URL in the test environment; the boolean is the reply's
    // last argument.
    page.invoke("l1", "canOpenUrl", "t1", "{\"url\":\"https://example.com\"}");
    assertTrue(page.reply("l1", "t1").endsWith(", false);"));
    // The headers go into the intent as a Bundle under com.android.browser.headers.
    page.invoke("l1", "openUrl", "t2", "{\"url\":\"https://example.com/x\",\"headers\":{\"X-Key\":\"v\"}}");
    page.reply("l1", "t2");
    Intent view = shadow.getNextStartedActivity();
    assertEquals("https://example.com/x", view.getDataString());
    assertEquals("v", view.getBundleExtra("com.android.browser.headers").getString("X-Key"));
    // Without a url, openUrl is answered with error code 1.
    page.invoke("l1", "openUrl", "t3", "{}");
    assertTrue(page.error("l1", "t3").contains("{\"code\":1}"));

    // Flag names map to the Intent.FLAG_ constants of the same name, and each extra is put with
    // the type its entry names.
    page.invoke("l1", "startActivity", "t4", "{\"action\":\"android.intent.action.VIEW\",\"data\":\"content://x/1\","
        + "\"type\":\"image/png\",\"flags\":[\"ACTIVITY_NEW_TASK\"],"
        + "\"extras\":[{\"type\":\"String\",\"name\":\"s\",\"value\":\"v\"},{\"type\":\"Integer\",\"name\":\"i\",\"value\":3}]}");
    page.reply("l1", "t4");
    Intent started = shadow.getNextStartedActivity();
    assertEquals("content://x/1", started.getDataString());
    assertEquals("image/png", started.getType());
    // Masked so that other flags on the intent do not affect the check.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    assertEquals("v", started.getStringExtra("s"));
    assertEquals(3, started.getIntExtra("i", 0));

    // With requestForResult set, the reply carries the data of the activity's result.
    page.invoke("l1", "startActivity", "t5", "{\"action\":\"pick\",\"requestForResult\":true}");
    ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
    assertEquals("pick", forResult.intent.getAction());
    // An extra with no value is left out of the result.
    shadow.receiveResult(forResult.intent, Activity.RESULT_OK,
        new Intent().setData(Uri.parse("content://x/2")).putExtra("none", (String) null));
    // The result's data URI comes back with a backslash before each slash, as the JSON writer
    // produces it.
    assertTrue(page.reply("l1", "t5").contains("\"data\":\"content:\\/\\/x\\/2\""));
    // An unknown flag name fails the whole call with error code 1.
    page.invoke("l1", "startActivity", "t6", "{\"action\":\"pick\",\"flags\":[\"NO_SUCH_FLAG\"]}");
    assertTrue(page.error("l1", "t6").contains("{\"code\":1}"));
  }

  @Test
  public void utilitiesDownloadUploadAndUnzip() throws Exception {
    page.init("utilities", "u1");
    page.answer = "true";
    page.invoke("u1", "download", "t1", "{\"source\":\"" + http + "/file\",\"destination\":\"file:///cache/got.txt\"}");
    assertTrue(page.reply("u1", "t1").contains("\"httpStatus\":200"));
    assertEquals("downloaded body", new String(Files.readAllBytes(new File(activity.getCacheDir(), "got.txt").toPath()), StandardCharsets.UTF_8));
    // The text downloaded body is 15 bytes in UTF-8, so a progress report of 15 covers the whole
    // body.
    page.await("'onDownloadProgress'", "\"current\":15");
    page.invoke("u1", "download", "t2", "{\"source\":\"" + http + "/secret\"}");
    // The 401 from /secret is answered with error code 1004.
    assertTrue(page.error("u1", "t2").contains("{\"code\":1004}"));
    page.invoke("u1", "download", "t3", "{}");
    // Without a source, download is answered with error code 1.
    assertTrue(page.error("u1", "t3").contains("{\"code\":1}"));

    Files.write(new File(activity.getCacheDir(), "part.txt").toPath(), "part body".getBytes(StandardCharsets.UTF_8));
    page.invoke("u1", "upload", "t4", "{\"destination\":\"" + http + "/upload\",\"source\":{\"path\":\"file:///cache/part.txt\","
        + "\"name\":\"field\",\"filename\":\"f.txt\",\"contentType\":\"text/plain\"}}");
    String reply = page.reply("u1", "t4");
    assertTrue(reply, reply.contains("\"httpStatus\":201") && reply.contains("\"response\":\"thanks\""));
    // uploaded starts with the request's Content-Type, which has to name the multipart boundary.
    assertTrue(uploaded, uploaded.startsWith("multipart/form-data; boundary="));
    assertTrue(uploaded, uploaded.contains("Content-Disposition: form-data; name=\"field\"; filename=\"f.txt\"")
        && uploaded.contains("Content-Type: text/plain") && uploaded.contains("part body"));
    // A base64 part ends, padding included, before its closing CRLF.
    page.invoke("u1", "upload", "t6", "{\"destination\":\"" + http + "/upload\",\"source\":{\"name\":\"b\",\"data\":\"abcd\",\"base64\":true}}");
    page.reply("u1", "t6");
    // The app encodes the data itself, since abcd in base64 is YWJjZA==, and the blank line before
    // it ends the part's headers.
    assertTrue(uploaded, uploaded.contains("\r\n\r\nYWJjZA==\r\n\r\n--"));

    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(activity.getCacheDir(), "a.zip")))) {
      out.putNextEntry(new ZipEntry("dir/z.txt"));
      out.write("zipped".getBytes(StandardCharsets.UTF_8));
    }
    page.invoke("u1", "unzip", "t5", "{\"source\":\"file:///cache/a.zip\",\"destination\":\"file:///files/out\"}");
    page.reply("u1", "t5");
    assertEquals("zipped", new String(Files.readAllBytes(new File(activity.getFilesDir(), "out/dir/z.txt").toPath()), StandardCharsets.UTF_8));
    // The expected source text has each slash escaped with a backslash, as the JSON writer
    // produces it.
    page.await("'onUnzipProgress'", "\"current\":0", "\"source\":\"file:\\/\\/", "\\/cache\\/a.zip\"");
  }

  @Test
  public void cancelledTransfersAnswerAtOnceAndLeaveTheNextOneAlone() throws Exception {
    page.init("utilities", "u1");
    page.answer = "true";
    page.invoke("u1", "download", "t1", "{\"source\":\"" + http + "/slow\"}");
    // /slow sends one byte and then holds, so progress stops at 1 while the download stays open.
    page.await("'onDownloadProgress'", "\"current\":1");
    page.invoke("u1", "cancelDownload", "t2", null);
    page.reply("u1", "t2");
    // Cancelling answers the pending download at once with error code 1003, without waiting for
    // the held response.
    assertTrue(page.error("u1", "t1").contains("{\"code\":1003}"));
    page.invoke("u1", "download", "t3", "{\"source\":\"" + http + "/file\"}");
    assertTrue(page.reply("u1", "t3").contains("\"httpStatus\":200"));

    // One upload at a time; a cancelled one answers at once and the next one goes through.
    page.invoke("u1", "upload", "t4", "{\"destination\":\"" + http + "/slow\",\"source\":{\"data\":\"a\"}}");
    // Waits until the upload to /slow reports progress, so it is in flight when the second upload
    // arrives.
    page.await("'onUploadProgress'", "\"length\"");
    page.invoke("u1", "upload", "t5", "{\"destination\":\"" + http + "/upload\",\"source\":{\"data\":\"b\"}}");
    // A second upload while one is running is refused with error code 1000.
    assertTrue(page.error("u1", "t5").contains("{\"code\":1000}"));
    page.invoke("u1", "cancelUpload", "t6", null);
    page.reply("u1", "t6");
    // The cancelled upload is answered with 1003, and t7 below shows that the upload slot is free
    // again.
    assertTrue(page.error("u1", "t4").contains("{\"code\":1003}"));
    page.invoke("u1", "upload", "t7", "{\"destination\":\"" + http + "/upload\",\"source\":{\"data\":\"c\"}}");
    assertTrue(page.reply("u1", "t7").contains("\"httpStatus\":201"));
  }

  @Test
  public void imageResizeAppliesExifOrientation() throws Exception {
    File jpeg = new File(activity.getCacheDir(), "in.jpg");
    // A 40x20 JPEG marked ORIENTATION_ROTATE_90 shows as 20x40 once turned, so the requested 10x20
    // keeps that 1:2 ratio.
    ImageIO.write(new java.awt.image.BufferedImage(40, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
    ExifInterface exif = new ExifInterface(jpeg);
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
    exif.saveAttributes();
    page.init("image", "i1");
    page.invoke("i1", "resize", "t1", "{\"inputPath\":\"file:///cache/in.jpg\",\"outputPath\":\"file:///cache/out.jpg\",\"width\":10,\"height\":20}");
    String reply = page.reply("i1", "t1");
    assertTrue(reply, reply.contains("\"width\":10") && reply.contains("\"height\":20"));
    assertTrue(new File(activity.getCacheDir(), "out.jpg").isFile());
    // Without inputPath, resize is answered with error code 1.
    page.invoke("i1", "resize", "t2", "{\"width\":10}");
    assertTrue(page.error("i1", "t2").contains("{\"code\":1}"));
    // Without an output path the whole PNG comes back as data, up to its IEND chunk's CRC.
    page.invoke("i1", "resize", "t3", "{\"inputPath\":\"file:///cache/in.jpg\",\"width\":10,\"format\":1}");
    byte[] data = Base64.decode(result(page.reply("i1", "t3")).getString("data"), Base64.DEFAULT);
    // A PNG ends with the IEND type followed by its 4-byte CRC, so the 4 bytes that start 8 from
    // the end have to spell IEND.
    assertEquals("IEND", new String(data, data.length - 8, 4, StandardCharsets.US_ASCII));

    // Orientation 5 (transpose) puts the stored left half at the top, 7 (transverse) at the bottom.
    java.awt.image.BufferedImage halves = new java.awt.image.BufferedImage(60, 40, java.awt.image.BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics left = halves.getGraphics();
    left.setColor(java.awt.Color.RED);
    left.fillRect(0, 0, 30, 40);
    for (int orientation : new int[] {5, 7}) {
      ImageIO.write(halves, "jpg", jpeg);
      exif = new ExifInterface(jpeg);
      exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
      exif.saveAttributes();
      // Either turn makes the 60x40 image 40x60, so a width of 40 keeps it at full size.
      page.invoke("i1", "resize", "t" + orientation, "{\"inputPath\":\"file:///cache/in.jpg\",\"width\":40,\"format\":1}");
      byte[] png = Base64.decode(result(page.reply("i1", "t" + orientation)).getString("data"), Base64.DEFAULT);
      // Point (20,10) lies in the top part of the turned image. Shifting by 16 and masking with
      // 0xff takes the red channel, which is above 128 only where the red half landed.
      int top = ImageIO.read(new java.io.ByteArrayInputStream(png)).getRGB(20, 10);
      assertEquals(orientation == 5, (top >> 16 & 0xff) > 128);
    }
  }

  /**
   * Cuts the JSON object out of a reply script, from its first '{' to its last '}', so it only
   * fits replies whose result is an object.
   */
  static JSONObject result(String reply) throws Exception {
    return new JSONObject(reply.substring(reply.indexOf('{'), reply.lastIndexOf('}') + 1));
  }

  /** The device's media store, as far as pickup and savePhoto use it. */
  public static class MediaStoreProvider extends ContentProvider {
    /**
     * The test sets this before use; every openFile call opens this file, whatever the URI.
     */
    static File file;
    /**
     * A copy of the values from the latest insert; update merges into it, so an insert must come
     * first.
     */
    static ContentValues inserted;
    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri uri, ContentValues values) { inserted = new ContentValues(values); return Uri.withAppendedPath(uri, "1"); }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
      // parseMode turns the requested mode string into ParcelFileDescriptor flags, so a write mode
      // writes into file.
      return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
    @Override public int update(Uri uri, ContentValues values, String s, String[] a) { inserted.putAll(values); return 1; }
    /**
     * Every query answers with one row whose mime_type is image/png, whatever it asks for.
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
      MatrixCursor cursor = new MatrixCursor(new String[] {"mime_type"});
      cursor.addRow(new Object[] {"image/png"});
      return cursor;
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
  }

  @Test
  public void mediaPickupReadsTheChosenFileAndSavePhotoInsertsIntoTheMediaStore() throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(new java.awt.image.BufferedImage(5, 3, java.awt.image.BufferedImage.TYPE_BYTE_GRAY), "png", png);
    MediaStoreProvider.file = new File(activity.getCacheDir(), "picked.png");
    Files.write(MediaStoreProvider.file.toPath(), png.toByteArray());
    Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    ShadowActivity shadow = shadowOf(activity);
    page.init("media", "m1");
    // With requestAsData the reply carries the picked file's bytes as base64 without line breaks,
    // together with the image's size.
    page.invoke("m1", "pickup", "t1", "{\"mimeType\":\"image/png\",\"requestAsData\":true}");
    ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
    // The picker is ACTION_OPEN_DOCUMENT, started for a result.
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
    shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/7")));
    JSONObject picked = result(page.reply("m1", "t1"));
    assertEquals(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), picked.getString("data"));
    assertEquals(5, picked.getInt("width"));
    assertEquals(3, picked.getInt("height"));
    page.invoke("m1", "pickup", "t2", "{}");
    pick = shadow.getNextStartedActivityForResult();
    // A cancelled picker is answered with error code 1000.
    shadow.receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
    assertTrue(page.error("m1", "t2").contains("{\"code\":1000}"));

    MediaStoreProvider.file = new File(activity.getCacheDir(), "store.png");
    // The photo's bytes reach MediaStoreProvider.file through openFile.
    page.invoke("m1", "savePhoto", "t3", "{\"data\":\"" + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "\"}");
    page.reply("m1", "t3");
    assertArrayEquals(png.toByteArray(), Files.readAllBytes(MediaStoreProvider.file.toPath()));
    assertEquals("image/png", MediaStoreProvider.inserted.getAsString("mime_type"));
    assertEquals(Integer.valueOf(0), MediaStoreProvider.inserted.getAsInteger("is_pending"));
    // Without data, savePhoto is answered with error code 1.
    page.invoke("m1", "savePhoto", "t4", "{}");
    assertTrue(page.error("m1", "t4").contains("{\"code\":1}"));

    // A permission dialog that is dismissed grants nothing: no picker, an error.
    page.invoke("m1", "pickup", "t5", "{\"mimeType\":[\"image/png\"]}");
    AppDriver.await(() -> shadow.getLastRequestedPermission() != null);
    // Empty permission and result arrays, under the request's own code, are passed as the dialog's
    // answer.
    activity.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode, new String[0], new int[0]);
    assertTrue(page.error("m1", "t5").contains("{\"code\":1005}"));
  }

  @Test
  public void geolocationWaitsForThePermissionThenAnswersThePosition() throws Exception {
    LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    // Location and both providers are switched on so that a request can be served once permission
    // is given.
    shadowOf(lm).setLocationEnabled(true);
    shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    page.init("geolocation", "g1");
    page.invoke("g1", "getAuthorizationStatus", "t1", null);
    // With location on but no permission granted yet, the status is 4.
    assertTrue(page.reply("g1", "t1").endsWith(", 4);"));

    page.invoke("g1", "getCurrentPosition", "t2", "{}");
    // getCurrentPosition asks for fine location first, and its reply waits until the permission
    // result arrives.
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
    shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
    // 0 is PERMISSION_GRANTED; the grant is also set on the application so later permission checks
    // pass.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
    // pump runs the queued work before the fix is simulated.
    page.pump();
    Location location = new Location(LocationManager.NETWORK_PROVIDER);
    location.setLatitude(35.5);
    location.setLongitude(139.25);
    location.setTime(System.currentTimeMillis());
    shadowOf(lm).simulateLocation(location);
    String reply = page.reply("g1", "t2");
    assertTrue(reply, reply.contains("\"latitude\":35.5") && reply.contains("\"longitude\":139.25"));
    page.invoke("g1", "clearWatch", "t3", "{\"watchId\":9}");
    // clearWatch for a watchId that was never started is answered with error code 1.
    assertTrue(page.error("g1", "t3").contains("{\"code\":1}"));
  }

  /**
   * Builds a network fix with the given horizontal and vertical accuracy, stamped with the current
   * wall-clock time.
   */
  static Location fix(float accuracy, float verticalAccuracy) {
    Location location = new Location(LocationManager.NETWORK_PROVIDER);
    location.setAccuracy(accuracy);
    location.setVerticalAccuracyMeters(verticalAccuracy);
    location.setTime(System.currentTimeMillis());
    return location;
  }

  @Test
  public void geolocationAnswersOnceAndEndsReplacedAndPausedWatches() throws Exception {
    LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(lm).setLocationEnabled(true);
    shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    // Granted up front, so the calls reach the location manager without a permission request.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    page.init("geolocation", "g1");
    page.invoke("g1", "getCurrentPosition", "t1", "{\"timeout\":3000}");
    shadowOf(lm).simulateLocation(fix(5, 12));
    // accuracy comes from the horizontal value and altitudeAccuracy from the vertical one.
    JSONObject coords = result(page.reply("g1", "t1")).getJSONObject("coords");
    assertEquals(5, coords.getDouble("accuracy"), 0);
    assertEquals(12, coords.getDouble("altitudeAccuracy"), 0);
    // Runs the clock past the 3000 ms timeout. No second answer naming t1 may appear, so the
    // timeout does not fire once the fix has been answered.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    page.pump();
    assertFalse(String.join("\n", page.scripts).contains("\"t1\""));

    // A watchId used again goes on with the new watch only, so clearWatch ends it.
    page.invoke("g1", "watchPosition", "t2", "{\"watchId\":1,\"interval\":1}");
    page.invoke("g1", "watchPosition", "t3", "{\"watchId\":1,\"interval\":1}");
    page.invoke("g1", "clearWatch", "t4", "{\"watchId\":1}");
    page.await("'onWatchStop'", "{\"watchId\":1}");
    shadowOf(lm).simulateLocation(fix(5, 12));
    page.pump();
    // The fix after clearWatch reaches no watch, so the first watch under id 1 was dropped when it
    // was replaced rather than kept running.
    assertFalse(String.join("\n", page.scripts).contains("onWatchPosition"));

    // Pausing the app ends every watch.
    for (int id = 1; id <= 3; id++) {
      page.invoke("g1", "watchPosition", "w" + id, "{\"watchId\":" + id + ",\"interval\":1}");
    }
    shadowOf(lm).simulateLocation(fix(5, 12));
    // Waiting for watch 2 shows that the watches are running before the pause.
    page.await("'onWatchPosition'", "\"watchId\":2");
    page.scripts.clear();
    // Pausing the activity stops the watches, each with its own onWatchStop.
    controller.pause();
    page.event("pause");
    for (int id = 1; id <= 3; id++) page.await("'onWatchStop'", "{\"watchId\":" + id + "}");
    shadowOf(lm).simulateLocation(fix(5, 12));
    page.pump();
    assertFalse(String.join("\n", page.scripts).contains("onWatchPosition"));

    // A page that leaves the history takes its watches with it.
    controller.resume();
    page.invoke("g1", "watchPosition", "w4", "{\"watchId\":4,\"interval\":1}");
    shadowOf(lm).simulateLocation(fix(5, 12));
    page.await("'onWatchPosition'", "\"watchId\":4");
    page.scripts.clear();
    shadowOf(page.webView).getWebViewClient().onPageStarted(page.webView, "http://localhost:1/next.html", null);
    Location later = fix(5, 12);
    // Gives this fix the current elapsed-realtime stamp, later than the fixes before it.
    later.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(lm).simulateLocation(later);
    page.pump();
    assertFalse(String.join("\n", page.scripts).contains("onWatchPosition"));
  }
}
