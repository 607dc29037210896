// Stand-in for Okio's AsyncTimeout (R8 name K4.c_2): a node of the watchdog's timeout queue, and the queue, lock,
// condition and idle limits that VpnUtils.scheduleTimeout and VpnUtils.awaitTimeout share.
package K4;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class c_2 {
    // The queue of scheduled nodes, earliest deadline in slot 1.
    public static final l_2 h = new l_2();
    // The watchdog's head sentinel; null while no watchdog runs.
    public static c_2 i;
    // Guards the queue; callers of scheduleTimeout and awaitTimeout hold it.
    public static final ReentrantLock j = new ReentrantLock();
    public static final Condition k = j.newCondition();
    // How long an idle watchdog waits before it ends.
    public static final long l = TimeUnit.SECONDS.toMillis(60);
    public static final long m = TimeUnit.MILLISECONDS.toNanos(l);

    // The deadline (System.nanoTime() value) that c() reports.
    public long d;
    // 2 once the watchdog has timed the node out.
    public int e;
    // The node's slot in the queue, 0 when not queued.
    public int f;
    // The absolute time-out that scheduleTimeout sets.
    public long g;

    public long c() {
        return d;
    }

    // Called by the watchdog, outside the lock, once the node's time is up.
    protected void timedOut() {
    }
}
