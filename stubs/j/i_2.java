// Stand-in for AppCompat's MenuBuilder (R8 name j.i_2).
package j;

public class i_2 {
}
