// Stand-in for two library pieces R8 merged under one name: emoji's metadata-loader callback (onLoaded, onFailed)
// and kotlin.ResultKt's throwOnFailure.
package app.support;

import app.metadata.EmojiMetadataRepo;

public abstract class EmojiCompatAdapter {
    public static void throwOnFailure(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
    }

    public abstract void onLoaded(EmojiMetadataRepo repo);

    public abstract void onFailed(Throwable error);
}
