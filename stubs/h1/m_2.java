// Stand-in for Play services' ResolvableApiException (R8 name h1.m_2): a failure whose Status has a resolution.
package h1;

import com.google.android.gms.common.api.Status;

public class m_2 extends e_2 {
    public m_2(Status status) {
        super(status);
    }
}
