// Stand-in for Kotlin's FunctionClassKind (R8 name f3.e_2): the function class families, each with its package
// (f) and class-name prefix (g), that VpnUtils.parseFunctionClassName matches.
package f3;

import G3.c_2;

public enum e_2 {
    Function("kotlin", "Function"),
    SuspendFunction("kotlin.coroutines", "SuspendFunction"),
    KFunction("kotlin.reflect", "KFunction"),
    KSuspendFunction("kotlin.reflect", "KSuspendFunction");

    public final c_2 f;
    public final String g;

    e_2(String packageName, String prefix) {
        this.f = new c_2(packageName);
        this.g = prefix;
    }
}
