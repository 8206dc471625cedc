package jp.co.gallarix.hybridapp.appbase.api;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MethodCallable implements Callable {
    public final ApiExecutor.MethodSpec spec;
    public final String name;
    public final Object arg;

    public final int kind;

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0: {
                ApiExecutor.ObjectArgsMethod objArgsMethod = this.spec.objectArgsMethod;
                JSONObject jsonObj = (JSONObject)this.arg;
                // An object-argument call always counts as success once invokeWithArgs returns,
                // whatever it did.
                objArgsMethod.invokeWithArgs(this.name, jsonObj);
                return Boolean.TRUE;
            }
            case 2: {
                this.spec.noArgMethod.invokeWithName(this.name);
                return Boolean.TRUE;
            }
            default: {
                ApiExecutor.ArrayArgsMethod arrArgsMethod = this.spec.arrayArgsMethod;
                JSONArray jsonArr = (JSONArray)this.arg;
                // The array argument is cast but not passed on; the method's own boolean decides
                // success.
                return arrArgsMethod.invoke();
            }
        }
    }

    public MethodCallable(ApiExecutor.MethodSpec spec, String name, Object arg, int kind) {
        this.kind = kind;
        this.spec = spec;
        this.name = name;
        this.arg = arg;
    }
}
