// Stand-in for the AmneziaWG config library's Interface under R8's name: the [Interface] section, fixed from its
// builder (the same field letters as O4.k_2).
package O4;

import java.net.InetAddress;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public final class l_2 {
    public final Set<h> a;
    public final Set<InetAddress> b;
    public final Set<String> c;
    public final Set<String> d;
    public final Set<String> e;
    public final A0.d_2 f;
    public final Optional<Integer> g, h, i, j, k, l, m, n, o;
    public final Optional<String> p, v, w, x, y, z, A, B, C;
    public final List<String> q, r, s, t;
    public final Optional<Boolean> u;

    /**
     * This copies the builder without checking it, so a builder with no key pair is accepted and
     * toUserspace then fails, and included and excluded applications may both be set; the
     * library's Interface.Builder.build throws BadConfigException in either case.
     */
    public l_2(k_2 builder) {
        a = Collections.unmodifiableSet(new LinkedHashSet<>(builder.a));
        b = Collections.unmodifiableSet(new LinkedHashSet<>(builder.b));
        c = Collections.unmodifiableSet(new LinkedHashSet<>(builder.c));
        d = Collections.unmodifiableSet(new LinkedHashSet<>(builder.d));
        e = Collections.unmodifiableSet(new LinkedHashSet<>(builder.e));
        f = builder.f;
        g = builder.g;
        h = builder.h;
        i = builder.i;
        j = builder.j;
        k = builder.k;
        l = builder.l;
        m = builder.m;
        n = builder.n;
        o = builder.o;
        p = builder.p;
        v = builder.v;
        w = builder.w;
        x = builder.x;
        y = builder.y;
        z = builder.z;
        A = builder.A;
        B = builder.B;
        C = builder.C;
        q = List.copyOf(builder.q);
        r = List.copyOf(builder.r);
        s = List.copyOf(builder.s);
        t = List.copyOf(builder.t);
        u = builder.u;
    }

    // The userspace ("key=value") lines of this interface, as the native backend takes them.
    String toUserspace() {
        StringBuilder sb = new StringBuilder();
        sb.append("private_key=").append(f.getPrivateKey().toHex()).append('\n');
        g.ifPresent(value -> sb.append("listen_port=").append(value).append('\n'));
        i.ifPresent(value -> sb.append("jc=").append(value).append('\n'));
        j.ifPresent(value -> sb.append("jmin=").append(value).append('\n'));
        k.ifPresent(value -> sb.append("jmax=").append(value).append('\n'));
        l.ifPresent(value -> sb.append("s1=").append(value).append('\n'));
        m.ifPresent(value -> sb.append("s2=").append(value).append('\n'));
        n.ifPresent(value -> sb.append("s3=").append(value).append('\n'));
        o.ifPresent(value -> sb.append("s4=").append(value).append('\n'));
        p.ifPresent(value -> sb.append("h1=").append(value).append('\n'));
        v.ifPresent(value -> sb.append("h2=").append(value).append('\n'));
        w.ifPresent(value -> sb.append("h3=").append(value).append('\n'));
        x.ifPresent(value -> sb.append("h4=").append(value).append('\n'));
        y.ifPresent(value -> sb.append("i1=").append(value).append('\n'));
        z.ifPresent(value -> sb.append("i2=").append(value).append('\n'));
        A.ifPresent(value -> sb.append("i3=").append(value).append('\n'));
        B.ifPresent(value -> sb.append("i4=").append(value).append('\n'));
        C.ifPresent(value -> sb.append("i5=").append(value).append('\n'));
        return sb.toString();
    }

    // Equal when every value is equal, as isRunningTunnelStale compares a running config with a parsed one.
    private java.util.List<Object> values() {
        return java.util.Arrays.asList(a, b, c, d, e, f.getPrivateKey(), g, h, i, j, k, l, m, n, o, p, v, w, x, y, z, A, B, C, q, r, s, t, u);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof l_2 && values().equals(((l_2) other).values());
    }

    @Override
    public int hashCode() {
        return values().hashCode();
    }
}
