/*
 * Declares the plugin contract for reporting the Android permission names it needs.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.notification;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

/**
 * Android上のプラグインが実装している依存パーミッションを取得できるインタフェースです。
 */
public interface INotificationPlugin extends IPluginBase {
    String[] getPermissions();
}
