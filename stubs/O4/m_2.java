// Stand-in for the AmneziaWG config library's ParseException under R8's name; f is the class that was being parsed.
package O4;

public final class m_2 extends Exception {
    public final Class<?> f;

    public m_2(Class<?> parsingClass, CharSequence text, Throwable cause) {
        super("Cannot parse " + parsingClass.getSimpleName() + " from \"" + text + "\"", cause);
        this.f = parsingClass;
    }
}
