// Stand-in for the AmneziaWG config library's BadConfigException under R8's name: the config text can't be used.
package C1;

public final class a_2 extends Exception {
    public a_2(Throwable cause) {
        super(cause == null ? "Bad config" : "Bad config: " + cause.getMessage(), cause);
    }
}
