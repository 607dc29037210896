// Stand-in for kotlin.collections.EmptyList under R8's name: f is the empty list.
package H2

object u_2 {
    @JvmField
    val f: List<Any?> = emptyList()
}
