/*
 * Continuation for AutoVpnManager.checkVpnConnectionSuspend. On resumption it stores the incoming
 * result, sets the sign bit of label, and re-enters that function with itself and a null first
 * argument.
 */
package app.vpn3;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class EvaluateContinuation extends ContinuationImpl {
    public Object result;
    public int label;

    public EvaluateContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return AutoVpnManager.checkVpnConnectionSuspend(null, this);
    }
}
