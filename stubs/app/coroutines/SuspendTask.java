// Stand-in for kotlin.coroutines.jvm.internal.SuspendLambda under a second name: create and invokeSuspend as Kotlin names them.
package app.coroutines;

import app.continuation.TaskContinuation;

public abstract class SuspendTask extends kotlin.coroutines.jvm.internal.SuspendLambda implements TaskContinuation {
    public SuspendTask(TaskContinuation completion) {
        super(2, completion);
    }

    public abstract TaskContinuation create(TaskContinuation completion, Object value);

    @Override
    public abstract Object invokeSuspend(Object result);
}
