/*
 * Notification plugin that holds no state: attach and detach do nothing, and its only work is
 * naming the permission it depends on.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.notification;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;

/**
 * 通知プラグインの実装クラスです。
 */
public class NotificationPluginImpl implements INotificationPlugin {
    /**
     * 通知プラグインが動作するために必要なパーミッションのリストを返します。
     * @return 必要なパーミッションのリスト
     */
    @Override
    public final String[] getPermissions() {
        // A fresh one-element array is built on each call, so callers may change it without
        // affecting later results.
        return new String[]{ "android.permission.POST_NOTIFICATIONS" };
    }

    /**
     * アタッチ時に呼ばれます。
     *
     * @param app Applicationクラスのインスタンス
     */
    @Override
    public final void attach(BaseApplication app) {

    }

    /**
     * デタッチ時に呼ばれます。
     *
     * @param app Applicationクラスのインスタンス
     */
    @Override
    public final void detach(BaseApplication app) {

    }
}
