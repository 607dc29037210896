/*
 * Turns fetched font results into one typeface: createTypeface unwraps each result's FontInfo in
 * order and hands the array to TypefaceCompat.
 */
package app.typeface;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontsContractCompat;

import app.fonts.FontFetchResult;

/**
 * Builds typefaces from fetched fonts through androidx.core's TypefaceCompat.
 */
public final class FontProviderHelper {
    public static final FontProviderHelper impl = new FontProviderHelper();

    public Typeface createTypeface(Context context, FontFetchResult[] fonts, int style) {
        FontsContractCompat.FontInfo[] infos = new FontsContractCompat.FontInfo[fonts.length];
        for (int i = 0; i < fonts.length; i++) {
            infos[i] = fonts[i].info;
        }
        // The null is the cancellation signal, so this build cannot be cancelled.
        return TypefaceCompat.createFromFontInfo(context, null, infos, style);
    }
}
