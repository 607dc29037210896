// Stand-in for the AmneziaWG config library's InetNetwork under R8's name: an address with a prefix length.
package O4;

import java.net.Inet4Address;
import java.net.InetAddress;

public final class h {
    public final InetAddress address;
    public final int mask;

    private h(InetAddress address, int mask) {
        this.address = address;
        this.mask = mask;
    }

    public static h a(String text) throws m_2 {
        String s = text.trim();
        int slash = s.lastIndexOf('/');
        InetAddress address = c_2.a(slash < 0 ? s : s.substring(0, slash));
        int max = address instanceof Inet4Address ? 32 : 128;
        int mask = max;
        if (slash >= 0) {
            try {
                mask = Integer.parseInt(s.substring(slash + 1));
            } catch (NumberFormatException e) {
                throw new m_2(h.class, text, e);
            }
            if (mask < 0 || mask > max) throw new m_2(h.class, text, null);
        }
        return new h(address, mask);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof h && ((h) other).address.equals(address) && ((h) other).mask == mask;
    }

    @Override
    public int hashCode() {
        return address.hashCode() ^ mask;
    }

    @Override
    public String toString() {
        return address.getHostAddress() + '/' + mask;
    }
}
