// Stand-in for Play services' OnCompleteListener (R8 name H1.c_2).
package H1;

public interface c_2 {
    void a(h task);
}
