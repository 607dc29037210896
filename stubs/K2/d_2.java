// Stand-in for kotlin.coroutines.Continuation under R8's name: the continuation type the Java coroutine bodies pass on.
package K2;

public interface d_2 extends kotlin.coroutines.Continuation<Object> {}
