// Stand-in for Okio's AsyncTimeout watchdog thread (R8 name K4.b_2): it takes expired nodes from the queue through
// VpnUtils.awaitTimeout and times them out, and ends once the queue has stayed idle.
package K4;

import app.vpn2.VpnUtils;

public final class b_2 extends Thread {
    public b_2(String name) {
        super(name);
    }

    @Override
    public void run() {
        while (true) {
            c_2 node;
            c_2.j.lock();
            try {
                node = VpnUtils.awaitTimeout();
                if (node == c_2.i) {
                    c_2.i = null;
                    return;
                }
            } catch (InterruptedException ignored) {
                continue;
            } finally {
                c_2.j.unlock();
            }
            if (node != null) {
                node.timedOut();
            }
        }
    }
}
