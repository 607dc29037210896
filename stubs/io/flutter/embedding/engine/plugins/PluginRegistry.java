// Stand-in for Flutter's engine plug-in registry: where an app adds its plug-ins to the engine.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}
