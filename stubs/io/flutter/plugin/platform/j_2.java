// Stand-in for a Flutter platform-view helper R8 named io.flutter.plugin.platform.j_2: c(visible) records whether
// its overlay shows.
package io.flutter.plugin.platform;

public class j_2 {
    public boolean visible = true;

    public void c(boolean visible) {
        this.visible = visible;
    }
}
