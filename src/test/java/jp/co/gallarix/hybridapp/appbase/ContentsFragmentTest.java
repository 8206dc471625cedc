/*
 * Drives a BaseActivity started from the launcher intent through Robolectric and checks how its
 * ContentsFragment's WebView reacts to the contents config, incoming links, link markers, launcher
 * toolbars, JavaScript dialogs and device events. Each test sets something up on the app side,
 * then reads the outcome from the WebView shadow, the started intents, or the scripts the Page
 * helper collects. Tests that edit contents.config.json write it into the contents version
 * directory that contentsDir() resolves, which is where the running server serves pages from. The
 * server's port is read once into base, and the expected URLs are built from it.
 */
package jp.co.gallarix.hybridapp.appbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** ContentsFragment as BaseActivity hosts it: page rules, links, toolbars, dialogs and events. */
@RunWith(RobolectricTestRunner.class)
public class ContentsFragmentTest {
  /**
   * Kept so tests can recreate the activity; the activity field holds the instance created before
   * any recreation.
   */
  ActivityController<BaseActivity> controller;
  BaseActivity activity;
  Page page;
  String base;

  @Before
  public void startApp() throws Exception {
    controller = AppDriver.start(AppDriver.launcherIntent());
    activity = controller.get();
    page = new Page(activity).startSession();
    // Origin of the app's local contents server. The port is read at start-up, so a test that
    // moves the server must build its URLs from the new port, not from this value.
    base = "http://localhost:" + ContentsManager.getInstance().port;
  }

  File contentsDir() {
    return ContentsManager.getVersionDir(14, activity, ContentsManager.getInstance().currentDigest);
  }

