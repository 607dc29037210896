// Stand-in for androidx.core's receive-content entry point, handed on to the served ViewCompat: it returns what the
// view did not take, or null.
package receivecontent;

import android.view.View;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;

public final class ViewContentCompat {
    public static ContentInfoCompat performReceiveContent(View view, ContentInfoCompat payload) {
        return ViewCompat.performReceiveContent(view, payload);
    }
}
