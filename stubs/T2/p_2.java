// Stand-in for kotlin.jvm.internal.Ref.BooleanRef under R8's name (a field type of the evaluation's saved state).
package T2;

public final class p_2 {}
