package app.vpn

import android.util.Log
import app.backend.AwgBackend
import app.backend.TunnelState
import app.vpn2.VpnUtils
import app.vpn.TunnelService.Companion.activeNetwork
import app.vpn.TunnelService.Companion.clearStats
import app.vpn.TunnelService.Companion.connectionState
import app.vpn.TunnelService.Companion.lastTrafficTime
import app.vpn.TunnelService.Companion.logTag
import app.vpn.TunnelService.Companion.resetTrafficRates
import app.vpn.TunnelService.Companion.underlyingAddresses
import app.vpn.TunnelService.Companion.stateMutex
import app.vpn.TunnelService.Companion.stopService
import app.vpn.TunnelService.Companion.underlyingSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.amnezia.awg.GoBackend

/**
 * Callback is always invoked once, from finally; it gets true whenever the body finishes, even if
 * setState or the reflective steps failed, because those errors are caught locally.
 */
internal suspend fun TunnelService.disconnectCoroutine(callback: (Boolean) -> Unit) = withContext(Dispatchers.Main) {
    // Hold stateMutex for the whole disconnect
    stateMutex.withLock {
        var disconnectSuccess = false
        
        try {
            setStatus("disconnecting")
            // If backend is null this suspends until the delegate supplies one, while still
            // holding stateMutex, so other state changes wait.
            val b = backend ?: backendDeferred.await()
            
            val prevRunning = b.runningTunnels()
            Log.i(logTag, "Disconnect requested. Running tunnels: $prevRunning")
            
            // 1. Try to get the tunnel object
            // Priority: 1) backend's internal tunnel reference, 2) tunnelName, 3) first running tunnel
            var tunnelToDisconnect: Tunnel? = null
            
            try {
                // Get tunnel from backend's internal field
                val f = AwgBackend::class.java.getDeclaredField("d")
                // getDeclaredField also returns non-public fields; isAccessible lets get and set
                // reach them.
                f.isAccessible = true
                // as? yields null when the field holds another type, which falls through to the
                // name-based lookup below.
                tunnelToDisconnect = f.get(b) as? Tunnel
            } catch (t: Throwable) {
                Log.w(logTag, "Could not access currentTunnel via reflection: ${t.message}")
            }
            
            if (tunnelToDisconnect == null) {
                // Fallback: create tunnel object from tunnelName
                if (tunnelName.isNotEmpty()) {
                    tunnelToDisconnect = getOrCreateTunnel(tunnelName, null)
                } else if (prevRunning.isNotEmpty()) {
                    // Last resort: use the first running tunnel name
                    tunnelName = prevRunning.first()
                    tunnelToDisconnect = getOrCreateTunnel(tunnelName, null)
                }
            }
            
            // 2. Disconnect using backend logic
            if (tunnelToDisconnect != null) {
                try {
                    // Detach callbacks before bringing the tunnel down
                    (tunnelToDisconnect as? WgTunnel)?.callback = null
                    currentTunnel?.callback = null
                    
                    // Use backend.setState with the current config to bring tunnel down
                    b.setState(tunnelToDisconnect, TunnelState.DOWN, tunnelConfig)
                } catch (t: Throwable) {
                    Log.w(logTag, "backend.setState failed: ${t.message}")
                }
            }
            
            // 3. Turn off the native handle directly
            try {
                val fHandle = AwgBackend::class.java.getDeclaredField("e")
                fHandle.isAccessible = true
                val handle = fHandle.getInt(b)
                // -1 means no handle; resetting to -1 after turning off keeps a repeated
                // disconnect from turning off the same handle twice.
                if (handle != -1) {
                    GoBackend.awgTurnOff(handle)
                    fHandle.setInt(b, -1)
                }
            } catch (_: Throwable) {}
            
            // Clear internal state
            try {
                // Failures here are ignored so the cleanup in finally still runs.
                val fCurr = AwgBackend::class.java.getDeclaredField("d")
                fCurr.isAccessible = true
                fCurr.set(b, null)
                val fConfig = AwgBackend::class.java.getDeclaredField("c")
                fConfig.isAccessible = true
                fConfig.set(b, null)
            } catch (_: Throwable) {}
            
            disconnectSuccess = true
        } catch (e: Throwable) {
            Log.e(logTag, "Error in disconnect: ${e.message}", e)
            disconnectSuccess = false
        } finally {
            // Perform global cleanup using utility methods
            lastTrafficTime = 0
            connectionState = "disconnected"
            VpnUtils.saveConnectionState(appContext, false, null)
            stopStats()
            resetTrafficRates(this@disconnectCoroutine)
            stopService(appContext)
            clearStats(appContext)
            
            // Reset instance fields
            tunnelConfig = null
            
            // Reset companion object state
            underlyingSet = false
            activeNetwork = null
            underlyingAddresses = emptyList()
            
            // Reset instance fields
            currentTunnel = null
            tunnelConfig = null
            
            // Reset status
            setStatus("disconnected")
            
            // Reply on Main thread
            withContext(Dispatchers.Main) {
                // Replies only after every reset above has run.
                callback(disconnectSuccess)
            }
        }
    }
}
