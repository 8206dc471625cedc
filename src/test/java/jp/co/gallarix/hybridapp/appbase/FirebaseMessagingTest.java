/*
 * Runs the firebasemessaging bridge API against FcmStandIn and checks tokens, stored messages,
 * flags, sends and topic calls. Each test calls a method through Page.invoke with a call id, then
 * reads the matching reply or error script, or the event that one of FcmStandIn's deliveries
 * triggers. FcmStandIn is installed before the page session starts, so the API sees it from the
 * first call.
 */
package jp.co.gallarix.hybridapp.appbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import fcm.FcmStandIn;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The firebasemessaging API, its plugin, service and receiver, with the FCM stand-in from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingTest {
  BaseActivity activity;
  Page page;

  @Before
  public void startApp() throws Exception {
    activity = AppDriver.start(AppDriver.launcherIntent()).get();
    FcmStandIn.install(activity);
    page = new Page(activity).startSession();
    page.init("firebasemessaging", "f1");
  }

  @Test
  public void tokenIsIssuedRotatedAndDeleted() throws Exception {
    // The token is the last argument of the reply script, so endsWith pins the exact value
    // FcmStandIn holds.
    page.invoke("f1", "getFcmToken", "t1", null);
    String token = new FcmStandIn().getToken();
    assertNotNull(token);
    assertTrue(page.reply("f1", "t1").endsWith(", \"" + token + "\");"));
    // A rotated token has to reach the page as the new_token event carrying the new value.
    String rotated = FcmStandIn.refreshToken(activity);
    assertTrue(page.event("firebase_messaging_new_token").contains(rotated));
    page.invoke("f1", "deleteToken", "t2", null);
    page.reply("f1", "t2");
    // deleteToken clears the token inside FcmStandIn itself, not only in the app.
    assertNull(new FcmStandIn().getToken());
  }

  @Test
  public void deliveredMessagesAreStoredListedAnnouncedAndDeleted() throws Exception {
    String messageId = FcmStandIn.deliverMessage(activity, "1000", Map.of("k", "v"));
    String event = page.event("firebase_messaging_message_received");
    // The JSON writer puts a backslash before each slash, so the expected message id is escaped
    // the same way.
    assertTrue(event, event.contains("\"messageId\":\"" + messageId.replace("/", "\\/") + "\"") && event.contains("\"data\":{\"k\":\"v\"}"));
    // Each stored message gets a uuid of 32 lowercase hex digits; getMessages lists messages by
    // that id and deleteMessage takes it.
    Matcher uuid = Pattern.compile("\"uuid\":\"([0-9a-f]{32})\"").matcher(event);
    assertTrue(uuid.find());
    page.invoke("f1", "getMessages", "t1", null);
    assertTrue(page.reply("f1", "t1").contains("\"uuid\":\"" + uuid.group(1) + "\""));
    page.invoke("f1", "deleteMessage", "t2", "{\"uuid\":\"" + uuid.group(1) + "\"}");
    page.reply("f1", "t2");
    page.invoke("f1", "getMessages", "t3", null);
    assertTrue(page.reply("f1", "t3").endsWith(", []);"));
    // Without a uuid, deleteMessage is answered with error code 1.
    page.invoke("f1", "deleteMessage", "t4", "{}");
    assertTrue(page.error("f1", "t4").contains("{\"code\":1}"));

    FcmStandIn.deliverDeletedMessages(activity);
    page.event("firebase_messaging_deleted_messages");
  }

  @Test
  public void flagsRoundTripSendBroadcastsAndTopicsNeedATopic() throws Exception {
    page.invoke("f1", "setAutoInitEnabled", "t1", "{\"enable\":false}");
    page.reply("f1", "t1");
    page.invoke("f1", "isAutoInitEnabled", "t2", null);
    // The flag is read back as the reply's last argument, which shows that setAutoInitEnabled
    // false took effect.
    assertTrue(page.reply("f1", "t2").endsWith(", false);"));
    page.invoke("f1", "setDeliveryMetricsExportToBigQuery", "t3", "{\"enable\":true}");
    page.reply("f1", "t3");
    page.invoke("f1", "deliveryMetricsExportToBigQueryEnabled", "t4", null);
    assertTrue(page.reply("f1", "t4").endsWith(", true);"));

    page.invoke("f1", "send", "t5", "{\"receiver\":\"1000@fcm.googleapis.com\",\"messageId\":\"m1\",\"messageType\":\"chat\","
        + "\"ttl\":60,\"message\":{\"n\":5}}");
    page.reply("f1", "t5");
    Intent sent = null;
    // Scans every recorded broadcast and keeps the last one with the SEND action.
    for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
      if ("com.google.android.gcm.intent.SEND".equals(intent.getAction())) sent = intent;
    }
    assertNotNull(sent);
    assertEquals("com.google.android.gms", sent.getPackage());
    // The send call's fields become broadcast extras: receiver goes to google.to, messageId to
    // google.message_id, messageType to message_type, ttl to google.ttl as the string 60, and each
    // message entry to a string extra of its own, so n 5 becomes "5".
    assertEquals("1000@fcm.googleapis.com", sent.getStringExtra("google.to"));
    assertEquals("m1", sent.getStringExtra("google.message_id"));
    assertEquals("chat", sent.getStringExtra("message_type"));
    assertEquals("60", sent.getStringExtra("google.ttl"));
    assertEquals("5", sent.getStringExtra("n"));
    assertNotNull(sent.getParcelableExtra("app"));

    page.invoke("f1", "subscribeToTopic", "t6", "{}");
    assertTrue(page.error("f1", "t6").contains("{\"code\":1}"));
    // A call that fails must not also produce a reply that names t6.
    assertFalse(page.scripts.toString().contains("'t6'"));
  }
}