  @Test
  public void pageRulesFromConfigApplyOnLoadAndPageStart() throws Exception {
    // urlModifier turns an incoming link into a page path. For the link below, the pattern
    // captures /index.html after the scheme and the target $1 keeps only that capture, so the
    // WebView loads base + /index.html. The orientation and secureUrl rules both use the regex
    // ^/index, which matches that path.
    Files.write(new File(contentsDir(), "contents.config.json").toPath(), ("{\"entryPath\":\"/index.html\","
        + "\"customUserAgent\":\"Via/$APP_VERSION\",\"allowAutoPlay\":true,\"orientation\":{\"url\":\"^/index\",\"preferred\":\"landscape\"},"
        + "\"secureUrl\":{\"url\":\"^/index\"},\"urlModifier\":{\"pattern\":\"^jp\\\\.co\\\\.caldetor\\\\.app\\\\.via:(.*)$\",\"target\":\"$1\"}}")
        .getBytes(StandardCharsets.UTF_8));
    // The app's own scheme reaches BaseActivity from outside.
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("jp.co.caldetor.app.via:/index.html"));
    link.addCategory(Intent.CATEGORY_BROWSABLE);
    // Fails unless the manifest gives BaseActivity a browsable VIEW filter for this scheme, so the
    // link below is one another app could send.
    assertEquals(BaseActivity.class.getName(), activity.getPackageManager().resolveActivity(link, 0).activityInfo.name);
    // Delivers the link to the running activity as a new intent rather than as a fresh launch.
    controller.newIntent(link);
    WebView webView = activity.contentsFragment.webView;
    // The $APP_VERSION placeholder in customUserAgent is replaced with the app version, and the
    // result is appended after a space to the WebView's own agent string, hence the endsWith
    // check.
    AppDriver.await(() -> (base + "/index.html").equals(shadowOf(webView).getLastLoadedUrl())
        && webView.getSettings().getUserAgentString().endsWith(" Via/0.14.0"));
    // allowAutoPlay true shows up as the WebView no longer requiring a user gesture before media
    // playback.
    assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());

    // Page rules are applied when a page starts loading, so the test calls the client's
    // onPageStarted itself. The ^/index rules match although the URL begins with the http origin,
    // which shows they are tested against the path rather than the whole URL.
    shadowOf(webView).getWebViewClient().onPageStarted(webView, base + "/index.html", (Bitmap) null);
    // A landscape preference becomes SCREEN_ORIENTATION_SENSOR_LANDSCAPE, which lets the sensor
    // choose either landscape side.
    AppDriver.await(() -> activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    // A page matching secureUrl gets FLAG_SECURE set on the window.
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
  }

  @Test
  public void stringOrientationAppliesToEveryPage() throws Exception {
    // A plain string instead of an object gives the orientation rule no url pattern, so it applies
    // to any path, shown here with /other.html.
    Files.write(new File(contentsDir(), "contents.config.json").toPath(),
        "{\"entryPath\":\"/index.html\",\"orientation\":\"landscape\"}".getBytes(StandardCharsets.UTF_8));
    // Rereads the file just written so the new rule is in force before the next page start.
    ContentsManager.getInstance().loadConfig(activity);
    WebView webView = activity.contentsFragment.webView;
    shadowOf(webView).getWebViewClient().onPageStarted(webView, base + "/other.html", (Bitmap) null);
    AppDriver.await(() -> activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
  }

  @Test
  public void pageSurvivesRecreationAndFollowsTheServerToANewPort() throws Exception {
    // Back from the background, the server cannot get its old port again.
    ContentsManager mgr = ContentsManager.getInstance();
    // The method reference binds to the server object current at this moment, so halt acts on the
    // server that is running now.
    String moved = serverMovesAndThePageFollows(activity, mgr.server::suspendListening);

    // Recreation builds a new activity and fragment; the await checks that the new WebView shows
    // the moved URL and not one on the old port.
    controller.recreate();
    BaseActivity recreated = controller.get();
    AppDriver.await(() -> recreated.contentsFragment != null && recreated.contentsFragment.webView != null
        && moved.equals(shadowOf(recreated.contentsFragment.webView).getLastLoadedUrl()));

    // A server that was stopped, not suspended, is started afresh, and the page follows it too.
    serverMovesAndThePageFollows(recreated, mgr.server::stopListening);
  }

  /** Halts the server, holds its port while the app comes back, and waits for the page on the new port. */
  static String serverMovesAndThePageFollows(BaseActivity shown, Runnable halt) throws Exception {
    ContentsManager mgr = ContentsManager.getInstance();
    int old = mgr.port;
    halt.run();
    try (java.net.ServerSocket taken = new java.net.ServerSocket(old, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
      mgr.onApplicationCreate(shown);
    }
    // Proves the held socket had its effect: an unchanged port would mean the server kept or
    // regained the old one.
    assertTrue(mgr.port != old);
    String url = "http://localhost:" + mgr.port + "/index.html";
    // The fragment has to reload the same /index.html on the new port without being asked.
    AppDriver.await(() -> url.equals(shadowOf(shown.contentsFragment.webView).getLastLoadedUrl()));
    return url;
  }

  @Test
  public void linkMarkersOpenMailPhoneExternalInternalEmbeddedAndLoad() throws Exception {
    WebView webView = activity.contentsFragment.webView;
    WebViewClient client = shadowOf(webView).getWebViewClient();
    ShadowActivity shadow = shadowOf(activity);

    // Returning true means the WebView does not load the URL itself. A mailto link becomes an
    // ACTION_SEND intent with the address in EXTRA_EMAIL as a one-element array.
    assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:a@example.com?subject=hi"));
    Intent mail = shadow.getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertArrayEquals(new String[] {"a@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"));
    assertEquals("tel:123", shadow.getNextStartedActivity().getDataString());
    // The _native_open_external marker is removed and the other query parameters are kept, so
    // ?_native_open_external&q=2 leaves ?q=2 for the outside app.
    assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/p?_native_open_external&q=2"));
    assertEquals("https://example.com/p?q=2", shadow.getNextStartedActivity().getDataString());
    // A URL on the app's own origin is not sent outside even when it carries the marker; false
    // leaves it to the WebView.
    assertFalse(client.shouldOverrideUrlLoading(webView, base + "/same.html?_native_open_external"));

    // _native_open_embedded opens a custom tab, started for a result and carrying the custom-tabs
    // session extra, with the marker stripped.
    assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/e?_native_open_embedded"));
    ShadowActivity.IntentForResult tab = shadow.getNextStartedActivityForResult();
    assertEquals("https://example.com/e", tab.intent.getDataString());
    assertTrue(tab.intent.hasExtra("android.support.customtabs.extra.SESSION"));

    // _native_open_internal starts WebViewActivity for a result with action.VIEW_INTERNAL and the
    // URL without the marker.
    assertTrue(client.shouldOverrideUrlLoading(webView, base + "/in.html?_native_open_internal"));
    ShadowActivity.IntentForResult internal = shadow.getNextStartedActivityForResult();
    assertEquals(WebViewActivity.class.getName(), internal.intent.getComponent().getClassName());
    assertEquals("action.VIEW_INTERNAL", internal.intent.getAction());
    assertEquals(base + "/in.html", internal.intent.getDataString());
    // A result with data /closed.html raises webviewclosed with that URL. The JSON writer puts a
    // backslash before each slash, which is why the expected text has one.
    shadow.receiveResult(internal.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("/closed.html")));
    assertTrue(page.event("webviewclosed").contains("{\"url\":\"\\/closed.html\"}"));

    // In the main activity a _native_close link is not intercepted, so it is left to the WebView.
    assertFalse(client.shouldOverrideUrlLoading(webView, base + "/x.html?_native_close"));
    // _native_load_url loads its value resolved against the local origin, so /y.html becomes base
    // + /y.html.
    assertTrue(client.shouldOverrideUrlLoading(webView, base + "/x.html?_native_load_url=/y.html"));
    AppDriver.await(() -> (base + "/y.html").equals(shadowOf(webView).getLastLoadedUrl()));
    // The value is percent-decoded before loading: %2Fnext.html%3Fid%3D3 becomes /next.html?id=3,
    // so the query goes with the target page.
    assertTrue(client.shouldOverrideUrlLoading(webView, base + "/index.html?_native_load_url=%2Fnext.html%3Fid%3D3"));
    AppDriver.await(() -> (base + "/next.html?id=3").equals(shadowOf(webView).getLastLoadedUrl()));
  }

  @Test
  public void launcherToolbarsFollowThePageAndCloseReturnsTheUrl() throws Exception {
    Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        .compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(contentsDir(), "b.png")));
    page.init("launcher", "l1");
    // Top toolbar with a title and two right-aligned buttons. CLOSE has no url rule; RELOAD
    // carries the regex ^/index, which limits it to matching pages.
    page.invoke("l1", "webView", "t1", "{\"url\":\"" + base + "/index.html\",\"toolBar\":{"
        + "\"top\":{\"textSize\":14,\"textColor\":\"#fff\",\"backgroundColor\":[\"#000\",\"#333\"],"
        + "\"buttonAlignment\":\"RIGHT\",\"buttons\":[{\"type\":\"CLOSE\",\"active\":\"file:///contents/b.png\"},"
        + "{\"type\":\"RELOAD\",\"active\":\"file:///contents/b.png\",\"url\":\"^/index\"}]}}}");
    page.reply("l1", "t1");
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals("action.VIEW_LAUNCHER", started.intent.getAction());

    // The recorded intent is replayed into a real WebViewActivity so the toolbar it builds can be
    // inspected.
    WebViewActivity browser = AppDriver.start(WebViewActivity.class, started.intent).get();
    assertEquals(BaseActivity.LaunchMode.LAUNCHER_API, browser.launchMode);
    // The layout this test relies on: the toolbar is child 1 of the fragment's root, and inside it
    // the title is child 0 and the button group child 1, with the buttons in the order they were
    // listed.
    ViewGroup root = (ViewGroup) browser.contentsFragment.getView();
    ViewGroup toolBar = (ViewGroup) root.getChildAt(1);
    ContentsFragment.WebViewTitleView title = (ContentsFragment.WebViewTitleView) toolBar.getChildAt(0);
    ViewGroup buttons = (ViewGroup) toolBar.getChildAt(1);
    assertEquals(2, buttons.getChildCount());
    // Setting the bridge's LiveData drives the toolbar just as a title change and a navigation in
    // the page would.
    browser.contentsFragment.apiBridge.titleLiveData.setValue("Hello");
    browser.contentsFragment.apiBridge.urlLiveData.setValue(base + "/other.html");
    AppDriver.await(() -> "Hello".contentEquals(title.getText()));
    View close = buttons.getChildAt(0);
    View reload = buttons.getChildAt(1);
    assertTrue(close.isEnabled());
    // At /other.html the RELOAD regex ^/index does not match, so the button is disabled; the URL
    // update below enables it at once.
    assertFalse(reload.isEnabled());
    browser.contentsFragment.apiBridge.urlLiveData.setValue(base + "/index.html");
    assertTrue(reload.isEnabled());

    // CLOSE finishes the activity with RESULT_OK, and its data is the current page's path without
    // the origin.
    close.performClick();
    assertTrue(browser.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
    assertEquals("/index.html", shadowOf(browser).getResultIntent().getDataString());
    // Handing the result to the launching activity, as the system would, turns it into the page's
    // webviewclosed event.
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
    assertTrue(page.event("webviewclosed").contains("{\"url\":\"\\/index.html\"}"));

    // A centred toolbar with one button shows it.
    page.invoke("l1", "webView", "t2", "{\"url\":\"" + base + "/index.html\",\"toolBar\":{"
        + "\"bottom\":{\"buttonAlignment\":\"CENTER\",\"buttons\":[{\"type\":\"CLOSE\"}]}}}");
    page.reply("l1", "t2");
    WebViewActivity single = AppDriver.start(WebViewActivity.class,
        shadowOf(activity).getNextStartedActivityForResult().intent).get();
    // With a single centred button, child 0 of the bottom toolbar is a group that holds exactly
    // that one button.
    ViewGroup bottom = (ViewGroup) ((ViewGroup) single.contentsFragment.getView()).getChildAt(1);
    assertEquals(1, ((ViewGroup) bottom.getChildAt(0)).getChildCount());
  }

  @Test
  public void jsDialogsAreAnsweredByTheUser() throws Exception {
    WebView webView = activity.contentsFragment.webView;
    // A one-element array, so the lambda can record that the JsResult reported an answer.
    boolean[] done = new boolean[1];
    JsResult alert = new JsResult(r -> done[0] = true);
    // Returning true tells the WebView that the app shows its own dialog and will answer through
    // the JsResult.
    assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, base, "hi", alert));
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // pump lets any queued work from the click run before the result is checked.
    page.pump();
    assertTrue(done[0] && alert.getResult());

    JsResult confirm = new JsResult(r -> { });
    shadowOf(webView).getWebChromeClient().onJsConfirm(webView, base, "sure?", confirm);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    page.pump();
    // The negative button cancels the confirm, so getResult is false.
    assertFalse(confirm.getResult());
  }

  @Test
  public void batteryKeyboardAndNetworkChangesReachThePage() throws Exception {
    Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
    battery.putExtra(BatteryManager.EXTRA_LEVEL, 45);
    // The level is reported as a percentage of the scale: 45 * 100 / 50 = 90.
    battery.putExtra(BatteryManager.EXTRA_SCALE, 50);
    // Power from USB is reported as plugged true.
    battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB);
    activity.sendBroadcast(battery);
    String event = page.event("battery");
    assertTrue(event, event.contains("\"level\":90") && event.contains("\"plugged\":true"));

    // Each state change below is checked by the name of the event it must produce.
    activity.keyboardState.setValue(true);
    page.event("keyboardshown");
    activity.keyboardState.setValue(false);
    page.event("keyboardhidden");
    // onLost and onAvailable are called directly, in the place of the system's network callbacks,
    // to produce offline and online.
    activity.onLost();
    page.event("offline");
    activity.onAvailable();
    page.event("online");

    // The process (a process-wide lifecycle that Robolectric keeps across tests, so driven here)
    // goes to the background and comes back: the server is suspended and resumed.
    int port = ContentsManager.getInstance().port;
    LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
    // ON_START first brings the registry to started, so the ON_STOP that follows is a real move to
    // the background.
    process.handleLifecycleEvent(Lifecycle.Event.ON_START);
    process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    page.event("background");
    // Going to the background suspends the server without giving up its port.
    assertTrue(ContentsManager.getInstance().server.isSuspended());
    // Cleared so that scripts from earlier events cannot satisfy the foreground check.
    page.scripts.clear();
    process.handleLifecycleEvent(Lifecycle.Event.ON_START);
    page.event("foreground");
    // Nothing holds the port in the meantime, so the resumed server listens on the same one,
    // unlike in the recreation test.
    assertEquals(port, ContentsManager.getInstance().server.getListenPortNumber());
  }
}
