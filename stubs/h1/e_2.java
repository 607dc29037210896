// Stand-in for Play services' ApiException (R8 name h1.e_2): a failure carrying its Status.
package h1;

import com.google.android.gms.common.api.Status;

public class e_2 extends Exception {
    public final Status a;

    public e_2(Status status) {
        super(status.f + ": " + (status.g != null ? status.g : ""));
        this.a = status;
    }
}
