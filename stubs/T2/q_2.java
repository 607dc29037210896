// Stand-in for a kotlin.jvm.internal.Ref holder under R8's name (a field type of the evaluation's saved state).
package T2;

public final class q_2 {}
