// Stand-in for the AmneziaWG library's Statistics: the bytes a tunnel received and sent.
package org.amnezia.awg.backend;

public final class Statistics {
    private final long rx;
    private final long tx;

    public Statistics(long rx, long tx) {
        this.rx = rx;
        this.tx = tx;
    }

    public long totalRx() {
        return rx;
    }

    public long totalTx() {
        return tx;
    }

    public long rxBytes() {
        return rx;
    }

    public long txBytes() {
        return tx;
    }
}
