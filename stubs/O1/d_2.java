// Stand-in for Play services' API method descriptor (R8 name O1.d_2, a merged class): c whether it auto-resolves
// missing features, d its required features or its remote call, e the descriptor that holds the remote call.
package O1;

public final class d_2 {
    public boolean c;
    public Object d;
    public Object e;
}
