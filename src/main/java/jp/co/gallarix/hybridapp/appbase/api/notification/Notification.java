package jp.co.gallarix.hybridapp.appbase.api.notification;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.notification.INotificationPlugin;

import notificationapi.NotificationMethod;

/**
 * Notification API
 */
public final class Notification extends ApiExecutor {

    /**
     * Stays null when the "notification" plugin is missing or does not implement
     * INotificationPlugin, so anything reading it must handle null.
     */
    public INotificationPlugin plugin;

    /**
     * コンストラクタ
     *
     * @param context アプリケーションコンテキスト
     */
    public Notification(Context context) {
        super(context);

        // 通知プラグインを取得
        final IPluginBase plugin = PluginManager.getInstance().getPlugin("notification");
        if (plugin instanceof INotificationPlugin) {
            this.plugin = (INotificationPlugin) plugin;
        }

        // メソッド登録
        registerNoArgMethod("showNotificationSettings", new NotificationMethod(this, 0));
        // Each handler index selects which method it serves; the indices must stay in step with
        // NotificationMethod's dispatch, so keep 0, 1 and 2 matched to these names.
        registerObjectArgsMethod("requestAuthorization", new NotificationMethod(this, 1));
        registerNoArgMethod("getNotificationStatus", new NotificationMethod(this, 2));
    }
}
