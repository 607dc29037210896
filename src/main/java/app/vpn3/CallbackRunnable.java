package app.vpn3;

import app.callback.Callback;

/**
 * Runs the callback; both kinds behave the same.
 */
public final class CallbackRunnable implements Runnable {
    public final int kind;
    public final Callback callback;

    public CallbackRunnable(Callback callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Callback callback = this.callback;
        // kind only picks the branch; each branch invokes the callback once.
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
