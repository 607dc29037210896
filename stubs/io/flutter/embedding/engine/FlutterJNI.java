// Stand-in for Flutter's FlutterJNI (the engine's native bridge, not rebuilt here): prefetchDefaultFontManager
// records that the font manager was asked for.
package io.flutter.embedding.engine;

public class FlutterJNI {
    public boolean fontManagerPrefetched;

    public void prefetchDefaultFontManager() {
        fontManagerPrefetched = true;
    }
}
