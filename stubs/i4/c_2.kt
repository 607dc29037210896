// Stand-in for kotlin.text's line iterator under R8's name: the lines of a string, as lineSequence() splits them.
package i4

class c_2(text: CharSequence) : Iterator<String> by text.lineSequence().iterator()
