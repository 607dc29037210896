// Stand-in for kotlinx.coroutines' default scheduler under R8's name: h is the IO dispatcher handed to withContext.
package r4

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object d_2 {
    @JvmField
    val h: CoroutineDispatcher = Dispatchers.IO
}
