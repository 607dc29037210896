// Stand-in for emoji2's EmojiSpan (R8 name r0.w_2): the span type that VpnUtils.deleteSpansAround removes whole.
package r0;

public class w_2 {
}
