/*
 * Gives the app one persistent identifier. On the first call it makes a random UUID, uppercases
 * it, and saves it under "uuid" in the private "application_preferences" file, and later calls
 * return the stored value. A lazy holder class supplies the singleton instance.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class ApplicationPreferences {
    public static final class InstanceHolder {
        /**
         * The JVM creates this instance when getInstance first touches InstanceHolder, and class
         * initialization makes that creation thread-safe.
         */
        public static final ApplicationPreferences instance = new ApplicationPreferences();
    }

    public static ApplicationPreferences getInstance() {
        return InstanceHolder.instance;
    }

    public static String getUuid(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("application_preferences", Context.MODE_PRIVATE);
        String uuid = preferences.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString().toUpperCase();
            SharedPreferences.Editor editor = context.getSharedPreferences("application_preferences", Context.MODE_PRIVATE).edit();
            editor.putString("uuid", uuid);
            // apply writes to disk asynchronously, but the new value is returned at once, and the
            // in-memory preferences already hold it.
            editor.apply();
        }
        return uuid;
    }
}
