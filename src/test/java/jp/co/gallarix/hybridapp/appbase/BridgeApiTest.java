/*
 * Exercises the JavaScript bridge the way page scripts use it, through a Page helper that starts a
 * session, creates API instances with init, sends invoke calls and reads back the scripts the
 * bridge evaluates. Before each test the app is started from the launcher intent, so every call
 * runs against a live BaseActivity with a loaded WebView. The tests cover the session handshake,
 * error codes for bad calls, calls held until init, and the application, device, webview,
 * localstorage, preferences and filesystem APIs.
 */
package jp.co.gallarix.hybridapp.appbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.WindowManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.co.gallarix.hybridapp.appbase.api.ApiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The bridge as the page drives it, and the built-in APIs through it. */
@RunWith(RobolectricTestRunner.class)
public class BridgeApiTest {
  ActivityController<BaseActivity> controller;
  BaseActivity activity;
  Page page;

  @Before
  public void startApp() throws Exception {
    controller = AppDriver.start(AppDriver.launcherIntent());
    activity = controller.get();
    page = new Page(activity).startSession();
  }

  @Test
  public void sessionHandshakeRepliesErrorsAndEvents() throws Exception {
    // The first evaluated script is the session start, which carries the platform name and
    // contents version 14.
    String start = page.scripts.get(0);
    assertTrue(start, start.contains("\"platformName\":\"Android\"") && start.contains("\"baseVersion\":\"0.14.0\"")
        && start.contains("\"contentsVersion\":14"));
    page.init("console", "c1");
    page.invoke("c1", "log", "t1", "{\"message\":\"hello\"}");
    // A success reply calls window['ok'] with the session, instance and transaction ids; a log
    // call without a message is answered as an error instead.
    assertEquals("window['ok'] && window['ok']('" + page.sessionId + "', 'c1', 't1');", page.reply("c1", "t1"));
    page.invoke("c1", "log", "t2", "{}");
    assertTrue(page.error("c1", "t2").endsWith("\"c1\", \"t2\");"));
    page.invoke("c1", "nosuch", "t3", "{}");
    // An unknown method name and an array in place of an argument object both give code 4.
    assertTrue(page.error("c1", "t3").contains("{\"code\":4}"));
    page.invoke("c1", "log", "t4", "[\"array\"]");
    assertTrue(page.error("c1", "t4").contains("{\"code\":4}"));
    // A call from another session is dropped.
    page.bridge.invokeApi("{\"sessionId\":\"other\",\"instanceId\":\"c1\",\"methodName\":\"log\",\"transactionId\":\"t5\",\"args\":{\"message\":\"x\"}}");
    page.pump();
    assertFalse(String.join("\n", page.scripts).contains("'t5'"));

    // Calls made before initApi wait for the instance.
    page.invoke("g1", "getLocaleName", "t6", null);
    page.init("globalization", "g1");
    assertTrue(page.reply("g1", "t6").endsWith(", \"en_US\");"));

    // pauseSession drops what waits; resumeSession switches to the given session.
    page.invoke("x1", "log", "t7", "{\"message\":\"m\"}");
    // After pauseSession, the held call t7 is dropped instead of being answered when x1 is
    // created.
    page.bridge.pauseSession(page.sessionId);
    page.init("console", "x1");
    assertFalse(String.join("\n", page.scripts).contains("'t7'"));
    page.bridge.resumeSession("other");
    assertEquals("other", page.bridge.sessionId);
    // The page's own session is restored so the calls that follow still match it.
    page.bridge.resumeSession(page.sessionId);

    controller.pause();
    page.event("pause");
    controller.resume();
    page.event("resume");
    page.init("event", "e1");
    page.init("platform", "p1");
    // The event and platform APIs have no methods of their own, but init still registers an
    // executor for each.
    assertNotNull(ApiManager.getInstance().getExecutor(page.sessionId, "e1"));
    assertNotNull(ApiManager.getInstance().getExecutor(page.sessionId, "p1"));
  }

