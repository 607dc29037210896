// Stand-in for Play services' Feature (R8 name g1.c_2): a client feature that an API method requires.
package g1;

public final class c_2 {
}
