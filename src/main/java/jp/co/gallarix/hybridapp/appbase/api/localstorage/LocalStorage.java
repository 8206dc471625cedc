/*
 * Registers seven storage calls by name, each a LocalStorageMethod bound to this executor with its
 * own mode from 0 to 6; getLength, clear and migrate take no arguments, and the rest take an
 * argument object. database is static, so one value is shared by every instance.
 */
package jp.co.gallarix.hybridapp.appbase.api.localstorage;

import android.content.Context;

import jp.co.gallarix.hybridapp.LevelDB;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import storage.LocalStorageMethod;

public final class LocalStorage extends ApiExecutor {
    public static LevelDB database;

    public LocalStorage(Context appContext) {
        super(appContext);
        registerNoArgMethod("getLength", new LocalStorageMethod(this, 0));
        registerObjectArgsMethod ("getKey", new LocalStorageMethod(this, 1));
        registerObjectArgsMethod ("getItem", new LocalStorageMethod(this, 2));
        registerObjectArgsMethod ("setItem", new LocalStorageMethod(this, 3));
        registerObjectArgsMethod ("removeItem", new LocalStorageMethod(this, 4));
        registerNoArgMethod("clear", new LocalStorageMethod(this, 5));
        registerNoArgMethod("migrate", new LocalStorageMethod(this, 6));
    }
}
