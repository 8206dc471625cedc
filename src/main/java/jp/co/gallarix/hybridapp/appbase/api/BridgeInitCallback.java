package jp.co.gallarix.hybridapp.appbase.api;

import android.webkit.ValueCallback;

import java.util.ArrayList;
import java.util.Map;

public final class BridgeInitCallback implements ValueCallback {
    public final ApiBridge bridge;
    public final String loadName;
    public final String updateName;
    public final String hostName;
    public final String pageKey;
    public final String instanceId;

    @Override
    public final void onReceiveValue(Object value) {
        String resultStr = (String)value;
        // Only the script result "true", in any letter case, completes initialisation; any other
        // value, or null, leaves the bridge untouched.
        if (Boolean.parseBoolean(resultStr)) {
            ApiBridge.FunctionNames names = new ApiBridge.FunctionNames(loadName, updateName, hostName, pageKey);
            synchronized (bridge.functionNamesBySession) {
                bridge.functionNamesBySession.put(instanceId, names);
            }
            bridge.sessionId = instanceId;
            ApiManager.getInstance().ensureBridgeMap(instanceId);
            // Pending calls are flushed and the saved request is processed only after the function
            // names and the executor map exist, so they find both.
            bridge.flushPending(true);
            if (bridge.closed) {
                bridge.notifyWebViewClosed(bridge.pendingSessionId);
                bridge.closed = false;
                bridge.pendingSessionId = null;
            }
            // Drop executors of earlier instances that belonged to the same page.
            synchronized (bridge.instanceUrls) {
                ArrayList<String> staleIds = new ArrayList<>();
                for (Map.Entry<String, String> entry : bridge.instanceUrls.entrySet()) {
                    // Any earlier instance recorded for the current page has its executors shut
                    // down and its record removed, and then this instance takes its place.
                    if (bridge.currentUrl.equals(entry.getValue())) {
                        staleIds.add(entry.getKey());
                    }
                }
                for (String staleId : staleIds) {
                    ApiManager.getInstance().destroyExecutors(staleId);
                    bridge.instanceUrls.remove(staleId);
                }
                bridge.instanceUrls.put(instanceId, bridge.currentUrl);
            }
        }
    }

    // source, extra and flags are accepted but not kept.
    public BridgeInitCallback(ApiBridge bridge, String source, String loadName, String updateName,
                              String hostName, String pageKey, String instanceId, String extra, int flags) {
        this.bridge = bridge;
        this.loadName = loadName;
        this.updateName = updateName;
        this.hostName = hostName;
        this.pageKey = pageKey;
        this.instanceId = instanceId;
    }
}
