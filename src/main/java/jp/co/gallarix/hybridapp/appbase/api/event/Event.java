package jp.co.gallarix.hybridapp.appbase.api.event;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * The "event" API. Events reach the page through ApiBridge.dispatchEvent, so it has no methods of its own.
 */
public final class Event extends ApiExecutor {
    /**
     * Only the context is needed, and nothing is registered here.
     */
    public Event(Context context) {
        super(context);
    }
}
