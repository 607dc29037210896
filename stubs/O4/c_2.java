// Stand-in for the AmneziaWG config library's InetAddresses under R8's name: a(text) reads an IP literal without a
// DNS lookup; c matches a host name (a DNS search domain).
package O4;

import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class c_2 {
    public static final Pattern c = Pattern.compile(
            "(?=.{1,255}$)[0-9A-Za-z](?:[0-9A-Za-z-]{0,61}[0-9A-Za-z])?(?:\\.[0-9A-Za-z](?:[0-9A-Za-z-]{0,61}[0-9A-Za-z])?)*\\.?");
    private static final Pattern IPV4 = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})");
    private static final Pattern IPV6 = Pattern.compile("[0-9A-Fa-f:.]+(%\\w+)?");

    private c_2() {}

    public static InetAddress a(String text) throws m_2 {
        String s = text.trim();
        if (s.startsWith("[") && s.endsWith("]")) s = s.substring(1, s.length() - 1);
        try {
            Matcher v4 = IPV4.matcher(s);
            if (v4.matches()) {
                byte[] bytes = new byte[4];
                for (int n = 0; n < 4; n++) {
                    int part = Integer.parseInt(v4.group(n + 1));
                    if (part > 255) throw new IllegalArgumentException("octet " + part);
                    bytes[n] = (byte) part;
                }
                return InetAddress.getByAddress(bytes);
            }
            if (s.indexOf(':') >= 0 && IPV6.matcher(s).matches()) return InetAddress.getByName(s);
        } catch (Exception e) {
            throw new m_2(InetAddress.class, text, e);
        }
        throw new m_2(InetAddress.class, text, null);
    }
}
