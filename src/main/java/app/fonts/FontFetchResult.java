package app.fonts;

import android.net.Uri;

import androidx.core.provider.FontsContractCompat;

/**
 * One font that a font provider returned: its file's uri and the provider's result code (0 is OK).
 */
public final class FontFetchResult {
    public final FontsContractCompat.FontInfo info;
    public final Uri uri;
    public final int resultCode;

    public FontFetchResult(FontsContractCompat.FontInfo info) {
        this.info = info;
        this.uri = info.getUri();
        this.resultCode = info.getResultCode();
    }
}
