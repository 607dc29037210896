package app.vpn3;

public final class EvaluateContinuation extends M2.c_2 {
    public Object result;
    public int label;

    public EvaluateContinuation(K2.d_2 continuation) {
        super(continuation);
    }

    @Override
    public final Object k(Object obj) {
        this.result = obj;
        // Setting the high bit of label flags this call as a resume for the suspended check.
        this.label |= Integer.MIN_VALUE;
        return AutoVpnManager.checkVpnConnectionSuspend(null, this);
    }
}
