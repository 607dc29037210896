// Stand-in for Flutter's FlutterLoader: it holds the engine bridge it loads through.
package io.flutter.embedding.engine.loader;

import io.flutter.embedding.engine.FlutterJNI;

public class FlutterLoader {
    public final FlutterJNI flutterJNI = new FlutterJNI();
}
