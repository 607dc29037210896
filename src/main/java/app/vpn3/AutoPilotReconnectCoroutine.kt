package app.vpn3

import k4.S_2

internal suspend fun autoPilotReconnect(rebindCallback: S_2?) {
    // A null callback makes this return immediately with no effect.
    rebindCallback?.i()
}
