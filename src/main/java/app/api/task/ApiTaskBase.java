package app.api.task;

/**
 * An API task that also answers whether it auto-resolves missing features and which features it needs.
 */
public abstract class ApiTaskBase extends CoroutineScopeHolder {
    public ApiTaskBase(int type) {
        super(type);
    }

    public abstract boolean shouldAutoResolve(ApiConnection connection);

    public abstract g1.c_2[] getRequiredFeatures(ApiConnection connection);
}
