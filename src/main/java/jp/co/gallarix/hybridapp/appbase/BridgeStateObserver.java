/*
 * Turns Boolean lifecycle observations into named events on the fragment's ApiBridge. Kind 0 maps
 * true/false to keyboardshown/keyboardhidden, and any other kind maps them to online/offline. A
 * change that arrives while the fragment has no bridge is dropped, not queued.
 */
package jp.co.gallarix.hybridapp.appbase;

import androidx.lifecycle.Observer;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

/** Forwards keyboard / network state onto the fragment's ApiBridge. */
public final class BridgeStateObserver implements Observer<Object> {

    /** 0 = keyboard state → "keyboardshown"/"keyboardhidden", other = network state → "online"/"offline". */
    public final int kind;
    public final ContentsFragment fragment;

    public BridgeStateObserver(ContentsFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object value) {
        switch (kind) {
            case 0: {
                // A null value would throw when unboxed in the ternary below, so the observed
                // source must only set non-null Booleans.
                Boolean flag = (Boolean) value;
                ApiBridge bridge = fragment.apiBridge;
                if (bridge != null) {
                    bridge.dispatchEvent(flag ? "keyboardshown" : "keyboardhidden", null);
                }
                break;
            }

            default: {
                Boolean flag = (Boolean) value;
                ApiBridge bridge = fragment.apiBridge;
                if (bridge != null) {
                    bridge.dispatchEvent(flag ? "online" : "offline", null);
                }
                break;
            }
        }
    }
}
