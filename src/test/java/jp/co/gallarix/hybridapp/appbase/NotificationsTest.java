/*
 * Drives the running app under Robolectric to check local notifications, the channels that the
 * contents config creates and the notification, device and network plugins. Each test starts from
 * the same state that startApp sets up. Page stands in for the web page: it inits an API instance,
 * invokes methods with transaction ids, and reads the success, error or event script the app sends
 * back. Alarms, notifications, permissions and the network are played and checked through
 * Robolectric shadows. AppServiceHandler re-arms stored alarms after a restart.
 */
package jp.co.gallarix.hybridapp.appbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.provider.Settings;

import app.components.AppServiceHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

/** Local notifications, channels from the contents config, the notification API and the plugins. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
  /**
   * Set again before every test by startApp; each test gets its own activity, page session and
   * system services.
   */
  BaseActivity activity;
  Page page;
  AlarmManager alarms;
  NotificationManager notifications;

  @Before
  public void startApp() throws Exception {
    activity = AppDriver.start(AppDriver.launcherIntent()).get();
    // The session has to start before init or invoke, since Page puts its sessionId into every
    // bridge call.
    page = new Page(activity).startSession();
    notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    // These two channels exist before the config loads, so the test can show that the config
    // renames "news" to "News" and removes "stale".
    notifications.createNotificationChannel(new NotificationChannel("news", "Old name", NotificationManager.IMPORTANCE_HIGH));
    notifications.createNotificationChannel(new NotificationChannel("stale", "Stale", NotificationManager.IMPORTANCE_LOW));
    // Config with group "g" and a high-importance channel "news" in it; loading it applies the
    // channels as an app start does.
    loadNotificationConfig("{\"group\":{\"id\":\"g\",\"name\":\"Group\"},"
        + "\"channel\":{\"id\":\"news\",\"name\":\"News\",\"importance\":\"high\",\"group\":\"g\"}}");
    alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    // The schedule calls below then run with exact-alarm scheduling allowed.
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
  }

  /** Installs a contents config with the given "notification" value and loads it, as a start does. */
  void loadNotificationConfig(String notification) throws Exception {
    // Writes contents.config.json into version directory 14 of the current digest, in place of the
    // config that the start loaded.
    Files.write(new File(ContentsManager.getVersionDir(14, activity, ContentsManager.getInstance().currentDigest),
        "contents.config.json").toPath(), ("{\"entryPath\":\"/index.html\",\"notification\":" + notification + "}")
        .getBytes(StandardCharsets.UTF_8));
    ContentsManager.getInstance().loadConfig(activity);
  }

  @Test
  public void channelsFollowTheContentsConfig() throws Exception {
    NotificationChannel news = notifications.getNotificationChannel("news");
    assertEquals("News", news.getName().toString());
    assertEquals(NotificationManager.IMPORTANCE_HIGH, news.getImportance());
    // "stale" is not in the config, so loading the config deleted it.
    assertNull(notifications.getNotificationChannel("stale"));

    // A name the device's language lacks leaves the channel's name as it is.
    Locale.setDefault(Locale.FRENCH);
    loadNotificationConfig("{\"channel\":{\"id\":\"news\",\"name\":{\"ja\":\"Oshirase\",\"en\":\"News\"}}}");
    assertEquals("News", notifications.getNotificationChannel("news").getName().toString());
  }

  @Test
  public void objectFormChannelKeepsGroupAndRootChannelAndUnspecifiedImportanceIsDefault() throws Exception {
    // A root id and name ("plain") and a "channel" entry both sit beside a group "promo", and the
    // group holds its own channel "sale".
    loadNotificationConfig("{\"id\":\"plain\",\"name\":\"Plain\",\"channel\":{\"id\":\"news\",\"name\":\"News\","
        + "\"importance\":\"high\"},\"group\":{\"id\":\"promo\",\"name\":\"Promo\",\"channel\":{\"id\":\"sale\","
        + "\"name\":\"Sale\",\"importance\":\"high\"}}}");
    page.init("localnotification", "n1");
    long fireDate = System.currentTimeMillis() + 60_000;
    // Schedules one alert per channel, with the alertId equal to the channel id, and waits for
    // each success reply before the next.
    for (String channel : new String[] {"sale", "plain"}) {
      page.invoke("n1", "schedule", channel, "{\"alertId\":\"" + channel + "\",\"alertBody\":\"B\",\"fireDate\":"
          + fireDate + ",\"channelId\":\"" + channel + "\"}");
      page.reply("n1", channel);
    }
    // Fires every scheduled alarm at once instead of waiting a minute.
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) alarm.operation.send();
    AppDriver.await(() -> shadowOf(notifications).size() == 2);
    assertEquals("promo", notifications.getNotificationChannel("sale").getGroup());
    // "plain" sets no importance, so it falls back to the default.
    assertEquals(NotificationManager.IMPORTANCE_DEFAULT, notifications.getNotificationChannel("plain").getImportance());
  }

  @Test
  public void scheduledAlarmPostsTheNotificationWithItsClickUrl() throws Exception {
    page.init("localnotification", "n1");
    long fireDate = System.currentTimeMillis() + 60_000;
    page.invoke("n1", "schedule", "t1", "{\"alertId\":\"a1\",\"alertTitle\":\"Hello\",\"alertBody\":\"Body\","
        + "\"uri\":\"https://example.com/n\",\"fireDate\":" + fireDate + ",\"channelId\":\"news\"}");
    // The success reply carries the alertId as its last value.
    assertTrue(page.reply("n1", "t1").endsWith(", \"a1\");"));
    ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
    // The alarm is set for exactly the fireDate given, in milliseconds.
    assertEquals(fireDate, alarm.getTriggerAtMs());

    // The alarm goes off, and again after a restart re-armed every stored alarm.
    alarms.cancel(alarm.operation);
    assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    new AppServiceHandler(19).onCreate((BaseApplication) activity.getApplication());
    alarm = shadowOf(alarms).peekNextScheduledAlarm();
    assertNotNull(alarm);
    alarm.operation.send();
    AppDriver.await(() -> shadowOf(notifications).size() == 1);
    Notification posted = shadowOf(notifications).getAllNotifications().get(0);
    assertEquals("news", posted.getChannelId());
    assertEquals("Hello", posted.extras.getString(Notification.EXTRA_TITLE));
    // A click opens BaseActivity with the notification's uri as an extra.
    Intent click = shadowOf(posted.contentIntent).getSavedIntent();
    assertEquals("NATIVE_NOTIFICATION_CLICK_ACTION", click.getAction());
    assertEquals(BaseActivity.class.getName(), click.getComponent().getClassName());
    assertEquals("https://example.com/n", String.valueOf(click.getExtras().get("native_notification_click_url")));

    // "fortnight" is not an accepted repeatInterval, so the schedule fails with code 1.
    page.invoke("n1", "schedule", "t2", "{\"alertId\":\"a2\",\"alertBody\":\"B\",\"fireDate\":" + fireDate
        + ",\"channelId\":\"news\",\"repeatInterval\":\"fortnight\"}");
    assertTrue(page.error("n1", "t2").contains("{\"code\":1}"));
    // A one-shot alert is gone once it fired.
    page.invoke("n1", "cancel", "t3", "{\"alertId\":\"a1\"}");
    assertTrue(page.error("n1", "t3").contains("{\"code\":1}"));
    // A repeating alert keeps its alarm until it is cancelled.
    page.invoke("n1", "schedule", "t4", "{\"alertId\":\"a3\",\"alertBody\":\"B\",\"fireDate\":" + fireDate
        + ",\"channelId\":\"news\",\"repeatInterval\":\"day\"}");
    page.reply("n1", "t4");
    assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
    page.invoke("n1", "cancel", "t5", "{\"alertId\":\"a3\"}");
    page.reply("n1", "t5");
    assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    // A second cancel of the same alertId finds nothing and fails with code 1.
    page.invoke("n1", "cancel", "t6", "{\"alertId\":\"a3\"}");
    assertTrue(page.error("n1", "t6").contains("{\"code\":1}"));
  }

  @Test
  public void notificationApiAsksForThePluginsPermissions() throws Exception {
    page.init("notification", "p1");
    // Without the permission, requestAuthorization asks the activity for POST_NOTIFICATIONS and
    // replies with the result.
    page.invoke("p1", "requestAuthorization", "t1", "{}");
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
    // The reply waits for this result; a denial resolves it with false.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    assertTrue(page.reply("p1", "t1").endsWith(", false);"));

    // With the permission already granted, the reply is true.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    page.invoke("p1", "requestAuthorization", "t2", "{}");
    assertTrue(page.reply("p1", "t2").endsWith(", true);"));
    page.invoke("p1", "getNotificationStatus", "t3", null);
    assertTrue(page.reply("p1", "t3").endsWith(", true);"));
    // Opens the app's notification settings for a result; the transaction resolves only when that
    // result comes back, even when it is cancelled.
    page.invoke("p1", "showNotificationSettings", "t4", null);
    ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.intent.getAction());
    shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);
    page.reply("p1", "t4");
  }

  @Test
  public void vibratorAndNetworkPlugins() throws Exception {
    page.init("device", "d1");
    // A pattern of [100,50,200] reaches the vibrator with a leading 0 delay, giving {0, 100, 50,
    // 200}.
    page.invoke("d1", "vibrate", "t1", "{\"milliseconds\":[100,50,200]}");
    page.reply("d1", "t1");
    Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    assertArrayEquals(new long[] {0, 100, 50, 200}, shadowOf(vibrator).getPattern());
    // A string is not a millisecond array, so vibrate fails with code 1.
    page.invoke("d1", "vibrate", "t2", "{\"milliseconds\":\"long\"}");
    assertTrue(page.error("d1", "t2").contains("{\"code\":1}"));

    ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Takes the callback the app registered and plays network changes through it; onLost leads to
    // the page's "offline" event and onAvailable to "online".
    ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
    callback.onLost(cm.getActiveNetwork());
    page.event("offline");
    callback.onAvailable(cm.getActiveNetwork());
    page.event("online");
  }
}
