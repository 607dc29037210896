/*
 * Packs many unrelated deferred actions into one Runnable, chosen by type, with payload cast to
 * whatever that type expects. The first two cases serve the VPN: refreshing the foreground
 * notification and forwarding a status string to TunnelService.statusEmitter. The rest drive UI
 * widgets, lifecycle events, background emoji font loading and state restore. A type and payload
 * that don't match fail with ClassCastException when run.
 */
package app.vpn;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Trace;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.graphics.TypefaceCompatUtil;

import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

import java.nio.MappedByteBuffer;

import app.activity.LifecycleCompat;
import app.activity.OptionsMenuHost;
import app.activity.PendingRunnableHolder;
import app.credentials.SelectorLauncher;
import app.customview.ViewDragState;
import app.emoji.FontRequestLoader;
import app.errors.ErrorInfo;
import app.flutter.EmojiFontHost;
import app.fonts.FontFetchResult;
import app.fragment.StateHolder;
import app.fragment.StateSaver;
import app.metadata.EmojiMetadataRepo;
import app.resources.ResourceReleaser;
import app.sidesheet.SideSheetCallback;
import app.support.EmojiCompatAdapter;
import app.textfield.DropdownFieldState;
import app.textfield.DropdownHelper;
import app.typeface.FontProviderHelper;
import app.util.EmojiTraceUtils;
import app.vpn2.VpnUtils;
import ralrolix.group.wireguard_flutter.VpnForegroundService;

public final class VpnTaskRunnable implements Runnable {
    /**
     * Selects the case in run; any value above 17 reaches the default branch, which expects a
     * StateHolder.
     */
    public final int type;
    public final Object payload;

