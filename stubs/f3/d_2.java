// Stand-in for Kotlin's FunctionClassKind.KindWithArity (R8 name f3.d_2): a kind and its arity.
package f3;

public final class d_2 {
    public final e_2 a;
    public final int b;

    public d_2(e_2 kind, int arity) {
        this.a = kind;
        this.b = arity;
    }
}
