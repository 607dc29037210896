// Stand-in for Flutter's StringCodec (R8 name z2.t_2): b is the shared instance, b(buffer) decodes UTF-8 text.
package z2;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class t_2 {
    public static final t_2 b = new t_2();

    public static String b(ByteBuffer message) {
        return message == null ? null : StandardCharsets.UTF_8.decode(message).toString();
    }
}