    public VpnTaskRunnable(int type, Object payload) {
        this.type = type;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0: {
                 VpnForegroundService safeService = (VpnForegroundService) payload;
                 // The notification is rebuilt only while the VPN is active; posting with the same
                 // NOTIFICATION_ID replaces the shown notification rather than adding one.
                 if (VpnUtils.isVpnActive(safeService)) {
                    NotificationManager notificationManager = safeService.getSystemService(NotificationManager.class);
                    if (notificationManager != null) {
                        notificationManager.notify(VpnForegroundService.NOTIFICATION_ID, safeService.buildNotification());
                    }
                 }
                 break;
            }
            case 1: {
                 String result = (String) payload;
                 VpnStateHandler emitter = TunnelService.statusEmitter;
                 if (emitter != null) {
                     // The payload string is forwarded unchanged; when no emitter is set, it is
                     // dropped.
                     emitter.invoke(result);
                 }
                 break;
            }
            case 2:
                ((CarouselLayoutManager) payload).l0();
                return;
            case 3:
                View view = (View) payload;
                InputMethodManager inputMethodManager =
                        view.getContext().getSystemService(InputMethodManager.class);
                // Flag 1 is InputMethodManager.SHOW_IMPLICIT.
                inputMethodManager.showSoftInput(view, 1);
                break;
            case 4: {
                androidx.lifecycle.F_2 owner = (androidx.lifecycle.F_2) payload;
                androidx.lifecycle.u_2 registry = owner.k;
                // ON_PAUSE goes first and sets h, so when g and f are both 0, a single run passes
                // ON_PAUSE and then ON_STOP; with g nonzero, ON_STOP is passed only if h was
                // already set.
                if (owner.g == 0) {
                    owner.h = true;
                    registry.e(androidx.lifecycle.l_2.ON_PAUSE);
                }
                if (owner.f == 0 && owner.h) {
                    registry.e(androidx.lifecycle.l_2.ON_STOP);
                    owner.i = true;
                }
                break;
            }
            case 5:
                ((OptionsMenuHost) payload).invalidateOptionsMenu();
                break;
            case 6: {
                PendingRunnableHolder holder = (PendingRunnableHolder) payload;
                Runnable runnable = holder.pending;
                if (runnable != null) {
                    // The pending runnable is cleared only after it returns, so if it throws, it
                    // stays set and runs again the next time this task runs.
                    runnable.run();
                    holder.pending = null;
                }
                break;
            }
            case 7:
                LifecycleCompat.runPending((LifecycleCompat) payload);
                break;
            case 8: {
                SideSheetCallback callback = (SideSheetCallback) payload;
                callback.settlingPosted = false;
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) callback.behavior;
                ViewDragState viewDragState = sideSheetBehavior.i;
                // While the drag state keeps settling, the step hands targetState back to
                // continueSettling; once settling ends, r is called with targetState only when the
                // behavior's h is 2.
                if (viewDragState == null || !viewDragState.continueSettling()) {
                    if (sideSheetBehavior.h == 2) {
                        sideSheetBehavior.r(callback.targetState);
                        break;
                    }
                } else {
                    callback.continueSettling(callback.targetState);
                    break;
                }
                break;
            }
            case 9:
                ((com.google.android.material.timepicker.e_2) payload).e();
                break;
            case 10:
                ((DropdownHelper) payload).animateIcon(true);
                break;
            case 11: {
                DropdownFieldState state = (DropdownFieldState) payload;
                boolean isPopupShowing = state.autoCompleteTextView.isPopupShowing();
                state.setEndIconChecked(isPopupShowing);
                // The end icon's checked state and popupDirty both follow whether the popup is
                // showing at the moment this runs.
                state.popupDirty = isPopupShowing;
                break;
            }
            case 12:
                ((TextInputLayout) payload).i.requestLayout();
                break;
            case 13:
                ((io.flutter.plugin.platform.j_2) payload).c(false);
                break;
            // Reports error code 1 to the launcher's callback, with a message saying the context
            // must be Activity-based.
            case 14:
                ((SelectorLauncher) payload).callback()
                        .onError(new ErrorInfo(
                                "Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context.",
                                1));
                break;
            case 15:
                ((ResourceReleaser) payload).release();
                break;
            case 16: {
                FontRequestLoader loader = (FontRequestLoader) payload;
                // A null callback under the lock means nothing is waiting for the result, so
                // fetching is skipped.
                synchronized (loader.lock) {
                    if (loader.callback == null) {
                        return;
                    }
                }
                try {
                    FontFetchResult loaderState = loader.fetchFonts();
                    int resultCode = loaderState.resultCode;
                    if (resultCode == 2) {
                        // Only waits until the lock is free.
                        synchronized (loader.lock) {
                        }
                    }
                    // Any nonzero code, including 2 after the wait above, throws; the catch below
                    // turns it into onFailed.
                    if (resultCode != 0) {
                        throw new RuntimeException(
                                "fetchFonts result is not OK. (" + resultCode + ")");
                    }
                    EmojiMetadataRepo emojiMetadataRepo;
                    try {
                        // Each Trace.beginSection is paired with an endSection in a finally, so
                        // the nested sections stay balanced even when a step throws, such as the
                        // Unable to open file error.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        Context context = loader.context;
                        FontFetchResult[] fonts = new FontFetchResult[]{loaderState};
                        Trace.beginSection(EmojiTraceUtils.sectionName("TypefaceCompat.createFromFontInfo"));
                        Typeface buildTypeface;
                        try {
                            buildTypeface = FontProviderHelper.impl.createTypeface(context, fonts, 0);
                        } finally {
                            Trace.endSection();
                        }
                        MappedByteBuffer buffer =
                                (MappedByteBuffer) TypefaceCompatUtil.mmap(loader.context, null, loaderState.uri);
                        // Both the typeface and the memory-mapped font file are needed; if either
                        // is null, the load fails through the catch.
                        if (buffer == null || buildTypeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            emojiMetadataRepo =
                                    new EmojiMetadataRepo(buildTypeface, EmojiTraceUtils.readMetadata(buffer));
                        } finally {
                            Trace.endSection();
                        }
                    } finally {
                        Trace.endSection();
                    }
                    // The callback is read again under the lock, so a callback cleared while fonts
                    // were loading receives nothing.
                    synchronized (loader.lock) {
                        EmojiCompatAdapter emojiCompatAdapter = loader.callback;
                        if (emojiCompatAdapter != null) {
                            emojiCompatAdapter.onLoaded(emojiMetadataRepo);
                        }
                    }
                    // cleanUp runs after success and failure alike.
                    loader.cleanUp();
                    return;
                } catch (Throwable error) {
                    synchronized (loader.lock) {
                        EmojiCompatAdapter emojiCompatAdapter2 = loader.callback;
                        if (emojiCompatAdapter2 != null) {
                            emojiCompatAdapter2.onFailed(error);
                        }
                    }
                    loader.cleanUp();
                    return;
                }
            }
            case 17:
                ((EmojiFontHost) payload).flutterLoader.flutterJNI.prefetchDefaultFontManager();
                break;
            default: {
                 // Restores the saved bundle and then drops it, so a later run passes null instead
                 // of the same bundle again.
                 StateHolder holder = (StateHolder) payload;
                 StateSaver stateSaver = holder.stateSaver;
                 Bundle bundle = holder.savedState;
                 stateSaver.savedStateController.performRestore(bundle);
                 holder.savedState = null;
                 break;
            }
        }
    }
}
