// Stand-in for Flutter's internal BinaryMessenger.BinaryReply (R8 name q2.f_2).
package q2;

public interface f_2 {
}
