package app.flutter;

import io.flutter.embedding.engine.loader.FlutterLoader;

/**
 * Holds the Flutter loader whose engine bridge prefetches the default font manager.
 */
public final class EmojiFontHost {
    public final FlutterLoader flutterLoader;

    public EmojiFontHost(FlutterLoader flutterLoader) {
        this.flutterLoader = flutterLoader;
    }
}
