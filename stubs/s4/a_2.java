// Stand-in for kotlinx.coroutines.sync.Mutex under R8's name (a field type of the evaluation's saved state).
package s4;

public interface a_2 extends kotlinx.coroutines.sync.Mutex {}
