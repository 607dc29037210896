// Stand-in for kotlin.text.StringsKt under a second name: trim hands on to Kotlin's.
package text;

public final class Strings {
    public static CharSequence trim(CharSequence text) {
        return kotlin.text.StringsKt.trim(text);
    }
}
