// Stand-in for emoji's metadata-loader callback (onLoaded, onFailed) under the name the app gives it.
package app.support;

import app.metadata.EmojiMetadataRepo;

public abstract class EmojiCompatAdapter {
    public abstract void onLoaded(EmojiMetadataRepo repo);

    public abstract void onFailed(Throwable error);
}
