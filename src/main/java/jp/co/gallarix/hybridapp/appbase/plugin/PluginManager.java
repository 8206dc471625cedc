/*
 * Holds a static registry of plugin specs keyed by name, plus one process-wide PluginManager that
 * creates plugins lazily. getPlugin returns the cached instance for a name. On the first request
 * for a name, it creates the registered class through its public no-argument constructor, caches
 * the new plugin, and calls attach with the weakly held application if that application is still
 * alive. Specs must be registered before a plugin is first requested, because an unregistered name
 * gives null.
 */
package jp.co.gallarix.hybridapp.appbase.plugin;

import android.util.ArrayMap;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;

public class PluginManager {
    /**
     * Map keyed by plugin name; registering a name again replaces the earlier spec.
     */
    public static final HashMap<String, PluginClassSpec> registry = new HashMap<>();
    /**
     * Held weakly so the manager does not keep the application alive. It must be assigned before
     * getPlugin creates a plugin, since getPlugin reads it directly.
     */
    public WeakReference<BaseApplication> application;

    public final Map<String, IPluginBase> plugins = Collections.synchronizedMap(new ArrayMap<>());

    public static PluginManager getInstance() {
        return InstanceHolder.instance;
    }

    public static void register(PluginClassSpec pluginClassSpec) {
        PluginManager.registry.put(pluginClassSpec.name, pluginClassSpec);
    }

    public final IPluginBase getPlugin(String pluginName) {
        IPluginBase plugin = this.plugins.get(pluginName);
        if (plugin == null) {
            PluginClassSpec pluginClassSpec = registry.get(pluginName);
            if (pluginClassSpec != null) {
                Class<? extends IPluginBase> pluginClass = pluginClassSpec.pluginClass;
                // Any reflection failure, including an exception thrown by the plugin's
                // constructor, leaves plugin null, so the method returns null and caches nothing.
                try {
                    plugin = pluginClass.getConstructor().newInstance();
                } catch (NoSuchMethodException | SecurityException | IllegalAccessException
                        | InstantiationException | InvocationTargetException e) {
                    // ignore
                }
                if (plugin != null) {
                    synchronized (this.plugins) {
                        this.plugins.put(pluginName, plugin);
                    }
                    BaseApplication application = this.application.get();
                    if (application != null) {
                        plugin.attach(application);
                    }
                }
            }
        }
        return plugin;
    }

    public static final class InstanceHolder {
        public final static PluginManager instance = new PluginManager();
    }
}
