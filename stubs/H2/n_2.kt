// Stand-in for kotlin.collections.ArraysKt under R8's name: B0 is copyInto.
package H2

object n_2 {
    @JvmStatic
    fun B0(destinationOffset: Int, startIndex: Int, mask: Int, source: Array<Any?>, destination: Array<Any?>): Array<Any?> =
        source.copyInto(destination, destinationOffset, startIndex, source.size)
}
