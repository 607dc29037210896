// Stand-in for kotlinx.coroutines' BuildersKt under R8's name: i is launch, p is withContext.
package k4

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

object u_2 {
    @JvmStatic
    fun i(scope: CoroutineScope, context: CoroutineContext?, block: suspend CoroutineScope.() -> Any?, mask: Int): g0_2 =
        LaunchedJob(scope.launch(context ?: EmptyCoroutineContext) { block() })

    @JvmStatic
    suspend fun p(context: CoroutineContext, block: suspend CoroutineScope.() -> Any?): Any? = withContext(context, block)
}
