package app.metadata;

import android.graphics.Typeface;

import java.nio.ByteBuffer;

/**
 * The emoji font and its metadata, as loaded.
 */
public final class EmojiMetadataRepo {
    public final Typeface typeface;
    public final ByteBuffer metadata;

    public EmojiMetadataRepo(Typeface typeface, ByteBuffer metadata) {
        this.typeface = typeface;
        this.metadata = metadata;
    }
}
