package app.vpn3;

import android.content.Context;

/**
 * Holds runEvaluation's state across suspension points: flags, counters, delay and phase.
 */
public final class RecoveryContinuation extends M2.c_2 {
    public boolean evaluated;
    public int label;
    public boolean onHome;
    public boolean vpnActive;
    public T2.q_2 settings;
    public int attempts;
    public Context context;
    public int retries;
    public s4.a_2 scope;
    public T2.p_2 state;
    public long delayMillis;
    public int phase;
    public Object result;

    public RecoveryContinuation(K2.d_2 continuation) {
        super(continuation);
    }

    @Override
    public final Object k(Object obj) {
        this.result = obj;
        // The high bit of label marks this call as a resume of runEvaluation.
        this.label |= Integer.MIN_VALUE;
        return AutoVpnManager.runEvaluation(null, false, this);
    }
}
