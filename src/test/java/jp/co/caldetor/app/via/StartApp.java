package jp.co.caldetor.app.via;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fcm.FcmStandIn;

import jp.co.gallarix.hybridapp.appbase.AppDriver;
import jp.co.gallarix.hybridapp.appbase.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): launches the app as the device launcher does, under Robolectric,
 * cancels Play services' error dialog as a user would, and prints the page the WebView loaded as
 * the local contents server serves it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws Exception {
    BaseActivity activity = AppDriver.start(AppDriver.launcherIntent()).get();
    // Firebase Cloud Messaging works against the stand-in from stubs/ (no FCM server here).
    FcmStandIn.install(activity);
    // Fetches the page over HTTP from the URL the WebView last loaded, to show what the server
    // returns.
    String url = shadowOf(activity.contentsFragment.webView).getLastLoadedUrl();
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    String page;
    try (InputStream in = connection.getInputStream()) {
      page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    // DOTALL lets the title span lines. The non-greedy match takes the first title only.
    Matcher title = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(page);
    System.out.println("WebView loaded: " + url);
    // A page with no title prints an empty title.
    System.out.println("HTTP " + connection.getResponseCode() + ", title: " + (title.find() ? title.group(1) : ""));
    // Runs tasks still queued on the main looper before the test ends.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
