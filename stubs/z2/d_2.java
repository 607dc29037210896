// Stand-in for Flutter's internal BinaryMessenger.BinaryMessageHandler (R8 name z2.d_2).
package z2;

import java.nio.ByteBuffer;

public interface d_2 {
    void r(ByteBuffer message, q2.f_2 reply);
}
