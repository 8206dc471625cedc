package jp.co.gallarix.hybridapp.appbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertTrue("timed out", condition.getAsBoolean());
  }

  @Test
  public void coldStartUnpacksBundledContentsAndLoadsEntryPage() throws Exception {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class, launch).setup();
    BaseActivity activity = controller.get();
    // No Play services here: its error dialog comes up first, and the user cancels it.
    await(() -> ShadowDialog.getLatestDialog() != null);
    Dialog dialog = ShadowDialog.getLatestDialog();
    dialog.cancel();
    ContentsManager mgr = ContentsManager.getInstance();
    await(() -> activity.contentsFragment != null && activity.contentsFragment.webView != null
        && shadowOf(activity.contentsFragment.webView).getLastLoadedUrl() != null);
    assertEquals(ContentsManager.ContentsState.READY, mgr.state);
    assertEquals(14, mgr.currentVersion);
    assertTrue(new File(ContentsManager.getVersionDir(14, activity, mgr.currentDigest), "index.html").isFile());
    WebView webView = activity.contentsFragment.webView;
    assertEquals("http://localhost:" + mgr.port + "/index.html", shadowOf(webView).getLastLoadedUrl());
  }
}
