/*
 * Registers the app's built-in APIs and plugins with the framework managers inside a static
 * initializer, so every registration is in place once the class is initialized and before any
 * AppApplication instance is built. Four API classes reach ApiManager through ApiClassSpec
 * builders, and six plugin classes reach PluginManager through PluginClassSpec builders, each
 * paired with a string name.
 */
package jp.co.caldetor.app.via;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;
import jp.co.gallarix.hybridapp.appbase.api.ApiManager;
import jp.co.gallarix.hybridapp.appbase.api.firebase_messaging.FirebaseMessaging;
import jp.co.gallarix.hybridapp.appbase.api.geolocation.Geolocation;
import jp.co.gallarix.hybridapp.appbase.api.image.Image;
import jp.co.gallarix.hybridapp.appbase.api.media.Media;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginClassSpec;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase.FirebasePlugin;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.FirebaseMessagingPlugin;
import jp.co.gallarix.hybridapp.appbase.plugin.google_play_services.GooglePlayServicesPluginImpl;
import jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity.NetworkConnectivityPluginImpl;
import jp.co.gallarix.hybridapp.appbase.plugin.notification.NotificationPluginImpl;
import jp.co.gallarix.hybridapp.appbase.plugin.vibrator.VibratorPluginImpl;

/**
 * アプリケーションクラスです。
 * Api/Pluginの登録を静的初期化子で行います。
 */
public final class AppApplication extends BaseApplication {
    static {

        // API names are lowercase with no separators, unlike the underscore style of the plugin
        // names registered below.
        ApiManager.registerSpec(new ApiClassSpec.Builder(Geolocation.class, "geolocation").build());

        ApiManager.registerSpec(new ApiClassSpec.Builder(Image.class, "image").build());

        // FirebaseMessaging is registered here as an API under firebasemessaging, while
        // FirebaseMessagingPlugin is registered below as a separate plugin under
        // firebase_messaging.
        ApiManager.registerSpec(new ApiClassSpec.Builder
                (FirebaseMessaging.class, "firebasemessaging").build());

        ApiManager.registerSpec(new ApiClassSpec.Builder(Media.class, "media").build());

        PluginManager.register(new PluginClassSpec.Builder
                (NotificationPluginImpl.class, "notification").build());

        PluginManager.register(new PluginClassSpec.Builder
                (FirebaseMessagingPlugin.class, "firebase_messaging").build());

        PluginManager.register(new PluginClassSpec.Builder
                (VibratorPluginImpl.class, "vibrator").build());

        PluginManager.register(new PluginClassSpec.Builder
                (GooglePlayServicesPluginImpl.class, "google_play_services").build());

        PluginManager.register(new PluginClassSpec.Builder
                (FirebasePlugin.class, "firebase").build());

        PluginManager.register(new PluginClassSpec.Builder
                (NetworkConnectivityPluginImpl.class, "network_connectivity").build());
    }
}
