/*
 * Turns the completion of a Firebase messaging operation into a reply on the shared
 * FirebaseMessaging bridge for one callbackId. The mode given at construction picks the path: for
 * MODE_ON_GET_TOKEN the Task's result is cast to String and routed through onGetToken. Every other
 * mode goes through onComplete(Exception), which fires an empty success event when there is no
 * error and otherwise responds with createError(error).
 */
package firebase.messaging.bridge;

import com.google.android.gms.tasks.Task;

import jp.co.gallarix.hybridapp.appbase.api.firebase_messaging.FirebaseMessaging;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.FirebaseMessagingPlugin;

/**
 * The Google Task and OnCompleteListener are used without a type argument, which is why this
 * warning is suppressed.
 */
@SuppressWarnings("rawtypes")
public final class FirebaseMessagingCallback implements FirebaseMessagingPlugin.OnCompleteListener,
                                                     FirebaseMessagingPlugin.OnGetTokenListener,
                                                     com.google.android.gms.tasks.OnCompleteListener
{
    /**
     * FirebaseMessagingApi picks one of these per operation; MODE_ON_SUBSCRIBE has no case of its
     * own and takes the default branch of onComplete(Exception).
     */
    final static int MODE_ON_COMPLETE = 0;
    final static int MODE_ON_UNSUBSCRIBE = 1;
    final static int MODE_ON_GET_TOKEN = 2;
    final static int MODE_ON_SUBSCRIBE = 3;

    public final String callbackId;
    public final int mode;
    public final FirebaseMessaging messaging;

    public FirebaseMessagingCallback(FirebaseMessaging messaging, String callbackId, int mode)
    {
        this.mode = mode;
        this.messaging = messaging;
        this.callbackId = callbackId;
    }

    /**
     * A finished messaging task: the token for MODE_ON_GET_TOKEN, otherwise only its outcome.
     */
    @Override
    public void onComplete(Task task)
    {
        if (mode == MODE_ON_GET_TOKEN) {
            // getResult is called only on success; on failure the token is null and the task's
            // exception carries the cause.
            onGetToken(task.isSuccessful() ? (String) task.getResult() : null, task.getException());
        }
        else {
            onComplete(task.getException());
        }
    }

    @Override
    public void onComplete(Exception error)
    {
        // Each branch acts the same way: a null error fires an empty event, and any other error is
        // answered with createError(error).
        switch (mode) {
            case MODE_ON_COMPLETE: {
                if (error == null) {
                    messaging.fireEvent(callbackId);
                }
                else {
                    messaging.respond(callbackId, FirebaseMessaging.createError(error));
                }
                break;
            }

            case MODE_ON_UNSUBSCRIBE: {
                if (error == null) {
                    messaging.fireEvent(callbackId);
                }
                else {
                    messaging.respond(callbackId, FirebaseMessaging.createError(error));
                }
                break;
            }

            default: {
                if (error == null) {
                    messaging.fireEvent(callbackId);
                }
                else {
                    messaging.respond(callbackId, FirebaseMessaging.createError(error));
                }
                break;
            }
        }
    }

    @Override
    public void onGetToken(String tokenString, Exception error)
    {
        // A null token counts as failure even when error is also null, and that null
        // exception is passed to createError.
        if (tokenString != null) {
            messaging.fireEvent(callbackId, tokenString);
        }
        else {
            messaging.respond(callbackId, FirebaseMessaging.createError(error));
        }
    }
}
