package app.vpn

import kotlinx.coroutines.CoroutineScope

/**
 * Sends one statistics map to the traffic event channel; TrafficMonitor launches it on Main.
 */
class StatsUpdater(
    private val service: TunnelService,
    private val map: Map<String, Any>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        service.trafficSink?.success(map)
    }
}
