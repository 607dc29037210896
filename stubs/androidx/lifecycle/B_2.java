// Stand-in for androidx.lifecycle's Observer (R8 name B_2): b is onChanged.
package androidx.lifecycle;

public interface B_2 {
    void b(Object value);
}
