// Stand-in for the AmneziaWG config library's Key under R8's name: 32 bytes, read from base64 (c) and written as
// base64 or as the hex the userspace config takes.
package P4;

import java.util.Base64;

public final class b_2 {
    private final byte[] key;

    public b_2(byte[] key) {
        this.key = key.clone();
    }

    public static b_2 c(String base64) throws c_2 {
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(base64.trim());
        } catch (IllegalArgumentException e) {
            throw new c_2("Key is not base64: " + e.getMessage());
        }
        if (bytes.length != 32) throw new c_2("Key is " + bytes.length + " bytes, not 32");
        return new b_2(bytes);
    }

    public byte[] getBytes() {
        return key.clone();
    }

    public String toBase64() {
        return Base64.getEncoder().encodeToString(key);
    }

    public String toHex() {
        StringBuilder sb = new StringBuilder(64);
        for (byte b : key) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof b_2 && java.util.Arrays.equals(key, ((b_2) other).key);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(key);
    }

    @Override
    public String toString() {
        return toBase64();
    }
}
