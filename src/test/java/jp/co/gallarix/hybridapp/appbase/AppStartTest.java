/*
 * Starts the whole app under Robolectric through AppDriver and checks what the WebView loads. A
 * cold start unpacks bundled contents version 14 and serves index.html from the local server, and
 * a second activity reuses the unpacked files. Deep links and notification clicks load their own
 * URLs, and the back key goes to the page unless contents.config.json enables it. updateContents
 * installs only a newer, valid zip. The ContentsManager singleton is shared by every activity in a
 * test, so its port and currentDigest carry from the first start to later ones.
 */
package jp.co.gallarix.hybridapp.appbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  /**
   * The last URL handed to the WebView, as Robolectric records it; it stays null until a page is
   * loaded.
   */
  static String loaded(BaseActivity activity) {
    return shadowOf(activity.contentsFragment.webView).getLastLoadedUrl();
  }

  @Test
  public void coldStartUnpacksBundledContentsAndWarmStartKeepsThem() throws Exception {
    BaseActivity activity = AppDriver.start(AppDriver.launcherIntent()).get();
    ContentsManager mgr = ContentsManager.getInstance();
    assertEquals(ContentsManager.ContentsState.READY, mgr.state);
    // The installed version is kept in the contents_manager preferences; -1 would mean no version
    // was recorded.
    assertEquals(14, activity.getSharedPreferences("contents_manager", 0).getInt("current_contents_version", -1));
    File versionDir = ContentsManager.getVersionDir(14, activity, mgr.currentDigest);
    assertTrue(new File(versionDir, "index.html").isFile());
    assertTrue(mgr.port > 0);
    assertEquals("http://localhost:" + mgr.port + "/index.html", loaded(activity));

    // Second start: the contents are valid, so the page shows at once and nothing is unpacked.
    File marker = new File(versionDir, "marker");
    // The marker file shows the second start did not unpack over the folder: the marker must
    // survive, and no zipExtractor may be left.
    assertTrue(marker.createNewFile());
    BaseActivity second = Robolectric.buildActivity(BaseActivity.class, AppDriver.launcherIntent()).setup().get();
    assertNotNull(second.contentsFragment);
    // This start does not go through AppDriver.start, so the Play services dialog has to be
    // cancelled here.
    AppDriver.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    ShadowDialog.getLatestDialog().cancel();
    AppDriver.await(() -> second.contentsFragment.webView != null && loaded(second) != null);
    assertNull(mgr.zipExtractor);
    assertTrue(marker.exists());
    assertEquals("http://localhost:" + mgr.port + "/index.html", loaded(second));
  }

  @Test
  public void deepLinksLoadTheirUrlOnColdAndWarmStart() throws Exception {
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a"));
    link.addCategory(Intent.CATEGORY_BROWSABLE);
    ActivityController<BaseActivity> controller = AppDriver.start(link);
    assertEquals("https://example.com/a", loaded(controller.get()));

    // A notification click, delivered as a new intent to the running activity, replaces the page
    // with its click URL.
    Intent click = new Intent("NATIVE_NOTIFICATION_CLICK_ACTION");
    click.putExtra("native_notification_click_url", Uri.parse("https://example.com/b"));
    controller.newIntent(click);
    AppDriver.await(() -> "https://example.com/b".equals(loaded(controller.get())));
  }

  @Test
  public void backKeyGoesToThePageUnlessARuleEnablesIt() throws Exception {
    BaseActivity activity = AppDriver.start(AppDriver.launcherIntent()).get();
    Page page = new Page(activity).startSession();
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    // With no rule, the back key is passed to the page as a backbutton event and the activity
    // stays open.
    page.event("backbutton");
    assertFalse(activity.isFinishing());

    ContentsManager mgr = ContentsManager.getInstance();
    // A backKey rule whose url pattern matches /index.html with enabled true, loaded through
    // loadConfig, makes the back key finish the activity.
    Files.write(new File(ContentsManager.getVersionDir(14, activity, mgr.currentDigest), "contents.config.json").toPath(),
        "{\"entryPath\":\"/index.html\",\"backKey\":{\"url\":\"^/index\",\"enabled\":true}}".getBytes(StandardCharsets.UTF_8));
    mgr.loadConfig(activity);
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void contentsUpdateInstallsANewerVersionAndRefusesAnOlderOne() throws Exception {
    BaseActivity activity = AppDriver.start(AppDriver.launcherIntent()).get();
    Page page = new Page(activity).startSession();
    File update = new File(activity.getCacheDir(), "update.zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(update))) {
      out.putNextEntry(new ZipEntry("next.html"));
      out.write("<title>next</title>".getBytes(StandardCharsets.UTF_8));
    }
    page.init("contents", "c1");
    // Version 14 is not newer than the current 14 and gets code 1; a missing source file gets
    // 1000, and no source at all gets 1.
    page.invoke("c1", "updateContents", "t1", "{\"version\":14,\"source\":\"file:///cache/update.zip\"}");
    assertTrue(page.error("c1", "t1").contains("{\"code\":1}"));
    page.invoke("c1", "updateContents", "t2", "{\"version\":15,\"source\":\"file:///cache/missing.zip\"}");
    assertTrue(page.error("c1", "t2").contains("{\"code\":1000}"));
    page.invoke("c1", "updateContents", "t5", "{\"version\":15}");
    assertTrue(page.error("c1", "t5").contains("{\"code\":1}"));

    // A source that is not a zip fails the install and keeps the contents.
    Files.write(new File(activity.getCacheDir(), "bad.zip").toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
    // A file that is not a zip fails with 1001, and the version stays at 14.
    page.invoke("c1", "updateContents", "t4", "{\"version\":15,\"source\":\"file:///cache/bad.zip\"}");
    assertTrue(page.error("c1", "t4").contains("{\"code\":1001}"));
    assertEquals(14, ContentsManager.getInstance().currentVersion);

    page.invoke("c1", "updateContents", "t3", "{\"version\":15,\"source\":\"file:///cache/update.zip\",\"loadUrl\":\"/next.html\"}");
    ContentsManager mgr = ContentsManager.getInstance();
    // The install completes asynchronously, so the test waits until the version reads 15 and the
    // WebView has loaded the requested loadUrl.
    AppDriver.await(() -> mgr.currentVersion == 15 && activity.contentsFragment.webView != null
        && loaded(activity) != null && loaded(activity).endsWith("/next.html"));
    assertEquals("http://localhost:" + mgr.port + "/next.html", loaded(activity));
    assertTrue(new File(ContentsManager.getVersionDir(15, activity, mgr.currentDigest), "next.html").isFile());
    // After the switch, no contents/14 folder remains under the no-backup directory.
    assertFalse(new File(activity.getNoBackupFilesDir(), "contents/14").exists());
  }
}
