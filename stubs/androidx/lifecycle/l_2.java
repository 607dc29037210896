// Stand-in for androidx.lifecycle's Lifecycle.Event (R8 name l_2), with the events that are sent.
package androidx.lifecycle;

public enum l_2 {
    ON_PAUSE,
    ON_STOP
}
