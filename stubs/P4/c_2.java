// Stand-in for the AmneziaWG config library's KeyFormatException under R8's name: a key that is not 32 bytes of base64.
package P4;

public final class c_2 extends Exception {
    public c_2(String message) {
        super(message);
    }
}
