// Stands in for io.flutter.embedding.engine.plugins.PluginRegistry (Flutter embedding): the plugins of one FlutterEngine.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    /** Attaches the plugin to the engine; a second plugin of the same class is ignored. */
    void add(FlutterPlugin plugin);

    FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass);
}
