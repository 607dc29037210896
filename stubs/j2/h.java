// Stand-in for Flutter's internal MethodChannel.Result (R8 name j2.h): d is success.
package j2;

public interface h {
    void d(Object result);
}
