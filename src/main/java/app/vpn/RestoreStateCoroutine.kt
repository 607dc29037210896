package app.vpn

import android.content.Context.MODE_PRIVATE
import android.util.Log
import app.backend.AwgBackend
import app.backend.TunnelState
import app.vpn2.VpnUtils
import app.vpn.TunnelService.Companion.connectionState
import app.vpn.TunnelService.Companion.logTag
import app.vpn.TunnelService.Companion.startService
import app.vpn.TunnelService.Companion.stateMutex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Restores the saved name and config without connecting; it binds to a tunnel object only when
 * isTunnelUp reports the tunnel as up.
 */
internal suspend fun TunnelService.restoreStateCoroutine() = withContext(Dispatchers.Main) {
        try {
            backend = getBackend()
            
            // Attach backend to backendDeferred if not already attached
            if (!backendDeferred.isCompleted) {
                // If getBackend returned null, this throws and the outer catch logs it, leaving
                // status unchanged.
                backendDeferred.complete(backend!!)
            }

            // Hold stateMutex while reading and restoring state
            stateMutex.withLock {
                backend!!.let {
                    val running = it.runningTunnels()
                    Log.i(logTag, "Running tunnels after reopen: $running")
                    // Saved config is parsed but not connected; the user connects manually
                    val prefs = appContext.getSharedPreferences("vpn_prefs", MODE_PRIVATE)
                    val lastUsedTunnel = prefs.getString("last_used_tunnel", null)
                    val lastUsedConfig = prefs.getString("last_used_config", null)
                    
                    // Both values must be non-empty; a parse failure leaves the previous
                    // tunnelName and tunnelConfig untouched.
                    if (!lastUsedTunnel.isNullOrEmpty() && !lastUsedConfig.isNullOrEmpty()) {
                        try {
                            val cfg = VpnUtils.buildConfig(appContext, lastUsedConfig)
                            tunnelName = lastUsedTunnel
                            tunnelConfig = cfg
                            // DO NOT auto-connect here
                            Log.i(logTag, "Restored last used tunnel and config (not auto-connecting)")
                        } catch (e: Exception) {
                            Log.e(logTag, "Failed to parse saved config: ${e.message}", e)
                        }
                    }
                    
                    // Register tunnel only if VPN is actually connected
                    if (isTunnelUp()) {
                        try {
                            // Determine tunnel name to use
                            tunnelName = if (!lastUsedTunnel.isNullOrEmpty()) {
                                lastUsedTunnel
                            } else if (running.isNotEmpty()) {
                                running.first()
                            } else {
                                tunnelName // Keep existing tunnelName if available
                            }
                            
                            // Take over the tunnel the backend already holds, if any
                            val f = AwgBackend::class.java.getDeclaredField("d")
                            f.isAccessible = true
                            // A value of another type counts as no existing tunnel.
                            var existingTunnel = f.get(it) as? WgTunnel
                            if (existingTunnel != null) {
                                currentTunnel = existingTunnel
                            }
                            
                            // This callback maps UP to connected and every other state to
                            // disconnected.
                            val tunnel = getOrCreateTunnel(tunnelName) { newState ->
                                setStatus(if (newState == TunnelState.UP) "connected" else "disconnected")
                            }
                            
                            // Register to backend if not already there
                            if (existingTunnel == null) {
                                // Written only when the field was empty, so an object already held
                                // there is kept.
                                f.set(it, tunnel)
                            }
                            currentTunnel = tunnel
                            Log.i(logTag, "Tunnel object registered for existing VPN connection")
                            
                            // Update connection state
                            setStatus("connected")
                            
                            // Start service and stats
                            startService(appContext, vpnName)
                            startStats()
                        } catch (e: Exception) {
                            Log.e(logTag, "Failed to register tunnel object: ${e.message}", e)
                            // isTunnelUp already reported the tunnel as up, so status stays
                            // connected, but the service and stats are not started on this path.
                            setStatus("connected")
                        }
                    } else if (!VpnUtils.isConnecting() && connectionState != "disconnecting") {
                        // If not connected and not in the middle of connecting/disconnecting, ensure we are in disconnected state
                        setStatus("disconnected")
                    }
                }
            }
        } catch (e: Exception) {
            // Covers errors from getBackend and attachBackend; no status is set here.
            Log.e(logTag, "Error initializing backend or restoring config", e)
        }
    }
