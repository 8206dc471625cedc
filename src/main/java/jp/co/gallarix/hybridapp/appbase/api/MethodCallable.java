/*
 * Runs one handler form of a MethodSpec on the executor's pool and returns to invokeMethod whether
 * the call succeeded.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public final class MethodCallable implements Callable<Boolean> {
    public final ApiExecutor.MethodSpec spec;
    public final String callbackId;
    public final Object arg;

    /**
     * 0 calls objectArgsMethod with arg cast to JSONObject, 2 the no-argument method, and 1 or any
     * other value the array method.
     */
    public final int kind;

    @Override
    public final Boolean call() {
        switch (this.kind) {
            case 0: {
                this.spec.objectArgsMethod.invokeWithArgs(this.callbackId, (JSONObject)this.arg);
                // Object and no-argument handlers count as success once they return; any reply is
                // the handler's own job, using the callback id.
                return Boolean.TRUE;
            }
            case 2: {
                this.spec.noArgMethod.invokeWithName(this.callbackId);
                return Boolean.TRUE;
            }
            default: {
                // The array argument is not passed on; the method's own boolean decides success.
                return this.spec.arrayArgsMethod.invoke();
            }
        }
    }

    public MethodCallable(ApiExecutor.MethodSpec spec, String callbackId, Object arg, int kind) {
        this.kind = kind;
        this.spec = spec;
        this.callbackId = callbackId;
        this.arg = arg;
    }
}
