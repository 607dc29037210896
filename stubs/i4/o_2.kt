// Stand-in for kotlin.text.StringsKt (String members) under R8's names: s0 startsWith, t0 toIntOrNull.
package i4

object o_2 {
    @JvmStatic
    fun s0(text: String, prefix: String): Boolean = text.startsWith(prefix)

    @JvmStatic
    fun t0(text: String): Int? = text.toIntOrNull()
}
