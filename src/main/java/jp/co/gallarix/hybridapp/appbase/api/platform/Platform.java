package jp.co.gallarix.hybridapp.appbase.api.platform;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * The "platform" API. The platform data goes to the page with startSession, so it has no methods of its own.
 */
public final class Platform extends ApiExecutor {
    /**
     * Only the context is needed. This class registers no methods.
     */
    public Platform(Context context) {
        super(context);
    }
}
