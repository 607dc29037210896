// Stand-in for kotlinx.coroutines.CoroutineScope under R8's name.
package k4;

public interface s_2 extends kotlinx.coroutines.CoroutineScope {}
