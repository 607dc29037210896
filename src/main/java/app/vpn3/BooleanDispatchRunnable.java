package app.vpn3;

import io.flutter.plugin.common.MethodChannel;

public final class BooleanDispatchRunnable implements Runnable {
    public final MethodChannel.Result releaser;
    public final boolean value;

    public BooleanDispatchRunnable(MethodChannel.Result releaser, boolean value) {
        this.releaser = releaser;
        this.value = value;
    }

    @Override
    public final void run() {
        // The flag is boxed to a Boolean because success takes an object.
        Boolean boxed = this.value;
        this.releaser.success(boxed);
    }
}
