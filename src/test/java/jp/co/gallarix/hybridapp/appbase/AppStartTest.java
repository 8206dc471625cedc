package jp.co.gallarix.hybridapp.appbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  @Test
  public void coldStartUnpacksBundledContentsAndLoadsEntryPage() throws Exception {
    BaseActivity activity = AppDriver.start(AppDriver.launcherIntent()).get();
    ContentsManager mgr = ContentsManager.getInstance();
    assertEquals(ContentsManager.ContentsState.READY, mgr.state);
    assertEquals(14, activity.getSharedPreferences("contents_manager", 0).getInt("current_contents_version", -1));
    assertTrue(new File(ContentsManager.getVersionDir(14, activity, mgr.currentDigest), "index.html").isFile());
    assertTrue(mgr.port > 0);
    assertEquals("http://localhost:" + mgr.port + "/index.html",
        shadowOf(activity.contentsFragment.webView).getLastLoadedUrl());
  }
}
