// Stand-in for Okio's timeout priority queue (R8 name K4.l_2): a binary heap of K4.c_2 nodes ordered by their
// deadline g, slot 0 unused, f the count, each node's f its slot.
package K4;

public final class l_2 {
    public int f;
    public c_2[] g = new c_2[8];

    // Puts node in slot index (the last one) and moves it up past every later deadline.
    public void a(int index, c_2 node) {
        while (index > 1) {
            int parent = index >> 1;
            c_2 above = g[parent];
            if (above.g - node.g <= 0) {
                break;
            }
            g[index] = above;
            above.f = index;
            index = parent;
        }
        g[index] = node;
        node.f = index;
    }

    // Takes node out; the last node fills its slot and moves up or down to keep the order.
    public void b(c_2 node) {
        int index = node.f;
        int last = f;
        c_2 moved = g[last];
        g[last] = null;
        f = last - 1;
        node.f = 0;
        if (index == last) {
            return;
        }
        if (index > 1 && moved.g - g[index >> 1].g < 0) {
            a(index, moved);
            return;
        }
        while (true) {
            int child = index * 2;
            if (child > f) {
                break;
            }
            if (child + 1 <= f && g[child + 1].g - g[child].g < 0) {
                child++;
            }
            if (g[child].g - moved.g >= 0) {
                break;
            }
            g[index] = g[child];
            g[index].f = index;
            index = child;
        }
        g[index] = moved;
        moved.f = index;
    }
}
