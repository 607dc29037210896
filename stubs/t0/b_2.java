// Stand-in for emoji2's EmojiInputConnection (R8 name t0.b_2): the input connection whose batch edit wraps
// VpnUtils.deleteSpansAround's deletion. It counts open batch edits.
package t0;

public class b_2 {
    public int batchDepth;

    public boolean beginBatchEdit() {
        batchDepth++;
        return true;
    }

    public boolean endBatchEdit() {
        if (batchDepth > 0) {
            batchDepth--;
        }
        return batchDepth > 0;
    }
}
