package app.vpn3;

import app.bridge.ResourceReleaser;

public final class BooleanDispatchRunnable implements Runnable {
    public final ResourceReleaser releaser;
    public final boolean value;

    public BooleanDispatchRunnable(ResourceReleaser releaser, boolean value) {
        this.releaser = releaser;
        this.value = value;
    }

    @Override
    public final void run() {
        // The flag is boxed to a Boolean because release takes an object.
        Boolean boxed = this.value;
        this.releaser.release(boxed);
    }
}
