// Stand-in for the AmneziaWG config library's Attribute under R8's name: one "Key = Value" line (a key, b value);
// d splits a value's comma-separated list.
package O4;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class a_2 {
    public static final Pattern d = Pattern.compile("\\s*,\\s*");
    private static final Pattern LINE = Pattern.compile("([A-Za-z0-9_]+)\\s*=\\s*(.*?)\\s*");

    public final String a;
    public final String b;

    private a_2(String key, String value) {
        this.a = key;
        this.b = value;
    }

    public static Optional<a_2> b(String line) {
        Matcher m = LINE.matcher(line.trim());
        return m.matches() ? Optional.of(new a_2(m.group(1), m.group(2))) : Optional.empty();
    }
}
