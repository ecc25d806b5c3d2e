package calrinor.plugins;

/**
 * A plugin listed by ConfigurationPluginRegistry.
 */
public interface ConfigurationPlugin {
}
