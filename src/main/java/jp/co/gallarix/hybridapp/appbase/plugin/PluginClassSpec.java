/*
 * Immutable registration record that pairs a plugin name with a class, which PluginManager creates
 * through its public no-argument constructor. The Builder only collects the same two values and
 * calls the two-argument constructor.
 */
package jp.co.gallarix.hybridapp.appbase.plugin;

/**
 * Names a plugin class for registration; disabled is always false.
 */
public final class PluginClassSpec {
    public final Class<? extends IPluginBase> pluginClass;
    public final String name;
    public final boolean disabled;

    public PluginClassSpec(
            String name,
            Class<? extends IPluginBase> pluginClass) {
        this.name = name;
        this.pluginClass = pluginClass;
        this.disabled = false;
    }

    /**
     * Always throws a NullPointerException, so usable instances come only from the two-argument
     * constructor or from Builder.
     */
    public PluginClassSpec() {
        throw null;
    }

    public static final class Builder {
        public final Class<? extends IPluginBase> pluginClass;
        public final String name;

        public Builder(Class<? extends IPluginBase> pluginClass, String pluginName) {
            this.name = pluginName;
            this.pluginClass = pluginClass;
        }

        public final PluginClassSpec build() {
            return new PluginClassSpec(this.name, this.pluginClass);
        }
    }
}
