// Stand-in for kotlin.text.Charsets under R8's name: a is UTF-8.
package i4

object a_2 {
    @JvmField
    val a = Charsets.UTF_8
}
