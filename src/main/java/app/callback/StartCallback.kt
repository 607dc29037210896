package app.callback

import app.vpn.TunnelService
import app.vpn.connectTunnel
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Answers a "start" call once the VPN permission is known: with permission the config is
 * connected, and connectTunnel sends the reply; without it the start is refused with an error.
 */
class StartCallback(
    private val service: TunnelService,
    private val result: MethodChannel.Result,
    private val wgQuickConfig: String
) {
    fun respond(granted: Boolean) {
        if (granted) {
            service.scope.launch(Dispatchers.IO) { service.connectTunnel(wgQuickConfig, result) }
        } else {
            service.replyError(result, "Permissions are not given")
        }
    }
}
