/*
 * Lifecycle contract for plugins; PluginManager calls attach once it has created a plugin.
 */
package jp.co.gallarix.hybridapp.appbase.plugin;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;

public interface IPluginBase {
    void attach(BaseApplication application);

    void detach(BaseApplication application);
}
