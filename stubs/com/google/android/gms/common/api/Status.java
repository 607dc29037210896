// Stand-in for Play services' Status: a status code, its message, the resolution (h) and the connection result.
package com.google.android.gms.common.api;

import android.app.PendingIntent;

public final class Status {
    public final int f;
    public final String g;
    public final PendingIntent h;
    public final Object i;

    public Status(int code, String message, PendingIntent resolution, Object connectionResult) {
        this.f = code;
        this.g = message;
        this.h = resolution;
        this.i = connectionResult;
    }
}
