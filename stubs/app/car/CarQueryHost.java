// Stand-in for the car-connection library code that R8 merged in under app.car: the host whose
// handler queries the car connection provider's state (SystemEventReceiver's car branch).
package app.car;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class CarQueryHost {
    public static final Uri carConnectionUri =
            new Uri.Builder().scheme("content").authority("androidx.car.app.connection").build();

    /** The last CarConnectionState read, -1 before any answer. */
    public volatile int connectionState = -1;

    public final AsyncQueryHandler queryHandler;

    public CarQueryHost(Context context) {
        queryHandler = new AsyncQueryHandler(context.getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                if (cursor == null) return;
                int column = cursor.getColumnIndex("CarConnectionState");
                connectionState = column >= 0 && cursor.moveToNext() ? cursor.getInt(column) : 0;
                cursor.close();
            }
        };
    }
}
