/*
 * Continuation for AutoVpnManager.runEvaluation, whose fields give that function room to keep its
 * values between suspensions. On resumption it stores the incoming result, sets the sign bit of
 * label, and calls runEvaluation again with null, false and this object.
 */
package app.vpn3;

import android.content.Context;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.sync.Mutex;

public final class RecoveryContinuation extends ContinuationImpl {
    public boolean evaluated;
    public int label;
    public boolean onHome;
    public boolean vpnActive;
    public T2.q_2 settings;
    public int attempts;
    public Context context;
    public int retries;
    public Mutex scope;
    public Ref.BooleanRef state;
    public long delayMillis;
    public int phase;
    public Object result;

    public RecoveryContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return AutoVpnManager.runEvaluation(null, false, this);
    }
}
