/*
 * Invokes the wrapped Kotlin callback once per run; kind 0 and every other kind take the same
 * invoke call, so kind never changes the outcome.
 */
package app.vpn3;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CallbackRunnable implements Runnable {
    public final int kind;
    public final Function0<Unit> callback;

    public CallbackRunnable(Function0<Unit> callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Function0<Unit> callback = this.callback;
        switch (kind) {
            case 0:
                callback.invoke();
                return;
            default:
                callback.invoke();
                return;
        }
    }
}
