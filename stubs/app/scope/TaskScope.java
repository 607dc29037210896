// Stand-in for kotlinx.coroutines.CoroutineScope under a second name.
package app.scope;

public interface TaskScope extends kotlinx.coroutines.CoroutineScope {}
