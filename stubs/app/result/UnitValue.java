// Stand-in for kotlin.Unit under a second name: INSTANCE is the unit value Java bodies return.
package app.result;

public final class UnitValue {
    public static final UnitValue INSTANCE = new UnitValue();

    private UnitValue() {}

    @Override
    public String toString() {
        return kotlin.Unit.INSTANCE.toString();
    }
}
