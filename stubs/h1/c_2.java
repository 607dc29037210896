// Stand-in for Play services' Api.Client (R8 name h1.c_2): the connected client a call runs on.
package h1;

public interface c_2 {
}