  @Test
  public void applicationDeviceAndWebViewApis() throws Exception {
    page.init("application", "a1");
    // openApplicationSettings starts the app-details settings intent, whose data is this package's
    // package: URI, and replies without a value.
    page.invoke("a1", "openApplicationSettings", "t1", null);
    page.reply("a1", "t1");
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals("package:jp.co.caldetor.app.via", settings.getDataString());

    page.init("device", "d1");
    page.invoke("d1", "getDisplayInfo", "t2", null);
    assertTrue(page.reply("d1", "t2").contains("\"orientation\":\"portrait\""));
    // A level of 250 is answered as 100 and sets the window brightness to 1.0; after reset the
    // override is cleared, reading the level gives code 3, and a missing level gives code 1.
    page.invoke("d1", "setScreenBrightnessLevel", "t3", "{\"level\":250}");
    assertTrue(page.reply("d1", "t3").endsWith(", 100);"));
    assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0);
    page.invoke("d1", "getScreenBrightnessLevel", "t4", null);
    assertTrue(page.reply("d1", "t4").endsWith(", 100);"));
    page.invoke("d1", "resetScreenBrightnessLevel", "t5", null);
    page.reply("d1", "t5");
    assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.getWindow().getAttributes().screenBrightness, 0);
    page.invoke("d1", "getScreenBrightnessLevel", "t6", null);
    assertTrue(page.error("d1", "t6").contains("{\"code\":3}"));
    page.invoke("d1", "setScreenBrightnessLevel", "t7", "{}");
    assertTrue(page.error("d1", "t7").contains("{\"code\":1}"));
    page.invoke("d1", "keepScreenOn", "t8", "{\"on\":true}");
    page.reply("d1", "t8");
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

    page.init("webview", "w1");
    // loadUrl passes its headers to the WebView along with the URL.
    page.invoke("w1", "loadUrl", "t9", "{\"url\":\"http://localhost:1/next.html\",\"headers\":{\"X-A\":\"b\"}}");
    assertEquals("http://localhost:1/next.html", shadowOf(page.webView).getLastLoadedUrl());
    assertEquals("b", shadowOf(page.webView).getLastAdditionalHttpHeaders().get("X-A"));
    page.invoke("w1", "canGoBack", "t10", null);
    assertTrue(page.reply("w1", "t10").endsWith(", false);"));
    page.invoke("w1", "loadUrl", "t11", "{}");
    page.error("w1", "t11");

    page.init("application", "a2");
    // terminate replies first and then finishes the activity, so it comes last in this test.
    page.invoke("a2", "terminate", "t12", null);
    page.reply("a2", "t12");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void storageAndFileApis() throws Exception {
    page.init("localstorage", "s1");
    // clear empties the store first, so the count and key order below start from an empty store.
    page.invoke("s1", "clear", "t0", null);
    page.invoke("s1", "setItem", "t1", "{\"key\":\"b\",\"value\":\"2\"}");
    page.invoke("s1", "setItem", "t2", "{\"key\":\"a\",\"value\":\"1\"}");
    page.invoke("s1", "getLength", "t3", null);
    assertTrue(page.reply("s1", "t3").endsWith(", 2);"));
    // Keys come in the store's sorted order, so index 0 is a although b was set first, and a
    // setItem without value fails with code 1.
    page.invoke("s1", "getKey", "t4", "{\"index\":0}");
    assertTrue(page.reply("s1", "t4").endsWith(", \"a\");"));
    page.invoke("s1", "setItem", "t5", "{\"key\":\"c\"}");
    assertTrue(page.error("s1", "t5").contains("{\"code\":1}"));
    page.invoke("s1", "removeItem", "t6", "{\"key\":\"a\"}");
    // A second instance s2 reads the same shared database, and the removed key a answers null.
    page.init("localstorage", "s2");
    page.invoke("s2", "getItem", "t7", "{\"key\":\"b\"}");
    assertTrue(page.reply("s2", "t7").endsWith(", \"2\");"));
    page.invoke("s2", "getItem", "t8", "{\"key\":\"a\"}");
    assertTrue(page.reply("s2", "t8").endsWith(", null);"));
    // A string comes back as the JSON literal of what was stored.
    page.invoke("s2", "setItem", "t18", "{\"key\":\"p\",\"value\":\"C:\\\\new\\\\table\\n\"}");
    page.invoke("s2", "getItem", "t19", "{\"key\":\"p\"}");
    assertTrue(page.reply("s2", "t19").endsWith(", \"C:\\\\new\\\\table\\n\");"));

    page.init("preferences", "p1");
    // The whole number 3 is stored as a long and read back as 3; an object value is refused with
    // code 1.
    page.invoke("p1", "setValue", "t9", "{\"key\":\"n\",\"value\":3}");
    page.reply("p1", "t9");
    page.invoke("p1", "getValue", "t10", "{\"key\":\"n\"}");
    assertTrue(page.reply("p1", "t10").endsWith(", 3);"));
    page.invoke("p1", "setValue", "t11", "{\"key\":\"o\",\"value\":{}}");
    assertTrue(page.error("p1", "t11").contains("{\"code\":1}"));

    page.init("filesystem", "f1");
    page.invoke("f1", "createDirectory", "t17", "{\"root\":\"files\",\"path\":\"dir\"}");
    assertTrue(page.reply("f1", "t17").contains("\"isDirectory\":true"));
    page.invoke("f1", "writeFile", "t12", "{\"root\":\"files\",\"path\":\"dir/a.txt\",\"text\":\"hi\"}");
    page.reply("f1", "t12");
    assertEquals("hi", new String(Files.readAllBytes(new File(activity.getFilesDir(), "dir/a.txt").toPath()), StandardCharsets.UTF_8));
    page.invoke("f1", "readFile", "t13", "{\"path\":\"file:///files/dir/a.txt\"}");
    assertTrue(page.reply("f1", "t13").contains("\"hi\""));
    // With append true the text is added at the end, so hi becomes hi!.
    page.invoke("f1", "writeFile", "t20", "{\"root\":\"files\",\"path\":\"dir/a.txt\",\"text\":\"!\",\"append\":true}");
    page.reply("f1", "t20");
    assertEquals("hi!", new String(Files.readAllBytes(new File(activity.getFilesDir(), "dir/a.txt").toPath()), StandardCharsets.UTF_8));
    // A destination that does not exist is the copy's own path; its missing parent is made.
    page.invoke("f1", "copyFile", "t21", "{\"source\":{\"root\":\"files\",\"path\":\"dir/a.txt\"},"
        + "\"destination\":{\"root\":\"files\",\"path\":\"sub/b.txt\"}}");
    page.reply("f1", "t21");
    assertEquals("hi!", new String(Files.readAllBytes(new File(activity.getFilesDir(), "sub/b.txt").toPath()), StandardCharsets.UTF_8));
    // With recursive true, copyFile creates both missing levels, deep and er, before copying.
    page.invoke("f1", "copyFile", "t22", "{\"source\":{\"root\":\"files\",\"path\":\"dir/a.txt\"},"
        + "\"destination\":{\"root\":\"files\",\"path\":\"deep/er/c.txt\"},\"recursive\":true}");
    page.reply("f1", "t22");
    assertTrue(new File(activity.getFilesDir(), "deep/er/c.txt").isFile());
    page.invoke("f1", "getFiles", "t14", "{\"root\":\"files\",\"path\":\"dir\"}");
    assertTrue(page.reply("f1", "t14").contains("\"name\":\"a.txt\""));
    // Removing a file that does not exist gives code 1000, and readFile with no path gives code 1.
    page.invoke("f1", "removeFile", "t15", "{\"root\":\"files\",\"path\":\"nothing\"}");
    assertTrue(page.error("f1", "t15").contains("{\"code\":1000}"));
    page.invoke("f1", "readFile", "t16", "{\"root\":\"files\"}");
    assertTrue(page.error("f1", "t16").contains("{\"code\":1}"));
  }
}
