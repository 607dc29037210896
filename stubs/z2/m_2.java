// Stand-in for Flutter's internal MethodCall (R8 name z2.m_2).
package z2;

public class m_2 {
}
