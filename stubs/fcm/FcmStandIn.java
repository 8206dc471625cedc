/*
 * Stand-in for the FCM server and Google Play services, which these machines do not have. It is not
 * part of the app: the start command and the tests join it (install). It issues and deletes
 * registration tokens as the optional FirebaseInstanceIdInternal component that FirebaseMessaging
 * asks for, delivers an incoming message as Play services does (the c2dm RECEIVE broadcast), and a
 * new token or a deleted-messages notice through the app's messaging service.
 */
package fcm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentDiscoveryService;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;
import com.google.firebase.messaging.FcmBroadcastProcessor;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.Robolectric;

public final class FcmStandIn implements FirebaseInstanceIdInternal, ComponentRegistrar {
  private static final String ID = UUID.randomUUID().toString();
  private static volatile String token;

  /** Lists the stand-in among Firebase's component registrars and starts Firebase again with it. */
  public static void install(Context context) throws PackageManager.NameNotFoundException {
    PackageManager pm = context.getPackageManager();
    ServiceInfo discovery = pm.getServiceInfo(new ComponentName(context, ComponentDiscoveryService.class),
        PackageManager.GET_META_DATA);
    discovery.metaData.putString("com.google.firebase.components:" + FcmStandIn.class.getName(),
        ComponentRegistrar.class.getName());
    shadowOf(pm).addOrUpdateService(discovery);
    token = null;
    FirebaseApp.getInstance().delete();
    FirebaseApp.initializeApp(context);
  }

  @Override
  public List<Component<?>> getComponents() {
    return Collections.singletonList(Component.builder(FirebaseInstanceIdInternal.class).factory(c -> this).build());
  }

  private static String newToken() {
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    StringBuilder sb = new StringBuilder(ID.substring(0, 8)).append(':');
    for (byte b : bytes) sb.append(String.format("%02x", b));
    return sb.toString();
  }

  @Override public String getId() { return ID; }
  @Override public String getToken() { return token; }

  @Override
  public synchronized Task<String> getTokenTask() {
    if (token == null) token = newToken();
    return Tasks.forResult(token);
  }

  @Override
  public synchronized void deleteToken(String senderId, String scope) {
    // senderId and scope are ignored, so any call clears the one shared token. Firebase deletes
    // only the token for that sender and scope.
    token = null;
  }

  @Override
  public void addNewTokenListener(NewTokenListener listener) {
  }

  /** The server rotates the token: a new one goes to the app's messaging service. */
  public static String refreshToken(Context context) throws InterruptedException {
    token = newToken();
    Intent intent = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token);
    startMessagingService(context, intent);
    return token;
  }

  /** The server dropped messages it could not deliver, as Play services reports it. */
  public static void deliverDeletedMessages(Context context) throws InterruptedException {
    Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "deleted_messages");
    startMessagingService(context, intent);
  }

  /** An incoming message, broadcast to the app as Play services does. Returns its message id. */
  public static String deliverMessage(Context context, String from, Map<String, String> data) {
    String messageId = "0:" + System.currentTimeMillis() + "%" + UUID.randomUUID().toString().substring(0, 8);
    Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName());
    intent.putExtra("from", from);
    intent.putExtra("google.message_id", messageId);
    intent.putExtra("google.sent_time", System.currentTimeMillis());
    intent.putExtra("google.ttl", 2419200);
    for (Map.Entry<String, String> entry : data.entrySet()) intent.putExtra(entry.getKey(), entry.getValue());
    context.sendBroadcast(intent);
    return messageId;
  }

  /** Hands the event to the library's broadcast processor and runs the service it starts. */
  @SuppressWarnings("unchecked")
  private static void startMessagingService(Context context, Intent intent) throws InterruptedException {
    intent.setPackage(context.getPackageName()).addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
    new FcmBroadcastProcessor(context).process(intent);
    Application app = (Application) context.getApplicationContext();
    Intent started = null;
    for (int i = 0; i < 500 && started == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      started = shadowOf(app).getNextStartedService();
      if (started == null) Thread.sleep(10);
    }
    try {
      Class<? extends Service> service = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
      Robolectric.buildService(service, started).create().startCommand(0, 1);
    } catch (ClassNotFoundException | NullPointerException e) {
      throw new IllegalStateException("no messaging service started for " + intent, e);
    }
  }
}
