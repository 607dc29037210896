// Stand-in for kotlin.text.StringsKt (CharSequence members) under R8's names: M0 trim, z0 indexOf, F0 split.
package i4

object h {
    @JvmStatic
    fun M0(text: CharSequence): CharSequence = text.trim()

    @JvmStatic
    fun z0(text: CharSequence, char: Char, startIndex: Int, mask: Int): Int = text.indexOf(char, startIndex)

    @JvmStatic
    fun F0(text: CharSequence, delimiters: CharArray): List<String> = text.split(*delimiters)
}
