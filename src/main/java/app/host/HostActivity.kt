package app.host

import io.flutter.embedding.android.FlutterActivity

/**
 * The activity that hosts the Flutter engine and its plug-ins; TunnelService checks for it when an
 * activity attaches.
 */
open class HostActivity : FlutterActivity()
