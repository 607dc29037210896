// Stand-in for Material's CarouselLayoutManager: l0() is the posted keyline refresh, a no-op without a RecyclerView.
package com.google.android.material.carousel;

public class CarouselLayoutManager {
    public void l0() {
    }
}
