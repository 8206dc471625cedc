package jp.co.gallarix.hybridapp.appbase;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the page's side of the bridge: calls window.Bridge with the page's JSON and reads the
 * scripts the app sends back. Function names: f0 "start", f1 "ok", f2 "error", f3 "call", f4 "event".
 */
public final class Page {
  public final WebView webView;
  public final ApiBridge bridge;
  public final List<String> scripts = new ArrayList<>();
  public String sessionId;
  /** What the page's functions return to the app's call scripts; null answers none. */
  public String answer;
  private String lastSeen;

  public Page(BaseActivity activity) {
    webView = activity.contentsFragment.webView;
    // The app must have added its bridge under the name "Bridge"; null fails the test here.
    bridge = (ApiBridge) shadowOf(webView).getJavascriptInterface("Bridge");
    assertNotNull(bridge);
  }

  /** startSession, then answers the start function with true, as a page that accepts it does. */
  @SuppressWarnings("unchecked")
  public Page startSession() {
    // "f" lists the page's function names in order, f0 to f4.
    bridge.startSession("{\"v\":\"1\",\"p\":0,\"f\":[\"start\",\"ok\",\"error\",\"call\",\"event\"]}");
    pump();
    String start = shadowOf(webView).getLastEvaluatedJavascript();
    // The session id is 32 lowercase hex characters, the first argument of the start call.
    Matcher m = Pattern.compile("window\\[\"start\"\\]\\(\"([0-9a-f]{32})\"").matcher(start);
    if (!m.find()) fail(start);
    sessionId = m.group(1);
    ((ValueCallback<String>) shadowOf(webView).getLastEvaluatedJavascriptCallback()).onReceiveValue("true");
    pump();
    return this;
  }

  public void init(String className, String instanceId) {
    bridge.initApi("{\"sessionId\":\"" + sessionId + "\",\"className\":\"" + className
        + "\",\"instanceId\":\"" + instanceId + "\",\"args\":[]}");
    pump();
  }

  /** invokeApi; args is a JSON literal or null for none. */
  public void invoke(String instanceId, String method, String tx, String args) {
    bridge.invokeApi("{\"sessionId\":\"" + sessionId + "\",\"instanceId\":\"" + instanceId + "\",\"methodName\":\""
        + method + "\",\"transactionId\":\"" + tx + "\"" + (args == null ? "" : ",\"args\":" + args) + "}");
    pump();
  }

  /** Runs the main looper one task at a time, keeping every script the WebView evaluates. */
  public void pump() {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    record();
    // Records after every task, so a script replaced by a later one within the same pump is still
    // kept.
    while (!looper.isIdle()) {
      looper.runOneTask();
      record();
    }
  }

  @SuppressWarnings("unchecked")
  private void record() {
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    // Compared by identity: the shadow keeps returning the same String until a new script is
    // evaluated. A new script with equal text still counts.
    if (js != null && js != lastSeen) {
      scripts.add(js);
      lastSeen = js;
      ValueCallback<String> callback = (ValueCallback<String>) shadowOf(webView).getLastEvaluatedJavascriptCallback();
      if (answer != null && callback != null) callback.onReceiveValue(answer);
    }
  }

  /** Waits (10 s at most) for a script that contains all the given parts, and returns it. */
  public String await(String... parts) throws InterruptedException {
    // 1000 rounds of 10 ms sleep give about 10 s, plus pump time. Scripts are searched from the
    // oldest, so a reused transaction id would match its earlier reply.
    for (int i = 0; i < 1000; i++) {
      pump();
      for (String js : scripts) {
        boolean all = true;
        for (String part : parts) all &= js.contains(part);
        if (all) return js;
      }
      Thread.sleep(10);
    }
    fail("no script with " + String.join(", ", parts) + " in " + scripts);
    return null;
  }

  /** The success reply for a transaction: window['ok'](sid, instance, tx, values...). */
  public String reply(String instanceId, String tx) throws InterruptedException {
    // Success replies quote with single quotes, while error and event scripts use double quotes;
    // the patterns must match each form.
    return await("window['ok']", "'" + instanceId + "', '" + tx + "'");
  }

  /** The error reply for a transaction, as {"code":n,...}. */
  public String error(String instanceId, String tx) throws InterruptedException {
    return await("window[\"error\"]", "\"" + instanceId + "\", \"" + tx + "\"");
  }

  public String event(String name) throws InterruptedException {
    return await("window[\"event\"]", "\"" + name + "\"");
  }
}
