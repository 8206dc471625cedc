package jp.co.gallarix.hybridapp.appbase;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as a user does and waits for what the app does on its own threads. */
public final class AppDriver {
  private AppDriver() {}

  /**
   * Providers are created once per application object. A new test gets a new application, so they
   * are created again for it.
   */
  private static Context providersStartedFor;

  /** Runs the main looper until the condition holds (10 s at most). */
  public static void await(BooleanSupplier condition) throws InterruptedException {
    // 1000 rounds of idling plus 10 ms sleep is about 10 s. Idling runs posted main-thread work,
    // and the sleep lets background threads move on.
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    // Checks once more, so a condition that turns true in the last round still passes.
    assertTrue("timed out", condition.getAsBoolean());
  }

  /** Creates the content providers the manifest declares, as the platform does when the process starts. */
  @SuppressWarnings("unchecked")
  static void startProviders() {
    Context app = RuntimeEnvironment.getApplication();
    // Creating the providers a second time for the same application would make duplicate
    // instances.
    if (providersStartedFor == app) return;
    providersStartedFor = app;
    try {
      // GET_META_DATA makes each ProviderInfo carry its meta-data into create(info).
      for (ProviderInfo info : app.getPackageManager()
          .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
        Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(info.name)).create(info);
      }
    } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  public static Intent launcherIntent() {
    return RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
  }

  /**
   * Starts BaseActivity with the intent, cancels Play services' error dialog (there is no Play
   * services here) and waits until the WebView has loaded a page.
   */
  public static ActivityController<BaseActivity> start(Intent intent) throws InterruptedException {
    return start(BaseActivity.class, intent);
  }

  public static <T extends BaseActivity> ActivityController<T> start(Class<T> activityClass, Intent intent)
      throws InterruptedException {
    startProviders();
    ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
    // The dialog may appear only after work on the main looper. Until then getLatestDialog can be
    // null, and cancel would throw.
    await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    ShadowDialog.getLatestDialog().cancel();
    T activity = controller.get();
    // The fragment and WebView come later than setup. A loaded URL shows start-up has reached the
    // first page.
    await(() -> activity.contentsFragment != null && activity.contentsFragment.webView != null
        && shadowOf(activity.contentsFragment.webView).getLastLoadedUrl() != null);
    return controller;
  }
}
