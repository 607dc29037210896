package app.vpn3

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

/**
 * Assumes tunnel.element holds a Job; any other value throws ClassCastException.
 */
internal suspend inline fun tunnelStartTask(tunnel: Ref.ObjectRef<*>) {
    (tunnel.element as Job).join()
}
