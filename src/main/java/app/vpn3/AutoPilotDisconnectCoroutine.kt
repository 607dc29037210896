/*
 * Suspends until the Auto-Pilot evaluation job finishes, or returns at once without one.
 */
package app.vpn3

internal suspend fun autoPilotDisconnect() {
    AutoVpnManager.evaluationJob?.join()
}
