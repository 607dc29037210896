package app.emoji;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

import app.fonts.FontFetchResult;
import app.support.EmojiCompatAdapter;

/**
 * Loads the emoji font from a font provider; the load reports to callback, which lock guards.
 */
public final class FontRequestLoader {
    public final Object lock = new Object();
    public final Context context;
    public final FontRequest request;
    public EmojiCompatAdapter callback;

    public FontRequestLoader(Context context, FontRequest request, EmojiCompatAdapter callback) {
        this.context = context;
        this.request = request;
        this.callback = callback;
    }

    // Asks the provider for the font; a failed request or an empty answer throws.
    public FontFetchResult fetchFonts() throws PackageManager.NameNotFoundException {
        FontsContractCompat.FontFamilyResult result = FontsContractCompat.fetchFonts(context, null, request);
        if (result.getStatusCode() != 0) {
            throw new RuntimeException("fetchFonts failed (" + result.getStatusCode() + ")");
        }
        FontsContractCompat.FontInfo[] fonts = result.getFonts();
        if (fonts == null || fonts.length == 0) {
            throw new RuntimeException("fetchFonts failed (empty result)");
        }
        return new FontFetchResult(fonts[0]);
    }

    // Ends the load: the callback is dropped.
    public void cleanUp() {
        synchronized (lock) {
            callback = null;
        }
    }
}
