// Stand-in for kotlin.collections' CollectionsKt__IterablesKt under R8's name: i0 is collectionSizeOrDefault(10).
package H2

object q_2 {
    @JvmStatic
    fun i0(items: Iterable<*>): Int = if (items is Collection<*>) items.size else 10
}
