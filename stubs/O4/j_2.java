// Stand-in for a supplier R8 named O4.j_2: it supplies the config exception for a line that is not "Key = Value".
package O4;

import java.util.function.Supplier;

public final class j_2 implements Supplier<C1.a_2> {
    public final int a;

    public j_2(int a) {
        this.a = a;
    }

    @Override
    public C1.a_2 get() {
        return new C1.a_2(null);
    }
}
