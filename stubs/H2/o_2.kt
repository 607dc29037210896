// Stand-in for kotlin.collections.CollectionsKt under R8's names: y0 joinToString, O0 sorted, Q0 toSet, K0 toList.
package H2

object o_2 {
    @JvmStatic
    fun y0(items: Iterable<*>, separator: CharSequence, prefix: CharSequence?, postfix: CharSequence?,
           transform: ((Any?) -> CharSequence)?, mask: Int): String =
        items.joinToString(separator, prefix ?: "", postfix ?: "", transform = transform)

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun O0(items: Iterable<*>): List<*> = (items as Iterable<Comparable<Any>>).sorted()

    @JvmStatic
    fun Q0(items: Iterable<*>): Set<*> = items.toSet()

    @JvmStatic
    fun K0(items: Iterable<*>): List<*> = items.toList()
}
