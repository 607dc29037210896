// Stand-in for kotlin.coroutines.Continuation under the second name some Java coroutine bodies use.
package app.continuation;

public interface TaskContinuation extends kotlin.coroutines.Continuation<Object> {}
