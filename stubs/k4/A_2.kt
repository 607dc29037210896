// Stand-in for kotlinx.coroutines.Dispatchers under R8's name: a is the IO dispatcher.
package k4

object A_2 {
    @JvmField
    val a = r4.e_2()
}
