/*
 * Takes the value the page's init script returns and, when it reads as true, binds the bridge to
 * the new session. It stores the page's function names, makes the session current, prepares its
 * executor map, releases queued work and any deferred close notice, and retires earlier sessions
 * recorded for the same URL.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.webkit.ValueCallback;

import java.util.ArrayList;
import java.util.Map;

public final class BridgeInitCallback implements ValueCallback {
    public final ApiBridge bridge;
    public final String resultFunction;
    public final String errorFunction;
    public final String callFunction;
    public final String eventFunction;
    public final String sessionId;

    @Override
    public final void onReceiveValue(Object value) {
        // evaluateJavascript returns JSON text, so a boolean true arrives as the string true; any
        // other value, null included, skips all setup.
        if (Boolean.parseBoolean((String)value)) {
            ApiBridge.FunctionNames names = new ApiBridge.FunctionNames(resultFunction, errorFunction, callFunction, eventFunction);
            synchronized (bridge.functionNamesBySession) {
                // Stored before sessionId is set, so fireEvent and callJs find the names as soon
                // as they see the new session id.
                bridge.functionNamesBySession.put(sessionId, names);
            }
            bridge.sessionId = sessionId;
            // Must come before any executor is created for this session, or ApiManager will not
            // cache it.
            ApiManager.getInstance().ensureBridgeMap(sessionId);
            bridge.flushPending(true);
            // A close that came in before init is reported now, and the flag and URL are then
            // cleared so it is sent only once.
            if (bridge.closed) {
                bridge.notifyWebViewClosed(bridge.pendingClosedUrl);
                bridge.closed = false;
                bridge.pendingClosedUrl = null;
            }
            // Drop executors of earlier sessions that belonged to the same page.
            synchronized (bridge.sessionUrls) {
                // Ids are collected first and removed in a second loop so the map is not changed
                // while its entries are being iterated.
                ArrayList<String> staleIds = new ArrayList<>();
                for (Map.Entry<String, String> entry : bridge.sessionUrls.entrySet()) {
                    // Any earlier session recorded for the current page has its executors shut
                    // down and its record removed, and then this session takes its place.
                    if (bridge.currentUrl.equals(entry.getValue())) {
                        staleIds.add(entry.getKey());
                    }
                }
                for (String staleId : staleIds) {
                    ApiManager.getInstance().destroyExecutors(staleId);
                    bridge.sessionUrls.remove(staleId);
                }
                bridge.sessionUrls.put(sessionId, bridge.currentUrl);
            }
        }
    }

    // initFunction, version and state are accepted but not kept.
    public BridgeInitCallback(ApiBridge bridge, String initFunction, String resultFunction, String errorFunction,
                              String callFunction, String eventFunction, String sessionId, String version, int state) {
        this.bridge = bridge;
        this.resultFunction = resultFunction;
        this.errorFunction = errorFunction;
        this.callFunction = callFunction;
        this.eventFunction = eventFunction;
        this.sessionId = sessionId;
    }
}
