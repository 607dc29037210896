/*
 * Helpers that keep a VPN tunnel's state consistent across the Flutter plug-in, the tunnel backend
 * and Android's connectivity services, plus a config normalizer and parser and several small
 * callback implementations. Several helpers read and write shared static fields on TunnelService,
 * chiefly connectionState, activeBackend and the underlying-network fields, so isVpnActive,
 * getStatus and updateUnderlyingNetworks observe and change the same state. Backend internals are
 * reached by reflection on the fields c, d, e and h of N4.c_2, and an e of -1 is treated as no
 * handle. buildConfig first rewrites the config text and then parses the rewritten text,
 * rethrowing failures unchecked through sneakyThrow. scheduleTimeout and awaitTimeout share one
 * queue in K4.c_2.h and signal each other through K4.c_2.k.
 */
package app.vpn2;

import C0.f_2;

import F4.l_2;

import app.vpn.TunnelService;
import app.vpn.NamedSessionHolder;
import app.vpn.StartTunnelCoroutine;
import app.vpn.UpdateTunnelPeers;

import N4.e_2;
import app.backend.TunnelState;
import N4.j_2;

import O4.m_2;

import V.p_2;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Path;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;


import j.n_2;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import ralrolix.group.wireguard_flutter.VpnForegroundService;

import org.amnezia.awg.GoBackend;

import r0.w_2;

/**
 * Implements several callback interfaces, and most instance methods below are no-ops or fixed
 * answers; the static helpers need no instance.
 */
public class VpnUtils implements f_2, l_2, O4.f_2, p_2, n_2, z2.d_2, MethodChannel.MethodCallHandler, backend.BackendFactory {
    /**
     * The argument is ignored and no state is kept.
     */
    public VpnUtils(Object obj) {
    }

    /**
     * Gives node an absolute deadline in System.nanoTime units and adds it to the shared queue
     * that awaitTimeout drains.
     */
    public static final void scheduleTimeout(K4.c_2 node, long timeoutNanos, boolean hasDeadline) {
        K4.l_2 head = K4.c_2.h;
        // One-time setup: the K4.c_2.i instance and the watchdog thread are created only while i
        // is still null, so later calls reuse both; daemon status lets the process exit while the
        // thread is still waiting.
        if (K4.c_2.i == null) {
            K4.c_2.i = new K4.c_2();
            Thread watchdog = new K4.b_2("Okio Watchdog");
            watchdog.setDaemon(true);
            watchdog.start();
        }
        long now = System.nanoTime();
        long deadline;
        // With both a timeout and a deadline, the earlier one wins: now=1000, timeoutNanos=500 and
        // node.c()=1200 give 1000+min(500,200)=1200. A timeout alone gives now+timeoutNanos, and
        // having neither fails the assertion.
        if (timeoutNanos != 0 && hasDeadline) {
            deadline = now + Math.min(timeoutNanos, node.c() - now);
        } else if (timeoutNanos != 0) {
            deadline = now + timeoutNanos;
        } else {
            if (!hasDeadline) throw new AssertionError();
            deadline = node.c();
        }
        node.g = deadline;

        K4.l_2 queue = K4.c_2.h;
        // f counts the entries and each new entry goes to index f+1; awaitTimeout reads slot 1 as
        // the node to wait for.
        int index = queue.f + 1;
        queue.f = index;
        K4.c_2[] entries = (K4.c_2[]) queue.g;
        // The array is full when the new index equals its length, so it is doubled before the
        // insert: length 8 with index 8 grows to 16, and the old entries keep their slots.
        if (index == entries.length) {
            K4.c_2[] grown = new K4.c_2[index * 2];
            ArraysKt.copyInto(entries, grown, 0, 0, entries.length);
            queue.g = grown;
        }
        queue.a(index, node);
        // When the inserted node's f reads 1, k is signalled so that a waiter in awaitTimeout
        // recomputes its wait against the node now in slot 1, instead of sleeping toward a
        // deadline that no longer belongs to that slot.
        if (node.f == 1) {
            K4.c_2.k.signal();
        }
    }

    /**
     * Tears down backend state in four independent steps. Each step has its own try block, so a
     * failure in one never skips the rest, and every error is swallowed.
     */
    public static final void cleanupBackend(e_2 backend) {
        try {
            // The callback on the plug-in's current tunnel is detached before the backend's fields
            // are changed below.
            TunnelService plugin = TunnelService.instance;
            if (plugin != null) {
                NamedSessionHolder tunnel = plugin.currentTunnel;
                if (tunnel != null) {
                    tunnel.callback = null;
                }
            }
        } catch (Throwable ignore) {
        }

        try {
            // Field d holds the tunnel. Its callback is cleared and its state set DOWN while d is
            // still populated, because the last step nulls d.
            Field field = N4.c_2.class.getDeclaredField("d");
            field.setAccessible(true);
            Object tunnelValue = field.get(backend);
            j_2 tunnel = tunnelValue instanceof j_2 ? (j_2) tunnelValue : null;
            if (tunnel != null) {
                NamedSessionHolder tunnelObject = tunnel instanceof NamedSessionHolder ? (NamedSessionHolder) tunnel : null;
                if (tunnelObject != null) {
                    tunnelObject.callback = null;
                }
                ((N4.c_2) backend).setState(tunnel, TunnelState.DOWN, null);
            }
        } catch (Throwable ignore) {
        }

        try {
            // Field e holds an int handle, with -1 meaning none. Resetting it to -1 after
            // awgTurnOff makes a second cleanup call skip the turn-off.
            Field field = N4.c_2.class.getDeclaredField("e");
            field.setAccessible(true);
            int handle = field.getInt(backend);
            if (handle != -1) {
                GoBackend.awgTurnOff(handle);
                field.setInt(backend, -1);
            }
        } catch (Throwable ignore) {
        }

        try {
            // Nulling d and c comes last because the setState call above needs the tunnel read
            // from d; afterwards the backend holds neither tunnel nor config.
            Field tunnelField = N4.c_2.class.getDeclaredField("d");
            tunnelField.setAccessible(true);
            tunnelField.set(backend, null);

            Field configField = N4.c_2.class.getDeclaredField("c");
            configField.setAccessible(true);
            configField.set(backend, null);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Returns the node whose deadline has passed, null to mean wait again, or K4.c_2.i when the
     * queue stayed empty long enough.
     */
    public static K4.c_2 awaitTimeout() throws InterruptedException {
        K4.l_2 queue = K4.c_2.h;
        K4.c_2 node = ((K4.c_2[]) queue.g)[1];

        // With an empty queue this waits up to l milliseconds. K4.c_2.i is returned only if the
        // queue is still empty and at least m nanoseconds really passed, so an early wake-up
        // yields null.
        if (node == null) {
            long startNanos = System.nanoTime();
            K4.c_2.k.await(K4.c_2.l, TimeUnit.MILLISECONDS);
            if (((K4.c_2[]) queue.g)[1] == null && System.nanoTime() - startNanos >= K4.c_2.m) {
                return K4.c_2.i;
            }
            return null;
        }
        // Time left before the slot-1 node's deadline. A positive value means sleep that long, or
        // until scheduleTimeout signals, and then return null so the caller loops.
        long waitNanos = node.g - System.nanoTime();

        if (waitNanos > 0) {
            K4.c_2.k.await(waitNanos, TimeUnit.NANOSECONDS);
            return null;
        }
        // Once the deadline is reached, the node is removed from the queue and its e set to 2
        // before it goes back to the caller.
        queue.b(node);
        node.e = 2;
        return node;
    }

    /**
     * Builds a path with one straight segment from the start point to the end point.
     */
    public static Path linePath(float startX, float startY, float endX, float endY) {
        Path path = new Path();
        path.moveTo(startX, startY);
        path.lineTo(endX, endY);
        return path;
    }

    /**
     * Refreshes and returns TunnelService.connectionState. A null context falls back to the
     * plug-in's appContext; with neither a plug-in nor a context, the stored state is returned
     * unchanged.
     */
    public static String getStatus(Context context) {
        Context resolvedContext = context;
        if (context == null) {
            TunnelService plugin = TunnelService.instance;
            if (plugin != null) {
                resolvedContext = plugin.appContext;
                if (resolvedContext == null) {
                    // If the plug-in exists but its appContext was never set, this raises Kotlin's
                    // uninitialized-property exception instead of returning a state.
                    Intrinsics.throwUninitializedPropertyAccessException("context");
                    throw null;
                }
            } else {
                resolvedContext = null;
            }
        }

        if (resolvedContext != null) {
            // isVpnActive may already have updated connectionState. Here a true result forces
            // "connected" even over "connecting", while a false result only downgrades
            // "connected", so states such as "connecting" or "prepare" survive.
            boolean systemVpnActive = isVpnActive(resolvedContext);
            if (systemVpnActive) {
                TunnelService.connectionState = "connected";
            } else if (Intrinsics.areEqual(TunnelService.connectionState, "connected")) {
                TunnelService.connectionState = "disconnected";
            }
        }
        return TunnelService.connectionState;
    }

    /**
     * Deletes text around a collapsed cursor only when the region meets w_2 spans, and widens the
     * deletion to cover those spans whole. It returns true only when at least one such span was
     * found and the delete ran; otherwise the editable is left as it is.
     */
    public static boolean deleteSpansAround(t0.b_2 connection, Editable editable, int beforeLength, int afterLength, boolean inCodePoints) {
        if (editable == null || beforeLength < 0 || afterLength < 0) {
            return false;
        }
        int selectionStart = Selection.getSelectionStart(editable);
        int selectionEnd = Selection.getSelectionEnd(editable);

        // With no cursor, or with a selection that is not collapsed, the call is refused.
        if (selectionStart == -1 || selectionEnd == -1 || selectionStart != selectionEnd) {
            return false;
        }

        int deleteStart;
        int deleteEnd;

        // In code-point mode a surrogate pair counts as one unit. Example: in "a😀b" with the
        // cursor at 3 and beforeLength 1, the walk steps over the low surrogate at 2 and the high
        // one at 1, giving deleteStart 1.
        if (inCodePoints) {
            // Step back over the requested number of code points; -1 marks a broken surrogate pair.
            deleteStart = -1;
            int remainingBefore = Math.max(beforeLength, 0);
            int textLength = editable.length();
            if (selectionStart >= 0 && textLength >= selectionStart && remainingBefore >= 0) {
                int offset = selectionStart;
                boolean pendingLowSurrogate = false;
                while (true) {
                    if (remainingBefore == 0) {
                        deleteStart = offset;
                        break;
                    }
                    offset--;
                    // If the walk runs off the start with count left, it clamps to 0, unless the
                    // last char seen was a lone low surrogate, which leaves -1.
                    if (offset < 0) {
                        if (!pendingLowSurrogate) {
                            deleteStart = 0;
                        }
                        break;
                    }
                    char ch = editable.charAt(offset);
                    // A low surrogate seen earlier must be preceded by a high one; anything else
                    // breaks the pair and stops the walk with deleteStart still -1.
                    if (pendingLowSurrogate) {
                        if (!Character.isHighSurrogate(ch)) {
                            break;
                        }
                        remainingBefore--;
                        pendingLowSurrogate = false;
                    } else if (!Character.isSurrogate(ch)) {
                        remainingBefore--;
                    } else if (Character.isHighSurrogate(ch)) {
                        break;
                    } else {
                        pendingLowSurrogate = true;
                    }
                }
            }

            // Step forward over the requested number of code points; -1 marks a broken surrogate pair.
            deleteEnd = -1;
            int remainingAfter = Math.max(afterLength, 0);
            textLength = editable.length();
            if (selectionEnd >= 0 && textLength >= selectionEnd && remainingAfter >= 0) {
                int offset = selectionEnd;
                boolean pendingHighSurrogate = false;
                while (true) {
                    if (remainingAfter == 0) {
                        deleteEnd = offset;
                        break;
                    }
                    // If the text ends with count left, the end clamps to the length, unless a
                    // high surrogate is still waiting for its partner, which leaves -1.
                    if (offset >= textLength) {
                        if (!pendingHighSurrogate) {
                            deleteEnd = textLength;
                        }
                        break;
                    }
                    char ch = editable.charAt(offset);
                    // The forward walk mirrors the backward one. A high surrogate must be followed
                    // by a low one, and a low surrogate seen first is unpaired; either case stops
                    // with deleteEnd -1.
                    if (pendingHighSurrogate) {
                        if (!Character.isLowSurrogate(ch)) {
                            break;
                        }
                        remainingAfter--;
                        offset++;
                        pendingHighSurrogate = false;
                    } else if (!Character.isSurrogate(ch)) {
                        remainingAfter--;
                        offset++;
                    } else if (Character.isLowSurrogate(ch)) {
                        break;
                    } else {
                        offset++;
                        pendingHighSurrogate = true;
                    }
                }
            }

            // If either side hit a broken pair, nothing is deleted.
            if (deleteStart == -1 || deleteEnd == -1) {
                return false;
            }
        } else {
            // Char mode only clamps: cursor 2 with beforeLength 5 starts at 0, and the end is
            // capped at the text length.
            deleteStart = Math.max(selectionStart - beforeLength, 0);
            deleteEnd = Math.min(selectionEnd + afterLength, editable.length());
        }

        // Only w_2 spans reported for the range count; with none, nothing is deleted. Example:
        // cursor 5 with beforeLength 2 gives [3,5], and a w_2 span over [2,4] widens it to [2,5].
        w_2[] spans = editable.getSpans(deleteStart, deleteEnd, w_2.class);
        if (spans != null && spans.length > 0) {
            for (w_2 span : spans) {
                int spanStart = editable.getSpanStart(span);
                int spanEnd = editable.getSpanEnd(span);
                deleteStart = Math.min(spanStart, deleteStart);
                deleteEnd = Math.max(spanEnd, deleteEnd);
            }

            // The widened bounds are clamped to the text again before deleting.
            int safeDeleteStart = Math.max(deleteStart, 0);
            int safeDeleteEnd = Math.min(deleteEnd, editable.length());

            connection.beginBatchEdit();
            editable.delete(safeDeleteStart, safeDeleteEnd);
            connection.endBatchEdit();
            return true;
        }
        return false;
    }

    /**
     * True when the active network, or failing that any known network, has VPN transport. The
     * second loop also finds a VPN network that is not the active one. Any throwable, including a
     * missing connectivity service, yields false.
     */
    public static boolean hasVpnTransport(Context context) {
        try {
            Object serviceValue = context.getSystemService("connectivity");
            ConnectivityManager connectivityManager = serviceValue instanceof ConnectivityManager
                    ? (ConnectivityManager) serviceValue
                    : null;

            if (connectivityManager != null) {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                if (activeNetwork != null) {
                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                    if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        return true;
                    }
                }

                Network[] allNetworks = connectivityManager.getAllNetworks();
                Intrinsics.checkNotNullExpressionValue(allNetworks, "getAllNetworks(...)");
                for (Network network : allNetworks) {
                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                    if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * These three states mark a connection attempt in progress. isVpnActive and
     * updateUnderlyingNetworks use this check to avoid downgrading or reconfiguring in the middle
     * of a connect.
     */
    public static boolean isConnecting() {
        return Intrinsics.areEqual(TunnelService.connectionState, "connecting") ||
                Intrinsics.areEqual(TunnelService.connectionState, "prepare") ||
                Intrinsics.areEqual(TunnelService.connectionState, "wait_connection");
    }

    /**
     * Decides whether the tunnel is up from three signals: VPN transport seen by the system,
     * traffic in the last 5000 ms, and running tunnel names from the backend. It also rewrites
     * connectionState as a side effect, and any Exception thrown along the way returns false.
     */
    public static boolean isVpnActive(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        boolean hasVpnTransport;
        boolean graceWindow;
        e_2 activeBackend;
        Collection<String> runningTunnels;
        boolean hasRunningTunnel;

        try {
            hasVpnTransport = hasVpnTransport(context);
            // The grace window requires lastTrafficTime to be set and less than 5000 ms old. For
            // example, traffic 3000 ms ago keeps a running tunnel counted as up while the system
            // transport is missing.
            graceWindow = TunnelService.lastTrafficTime > 0 &&
                    (System.currentTimeMillis() - TunnelService.lastTrafficTime) < 5000;
            activeBackend = null;

            try {
                // The static activeBackend is preferred, with the plug-in's backend as the
                // fallback; a failure here is only logged and leaves the backend null.
                e_2 instanceBackend = TunnelService.activeBackend;
                if (instanceBackend == null) {
                    TunnelService plugin = TunnelService.instance;
                    instanceBackend = plugin != null ? plugin.backend : null;
                }
                activeBackend = instanceBackend;
            } catch (Throwable error) {
                Log.w("NVPN", "Error accessing backend: " + error.getMessage());
            }

            // Without a backend, the system transport alone decides, except that "disconnecting"
            // or "disconnected" returns false even when a VPN transport is present.
            if (activeBackend == null) {
                if (Intrinsics.areEqual(TunnelService.connectionState, "disconnecting") ||
                        Intrinsics.areEqual(TunnelService.connectionState, "disconnected")) {
                    return false;
                }

                if (hasVpnTransport) {
                    TunnelService.connectionState = "connected";
                    return true;
                }

                if (Intrinsics.areEqual(TunnelService.connectionState, "connected")) {
                    TunnelService.connectionState = "disconnected";
                }
                return false;
            }

            // Running tunnel names come from the backend, and an error while reading them counts
            // as no tunnel.
            try {
                runningTunnels = ((N4.c_2) activeBackend).a();
                Intrinsics.checkNotNullExpressionValue(runningTunnels, "getRunningTunnelNames(...)");
                hasRunningTunnel = !runningTunnels.isEmpty();
            } catch (Throwable error) {
                Log.w("NVPN", "Error checking backend running tunnels: " + error.getMessage());
                hasRunningTunnel = false;
            }

            if (!hasRunningTunnel) {
                if (Intrinsics.areEqual(TunnelService.connectionState, "connected")) {
                    TunnelService.connectionState = "disconnected";
                }
                return false;
            }

            // A running tunnel with no system VPN transport still counts as up inside the grace
            // window or while connecting. Outside both, it is reported down and "connected" is
            // downgraded.
            if (!hasVpnTransport && !graceWindow && !isConnecting()) {
                Log.w("NVPN", "isVpnActive: backend has running tunnel but system TRANSPORT_VPN is absent after grace window");
                if (Intrinsics.areEqual(TunnelService.connectionState, "connected")) {
                    TunnelService.connectionState = "disconnected";
                }
                return false;
            }
            // During a connection attempt the in-progress state is kept; otherwise the state
            // becomes "connected".
            if (!isConnecting()) {
                TunnelService.connectionState = "connected";
            }
        } catch (Exception ignored) {
            return false;
        }
        return true;
    }

    /**
     * Opens a classpath resource as a stream, or returns null when it is not found. Caching is
     * turned off on the URL connection, so each call does not reuse a cached connection. Failures
     * are rethrown unchecked through sneakyThrow.
     */
    public static InputStream openResourceStream(String path) {
        try {
            Intrinsics.checkNotNullParameter(path, "path");
            InputStream inputStream = null;

            ClassLoader classLoader = VpnUtils.class.getClassLoader();
            // A null class loader stands for the bootstrap loader, so the system class loader is
            // asked instead.
            if (classLoader == null) {
                return ClassLoader.getSystemResourceAsStream(path);
            }

            URL resourceUrl = classLoader.getResource(path);
            if (resourceUrl != null) {
                URLConnection connection = resourceUrl.openConnection();
                connection.setUseCaches(false);
                inputStream = connection.getInputStream();
            }
            return inputStream;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Names already of the form lib*.so pass through unchanged. Others go through
     * System.mapLibraryName, which on Android and Linux turns "foo" into "libfoo.so".
     */
    public static String toLibraryFileName(String libraryBaseName) {
        if (libraryBaseName.startsWith("lib") && libraryBaseName.endsWith(".so")) {
            return libraryBaseName;
        }
        return System.mapLibraryName(libraryBaseName);
    }

    /**
     * Splits a class name into an f3.e_2 kind and a numeric arity. The kind is the first constant
     * whose f equals packageFqName and whose g is a prefix of name, and the rest must be a
     * non-empty run of ASCII digits. For a matching prefix P, the name P+"12" gives arity 12,
     * while P alone or P+"1a" gives null.
     */
    public static f3.d_2 parseFunctionClassName(String name, G3.c_2 packageFqName) {
        Intrinsics.checkNotNullParameter(packageFqName, "packageFqName");

        f3.e_2 kind = null;

        for (f3.e_2 prefix : f3.e_2.values()) {
            if (Intrinsics.areEqual(prefix.f, packageFqName) && StringsKt.startsWith(name, prefix.g, false)) {
                kind = prefix;
                break;
            }
        }

        if (kind == null) {
            return null;
        }

        String remaining = name.substring(kind.g.length());
        Intrinsics.checkNotNullExpressionValue(remaining, "this as java.lang.String).substring(startIndex)");

        if (remaining.length() == 0) {
            return null;
        }

        int digitIndex = 0;
        int arity = 0;
        while (digitIndex < remaining.length()) {
            // A char below '0' gives a negative digit and a char above '9' gives 10 or more, so
            // only ASCII digits pass.
            int digit = remaining.charAt(digitIndex) - '0';
            if (digit < 0 || digit >= 10) {
                return null;
            }
            // The digits accumulate in base 10: "12" is 0*10+1=1, then 1*10+2=12.
            arity = (arity * 10) + digit;
            digitIndex++;
        }

        return new f3.d_2(kind, arity);
    }

    /**
     * Normalizes a config text and parses it in two passes. The first pass rewrites lines: in
     * [Interface] it narrows ExcludedApplications and IncludedApplications to installed packages,
     * and in each [Peer] it keeps one positive PersistentKeepalive, defaulting to 25. The second
     * pass re-reads the rewritten text, hands each peer's lines to sectionCollector and parses the
     * interface keys into an O4.k_2 builder. Every failure, including the C1.a_2 config errors, is
     * rethrown unchecked.
     */
    public static O4.b_2 buildConfig(Context context, String configString) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(configString, "configString");
            PackageManager packageManager = context.getPackageManager();
            ArrayList filteredAppNames = new ArrayList();

            ArrayList normalizedConfigLines = new ArrayList();
            // The line sequence is turned into a list first; zero lines and one line get the empty
            // list and the singleton list.
            Iterator sourceLines = StringsKt.lineSequence(configString).iterator();
            List lineList;

            if (!sourceLines.hasNext()) {
                lineList = CollectionsKt.emptyList();
            } else {
                Object firstLine = sourceLines.next();
                if (!sourceLines.hasNext()) {
                    lineList = CollectionsKt.listOf(firstLine);
                } else {
                    ArrayList mergedLines = new ArrayList();
                    mergedLines.add(firstLine);
                    while (sourceLines.hasNext()) {
                        mergedLines.add(sourceLines.next());
                    }
                    lineList = mergedLines;
                }
            }

            // Section flags for the rewrite pass. hasPersistentKeepalive is reset only when a
            // [Peer] header starts a new peer.
            boolean inInterfaceSection = false;
            boolean hasPersistentKeepalive = false;
            boolean inPeerSection = false;

            for (String rawLine : (List<String>) lineList) {
                String trimmedLine = StringsKt.trim(rawLine).toString();
                // At a header, a peer that is ending without a keepalive gets the default line
                // appended before the header, so the line lands inside that peer. Headers are kept
                // in their raw form.
                if (StringsKt.startsWith(trimmedLine, "[", false) && trimmedLine.endsWith("]")) {
                    if (inPeerSection && !hasPersistentKeepalive) {
                        normalizedConfigLines.add("PersistentKeepalive = 25");
                    }

                    inInterfaceSection = trimmedLine.equalsIgnoreCase("[Interface]");
                    inPeerSection = trimmedLine.equalsIgnoreCase("[Peer]");
                    if (inPeerSection) {
                        hasPersistentKeepalive = false;
                    }
                    normalizedConfigLines.add(rawLine);
                    continue;
                }

                int equalsIndex = StringsKt.indexOf(trimmedLine, '=', 0, false);
                // App lists are rewritten only inside [Interface], for key=value lines that do not
                // start with #, and the key is matched case-insensitively.
                if (inInterfaceSection && equalsIndex > 0 && !StringsKt.startsWith(trimmedLine, "#", false)) {
                    String lhs = trimmedLine.substring(0, equalsIndex);
                    Intrinsics.checkNotNullExpressionValue(lhs, "substring(...)");
                    String key = StringsKt.trim(lhs).toString();
                    Locale root = Locale.ROOT;
                    Intrinsics.checkNotNullExpressionValue(root, "ROOT");
                    String lowerCaseKey = key.toLowerCase(root);
                    Intrinsics.checkNotNullExpressionValue(lowerCaseKey, "toLowerCase(...)");

                    if (lowerCaseKey.equals("excludedapplications") || lowerCaseKey.equals("includedapplications")) {
                        String rhs = trimmedLine.substring(equalsIndex + 1);
                        Intrinsics.checkNotNullExpressionValue(rhs, "substring(...)");
                        // Values are split on commas, trimmed, stripped of blanks, then
                        // de-duplicated and sorted: " b, a,,a" becomes [a, b].
                        Iterable parts = StringsKt.split(rhs, new char[]{','}, false, 0);
                        ArrayList mapped = new ArrayList(CollectionsKt.collectionSizeOrDefault(parts, 10));
                        for (Object part : parts) {
                            mapped.add(StringsKt.trim((String) part).toString());
                        }

                        ArrayList nonEmpty = new ArrayList();
                        for (Object item : mapped) {
                            if (((String) item).length() > 0) {
                                nonEmpty.add(item);
                            }
                        }

                        Iterable uniqueSorted = CollectionsKt.sorted(CollectionsKt.toSet(nonEmpty));
                        ArrayList selectedApps = new ArrayList();
                        for (Object appNameValue : uniqueSorted) {
                            String appName = (String) appNameValue;

                            boolean installed = true;
                            VpnUtils backendFactory = TunnelService.backendFactory;
                            Intrinsics.checkNotNull(packageManager);

                            // Install checks are cached per package name in
                            // TunnelService.sharedMap together with the check time, for 300000 ms
                            // (5 minutes). An older cached result is looked up again.
                            long now = System.currentTimeMillis();
                            Pair cached = (Pair) TunnelService.sharedMap.get(appName);
                            if (cached != null && now - ((Number) cached.getSecond()).longValue() < 300000L) {
                                installed = ((Boolean) cached.getFirst()).booleanValue();
                            } else {
                                try {
                                    // API 33 and later use the C2.a_2 lookup, and older versions
                                    // use getApplicationInfo with flags 0. A missing package or
                                    // any other lookup error counts as not installed, and that
                                    // result is cached too.
                                    if (Build.VERSION.SDK_INT >= 33) {
                                        C2.a_2.o(packageManager, appName, C2.a_2.c());
                                    } else {
                                        packageManager.getApplicationInfo(appName, 0);
                                    }
                                } catch (PackageManager.NameNotFoundException ignored) {
                                    installed = false;
                                } catch (Throwable packageError) {
                                    Log.w("NVPN", "Package lookup failed for " + appName + ": " + packageError.getMessage());
                                    installed = false;
                                }

                                TunnelService.sharedMap.put(appName, new Pair(installed, now));
                            }

                            if (!installed) {
                                filteredAppNames.add(appName);
                            }
                            if (installed) {
                                selectedApps.add(appNameValue);
                            }
                        }

                        // Installed apps are written back as "Key = a, b" with the key's original
                        // casing. If none are installed, the line is dropped entirely, and for
                        // IncludedApplications this means no inclusion list remains.
                        if (!selectedApps.isEmpty()) {
                            normalizedConfigLines.add(key + " = " + CollectionsKt.joinToString(selectedApps, ", ", "", "", -1, "...", null));
                            continue;
                        }

                        if (lowerCaseKey.equals("includedapplications")) {
                            Log.w("NVPN", "No IncludedApplications are installed; tunnel will apply to all apps");
                        }
                        continue;
                    }
                }

                // Inside [Peer], key=value lines that do not start with # or ; are checked for
                // PersistentKeepalive.
                if (inPeerSection && equalsIndex > 0 && !StringsKt.startsWith(trimmedLine, "#", false) && !StringsKt.startsWith(trimmedLine, ";", false)) {
                    String lhs = trimmedLine.substring(0, equalsIndex);
                    Intrinsics.checkNotNullExpressionValue(lhs, "substring(...)");
                    String key = StringsKt.trim(lhs).toString();
                    Locale root = Locale.ROOT;
                    Intrinsics.checkNotNullExpressionValue(root, "ROOT");
                    String lowerCaseKey = key.toLowerCase(root);
                    Intrinsics.checkNotNullExpressionValue(lowerCaseKey, "toLowerCase(...)");

                    if (lowerCaseKey.equals("persistentkeepalive")) {
                        // Only the first PersistentKeepalive in a peer is kept, and later ones are
                        // dropped.
                        if (hasPersistentKeepalive) {
                            continue;
                        }

                        String rhs = trimmedLine.substring(equalsIndex + 1);
                        Intrinsics.checkNotNullExpressionValue(rhs, "substring(...)");
                        Integer value = StringsKt.toIntOrNull(StringsKt.trim(rhs).toString());
                        // A non-numeric or non-positive value becomes the default:
                        // "PersistentKeepalive = 0" or "= off" is written as "PersistentKeepalive
                        // = 25", while "= 15" is kept as written.
                        int parsedValue = value != null ? value.intValue() : 0;

                        if (parsedValue <= 0) {
                            normalizedConfigLines.add("PersistentKeepalive = 25");
                        } else {
                            normalizedConfigLines.add(rawLine);
                        }

                        hasPersistentKeepalive = true;
                        continue;
                    }
                }

                normalizedConfigLines.add(rawLine);
            }

            // The last peer has no following header to trigger the default keepalive, so it is
            // closed here.
            if (inPeerSection && !hasPersistentKeepalive) {
                normalizedConfigLines.add("PersistentKeepalive = 25");
            }

            if (!filteredAppNames.isEmpty()) {
                Log.i("NVPN", "Skipping per-app VPN entries that are not installed: " + filteredAppNames);
            }

            // The rewritten lines are joined with newlines and read back through a reader, so the
            // parse pass sees exactly the normalized text.
            String joinedConfig = CollectionsKt.joinToString(normalizedConfigLines, "\n", "", "", -1, "...", null);
            byte[] configBytes = joinedConfig.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(configBytes, "getBytes(...)");

            ByteArrayInputStream inputStream = new ByteArrayInputStream(configBytes);
            InputStreamReader inputReader = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(inputReader);

            C1.f_2 sectionCollector = new C1.f_2(6);
            ArrayList interfaceLines = new ArrayList();
            ArrayList peerLines = new ArrayList();
            boolean hasInterfaceSection = false;
            boolean readingPeer = false;
            boolean readingInterface = false;

            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }

                // Everything from the first # on a line is dropped, even inside a value, and lines
                // that are empty after trimming are skipped. A line starting with ; is not treated
                // as a comment in this pass.
                int commentStart = line.indexOf('#');
                if (commentStart != -1) {
                    line = line.substring(0, commentStart);
                }

                String trimmedLine = line.trim();
                if (trimmedLine.isEmpty()) {
                    continue;
                }

                // A header ends any open peer: its lines go to sectionCollector.G, and the same
                // list is cleared for reuse. Only [Interface] and [Peer] are accepted, and content
                // before any header is an error.
                if (trimmedLine.startsWith("[")) {
                    if (readingPeer) {
                        sectionCollector.G(peerLines);
                        peerLines.clear();
                    }

                    // Repeated [Interface] sections all feed the single interfaceLines list.
                    if ("[Interface]".equalsIgnoreCase(trimmedLine)) {
                        readingInterface = true;
                        hasInterfaceSection = true;
                        readingPeer = false;
                    } else if ("[Peer]".equalsIgnoreCase(trimmedLine)) {
                        readingPeer = true;
                        readingInterface = false;
                    } else {
                        throw new C1.a_2((Throwable) null);
                    }
                } else if (readingInterface) {
                    interfaceLines.add(trimmedLine);
                } else if (readingPeer) {
                    peerLines.add(trimmedLine);
                } else {
                    throw new C1.a_2((Throwable) null);
                }
            }

            // The final peer has no following header, so its lines are handed over here.
            if (readingPeer) {
                sectionCollector.G(peerLines);
            }

            // A config without an [Interface] section is rejected even if it has peers.
            if (!hasInterfaceSection) {
                throw new C1.a_2((Throwable) null);
            }

            O4.k_2 configBuilder = new O4.k_2();
            Iterator lineIterator = interfaceLines.iterator();
            while (lineIterator.hasNext()) {
                String line = (String) lineIterator.next();
                // Each interface line must split into a key and a value, or the O4.j_2 supplier's
                // exception is thrown. Keys are matched in lowercase.
                O4.a_2 configLine = (O4.a_2) O4.a_2.b(line).orElseThrow(new O4.j_2(0));
                String rawKey = configLine.a;
                String rawValue = configLine.b;
                String keyName = rawKey.toLowerCase(Locale.ENGLISH);
                switch (keyName) {
                    case "dns":
                        try {
                            // Each DNS token is parsed as an address. A failure whose f is
                            // InetAddress.class, on a token that matches O4.c_2.c, is kept as a
                            // plain string in builder.c instead; any other failure aborts the
                            // parse.
                            for (String dnsToken : O4.a_2.d.split(rawValue)) {
                                try {
                                    InetAddress dnsEntry = O4.c_2.a(dnsToken);
                                    configBuilder.b.add(dnsEntry);
                                } catch (m_2 dnsError) {
                                    if (dnsError.f != InetAddress.class || !O4.c_2.c.matcher(dnsToken).matches()) {
                                        throw dnsError;
                                    }
                                    configBuilder.c.add(dnsToken);
                                }
                            }
                        } catch (m_2 parseError) {
                            throw new C1.a_2(parseError);
                        }
                        break;
                    case "address":
                        try {
                            // Each Address token is parsed into an O4.h and appended, and one bad
                            // token fails the whole config.
                            String[] addressTokens = O4.a_2.d.split(rawValue);
                            for (String addressToken : addressTokens) {
                                O4.h tunnelAddress = O4.h.a(addressToken);
                                configBuilder.a.add(tunnelAddress);
                            }
                        } catch (m_2 parseError) {
                            throw new C1.a_2(parseError);
                        }
                        break;
                    case "privatekey":
                        try {
                            // The value goes through P4.b_2.c, and a failure there is wrapped as a
                            // config error.
                            configBuilder.f = new A0.d_2(P4.b_2.c(rawValue));
                        } catch (P4.c_2 parseError) {
                            throw new C1.a_2(parseError);
                        }
                        break;
                    case "preup":
                        // Hook values are collected in order, one list per hook key, without
                        // validation.
                        configBuilder.q.add(rawValue);
                        break;
                    case "postup":
                        configBuilder.r.add(rawValue);
                        break;
                    case "predown":
                        configBuilder.s.add(rawValue);
                        break;
                    case "postdown":
                        configBuilder.t.add(rawValue);
                        break;
                    case "includedapplications":
                        // App lists are split with the same O4.a_2.d separator as DNS and Address
                        // and then appended, so repeated keys accumulate.
                        String[] includedAppTokens = O4.a_2.d.split(rawValue);
                        ArrayList includedApps = new ArrayList(includedAppTokens.length);
                        for (String appName : includedAppTokens) {
                            Objects.requireNonNull(appName);
                            includedApps.add(appName);
                        }
                        configBuilder.e.addAll(Collections.unmodifiableList(includedApps));
                        break;
                    case "excludedapplications":
                        String[] excludedAppTokens = O4.a_2.d.split(rawValue);
                        ArrayList excludedApps = new ArrayList(excludedAppTokens.length);
                        for (String appName : excludedAppTokens) {
                            Objects.requireNonNull(appName);
                            excludedApps.add(appName);
                        }
                        configBuilder.d.addAll(Collections.unmodifiableList(excludedApps));
                        break;
                    case "listenport":
                        try {
                            // ListenPort accepts 0–65535, and 0 is stored as an empty Optional. A
                            // non-number is wrapped as a config error.
                            int listenPort = Integer.parseInt(rawValue);
                            if (listenPort < 0 || listenPort > 65535) {
                                throw new C1.a_2((Throwable) null);
                            }
                            if (listenPort < 0 || listenPort > 65535) {
                                String.valueOf(listenPort);
                                throw new C1.a_2((Throwable) null);
                            }
                            configBuilder.g = listenPort == 0 ? Optional.empty() : Optional.of(Integer.valueOf(listenPort));
                        } catch (NumberFormatException parseError) {
                            throw new C1.a_2(parseError);
                        }
                        break;
                    case "mtu":
                        try {
                            // MTU must lie within 68–65535: 1280 is stored and 60 is rejected.
                            int mtu = Integer.parseInt(rawValue);
                            if (mtu < 68 || mtu > 65535) {
                                throw new C1.a_2((Throwable) null);
                            }
                            if (mtu < 0) {
                                String.valueOf(mtu);
                                throw new C1.a_2((Throwable) null);
                            }
                            configBuilder.h = mtu == 0 ? Optional.empty() : Optional.of(Integer.valueOf(mtu));
                        } catch (NumberFormatException parseError) {
                            throw new C1.a_2(parseError);
                        }
                        break;
                    case "jc":
                        try {
                            // Jc accepts 0–200, with 0 stored as empty; Jmin, Jmax, S1 and S2
                            // below accept 0–1280 in the same way.
                            int junkPacketCount = Integer.parseInt(rawValue);
                            if (junkPacketCount < 0 || junkPacketCount > 200) {
                                throw new C1.a_2((Throwable) null);
                            }
                            if (junkPacketCount < 0) {
                                String.valueOf(junkPacketCount);
                                throw new C1.a_2((Throwable) null);
                            }
                            configBuilder.i = junkPacketCount == 0 ? Optional.empty() : Optional.of(Integer.valueOf(junkPacketCount));
                        } catch (NumberFormatException parseError) {
                            throw new C1.a_2(parseError);
                        }
                        break;
                    case "jmin":
                        try {
                            int junkPacketMinSize = Integer.parseInt(rawValue);
                            if (junkPacketMinSize < 0 || junkPacketMinSize > 1280) {
                                throw new C1.a_2((Throwable) null);
                            }
                            if (junkPacketMinSize < 0) {
                                String.valueOf(junkPacketMinSize);
                                throw new C1.a_2((Throwable) null);
                            }
                            configBuilder.j = junkPacketMinSize == 0 ? Optional.empty() : Optional.of(Integer.valueOf(junkPacketMinSize));
                        } catch (NumberFormatException parseError) {
                            throw new C1.a_2(parseError);
                        }
                        break;
                    case "jmax":
                        try {
                            int junkPacketMaxSize = Integer.parseInt(rawValue);
                            if (junkPacketMaxSize < 0 || junkPacketMaxSize > 1280) {
                                throw new C1.a_2((Throwable) null);
                            }
                            if (junkPacketMaxSize < 0) {
                                String.valueOf(junkPacketMaxSize);
                                throw new C1.a_2((Throwable) null);
                            }
                            configBuilder.k = junkPacketMaxSize == 0 ? Optional.empty() : Optional.of(Integer.valueOf(junkPacketMaxSize));
                        } catch (NumberFormatException parseError) {
                            throw new C1.a_2(parseError);
                        }
                        break;
                    case "s1":
                        try {
                            int initiationPadding = Integer.parseInt(rawValue);
                            if (initiationPadding < 0 || initiationPadding > 1280) {
                                throw new C1.a_2((Throwable) null);
                            }
                            if (initiationPadding < 0) {
                                String.valueOf(initiationPadding);
                                throw new C1.a_2((Throwable) null);
                            }
                            configBuilder.l = initiationPadding == 0 ? Optional.empty() : Optional.of(Integer.valueOf(initiationPadding));
                        } catch (NumberFormatException parseError) {
                            throw new C1.a_2(parseError);
                        }
                        break;
                    case "s2":
                        try {
                            int responsePadding = Integer.parseInt(rawValue);
                            if (responsePadding < 0 || responsePadding > 1280) {
                                throw new C1.a_2((Throwable) null);
                            }
                            if (responsePadding < 0) {
                                String.valueOf(responsePadding);
                                throw new C1.a_2((Throwable) null);
                            }
                            configBuilder.m = responsePadding == 0 ? Optional.empty() : Optional.of(Integer.valueOf(responsePadding));
                        } catch (NumberFormatException parseError) {
                            throw new C1.a_2(parseError);
                        }
                        break;
                    case "s3":
                        try {
                            // S3 and S4 have no upper bound here. Only negative values are
                            // rejected, and 0 is stored as empty.
                            int cookieReplyPadding = Integer.parseInt(rawValue);
                            if (cookieReplyPadding < 0) {
                                String.valueOf(cookieReplyPadding);
                                throw new C1.a_2((Throwable) null);
                            }
                            if (cookieReplyPadding < 0) {
                                String.valueOf(cookieReplyPadding);
                                throw new C1.a_2((Throwable) null);
                            }
                            configBuilder.n = cookieReplyPadding == 0 ? Optional.empty() : Optional.of(Integer.valueOf(cookieReplyPadding));
                        } catch (NumberFormatException parseError) {
                            throw new C1.a_2(parseError);
                        }
                        break;
                    case "s4":
                        try {
                            int dataPadding = Integer.parseInt(rawValue);
                            if (dataPadding < 0) {
                                String.valueOf(dataPadding);
                                throw new C1.a_2((Throwable) null);
                            }
                            if (dataPadding < 0) {
                                String.valueOf(dataPadding);
                                throw new C1.a_2((Throwable) null);
                            }
                            configBuilder.o = dataPadding == 0 ? Optional.empty() : Optional.of(Integer.valueOf(dataPadding));
                        } catch (NumberFormatException parseError) {
                            throw new C1.a_2(parseError);
                        }
                        break;
                    case "h1":
                        // H1–H4 and I1–I5 keep the trimmed value as a string, and a blank value
                        // leaves the Optional empty.
                        if (rawValue.trim().isEmpty()) {
                            configBuilder.p = Optional.empty();
                        } else {
                            configBuilder.p = Optional.of(rawValue.trim());
                        }
                        break;
                    case "h2":
                        if (rawValue.trim().isEmpty()) {
                            configBuilder.v = Optional.empty();
                        } else {
                            configBuilder.v = Optional.of(rawValue.trim());
                        }
                        break;
                    case "h3":
                        if (rawValue.trim().isEmpty()) {
                            configBuilder.w = Optional.empty();
                        } else {
                            configBuilder.w = Optional.of(rawValue.trim());
                        }
                        break;
                    case "h4":
                        if (rawValue.trim().isEmpty()) {
                            configBuilder.x = Optional.empty();
                        } else {
                            configBuilder.x = Optional.of(rawValue.trim());
                        }
                        break;
                    case "i1":
                        if (rawValue.trim().isEmpty()) {
                            configBuilder.y = Optional.empty();
                        } else {
                            configBuilder.y = Optional.of(rawValue.trim());
                        }
                        break;
                    case "i2":
                        if (rawValue.trim().isEmpty()) {
                            configBuilder.z = Optional.empty();
                        } else {
                            configBuilder.z = Optional.of(rawValue.trim());
                        }
                        break;
                    case "i3":
                        if (rawValue.trim().isEmpty()) {
                            configBuilder.A = Optional.empty();
                        } else {
                            configBuilder.A = Optional.of(rawValue.trim());
                        }
                        break;
                    case "i4":
                        if (rawValue.trim().isEmpty()) {
                            configBuilder.B = Optional.empty();
                        } else {
                            configBuilder.B = Optional.of(rawValue.trim());
                        }
                        break;
                    case "i5":
                        if (rawValue.trim().isEmpty()) {
                            configBuilder.C = Optional.empty();
                        } else {
                            configBuilder.C = Optional.of(rawValue.trim());
                        }
                        break;
                    // These keys are accepted and ignored, so they do not reach the unknown-key
                    // error below.
                    case "j1":
                    case "j2":
                    case "j3":
                    case "itime":
                        break;
                    case "domainblockingenabled":
                        try {
                            // Boolean.parseBoolean does not throw: "true" in any letter case gives
                            // true, and every other value, including "yes", gives false.
                            configBuilder.u = Optional.of(Boolean.parseBoolean(rawValue));
                        } catch (Exception parseError) {
                            throw new C1.a_2((Throwable) null);
                        }
                        break;
                    default:
                        // Any other interface key fails the whole parse.
                        throw new C1.a_2((Throwable) null);
                }
            }

            // A private key is required.
            if (configBuilder.f == null) {
                throw new C1.a_2((Throwable) null);
            }
            // Included and excluded app lists may not both be set. Because the rewrite pass drops
            // uninstalled apps, a list whose apps are all missing disappears and can no longer
            // conflict.
            if (!configBuilder.e.isEmpty() && !configBuilder.d.isEmpty()) {
                throw new C1.a_2((Throwable) null);
            }

            O4.l_2 parsedConfig = new O4.l_2(configBuilder);
            // The interface config is stored on sectionCollector, which already holds the peers,
            // and the collector is wrapped as the result.
            sectionCollector.h_2 = parsedConfig;
            return new O4.b_2(sectionCollector);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Persists the last connection state in "vpn_prefs". A null isManualDisconnect leaves the
     * stored flag as it was. apply() writes asynchronously, and any failure is ignored.
     */
    public static void saveConnectionState(Context context, boolean connected, Boolean isManualDisconnect) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            Context appContext = context.getApplicationContext();
            if (appContext == null) {
                appContext = context;
            }

            SharedPreferences prefs = appContext.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit()
                    .putBoolean("was_vpn_connected", connected);

            if (isManualDisconnect != null) {
                editor.putBoolean("is_manual_disconnect", isManualDisconnect.booleanValue());
            }
            editor.apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads the connection state that saveConnectionState last stored; false when none was.
     */
    public static boolean wasVpnConnected(Context context) {
        return context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE).getBoolean("was_vpn_connected", false);
    }

    /**
     * Records whether the tunnel is live, as the plug-in's tunnelLive.
     */
    public static void setTunnelLive(boolean live) {
        TunnelService.tunnelLive = live;
    }

    /**
     * Starts VpnForegroundService with a START action and the display name. From API 26 on, it
     * goes through ContextCompat.startForegroundService, and Android then requires the service to
     * call startForeground soon after starting. Failures are only logged.
     */
    public static void startForegroundService(Context context, String vpnDisplayName) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(vpnDisplayName, "vpnDisplayName");

        try {
            Intent startIntent = new Intent(context, VpnForegroundService.class);
            startIntent.setAction("START");
            startIntent.putExtra("vpnDisplayName", vpnDisplayName);

            if (Build.VERSION.SDK_INT >= 26) {
                ContextCompat.startForegroundService(context, startIntent);
            } else {
                context.startService(startIntent);
            }
        } catch (Throwable error) {
            Log.w("NVPN", "startForegroundService exception: " + error.getMessage());
        }
    }

    public static Object startTunnelAsync(Context context, Continuation continuation) {
        // Runs StartTunnelCoroutine on the IO dispatcher as a suspend call. The return value
        // follows Kotlin's convention: either the result or the suspension marker.
        return BuildersKt.withContext(Dispatchers.getIO(), (Function2) new StartTunnelCoroutine(context, null), continuation);
    }

    /**
     * Stops the foreground service by four routes, each guarded separately so that one failure
     * does not skip the rest. The routes are stopForeground on the backend's service when it is
     * ready, a STOP intent, stopService, and cancelling NOTIFICATION_ID.
     */
    public static void stopForegroundService(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        try {
            // Field h holds a future of the service. It is used only when it completed normally
            // and was not cancelled, so get() neither blocks nor throws here.
            Field field = N4.c_2.class.getDeclaredField("h");
            field.setAccessible(true);

            Object serviceObj = field.get(null);
            CompletableFuture serviceFuture = serviceObj instanceof CompletableFuture
                    ? (CompletableFuture) serviceObj
                    : null;

            if (serviceFuture != null && serviceFuture.isDone() && !serviceFuture.isCancelled() && !serviceFuture.isCompletedExceptionally()) {
                Object serviceInstance = serviceFuture.get();
                Service service = serviceInstance instanceof Service ? (Service) serviceInstance : null;
                if (service != null) {
                    // Flag 1 is Service.STOP_FOREGROUND_REMOVE, which also removes the
                    // notification.
                    service.stopForeground(1);
                }
            }
        } catch (Throwable ignored) {
        }

        try {
            // The STOP action is sent first and stopService follows, and either call may fail on
            // its own.
            Intent stopIntent = new Intent(context, VpnForegroundService.class);
            stopIntent.setAction("STOP");
            context.startService(stopIntent);
        } catch (Throwable error) {
            Log.w("NVPN", "stopForegroundService startService failed: " + error.getMessage());
        }

        try {
            context.stopService(new Intent(context, VpnForegroundService.class));
        } catch (Throwable error) {
            Log.w("NVPN", "stopForegroundService stopService failed: " + error.getMessage());
        }

        try {
            Object notificationObj = context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationManager notificationManager = notificationObj instanceof NotificationManager
                    ? (NotificationManager) notificationObj
                    : null;

            if (notificationManager != null) {
                notificationManager.cancel(VpnForegroundService.NOTIFICATION_ID);
            }
        } catch (Throwable error) {
            Log.w("NVPN", "stopForegroundService cancel notification failed: " + error.getMessage());
        }
    }

    /**
     * Points the VPN service at the given network, protects the tunnel's sockets again, and
     * launches UpdateTunnelPeers. It returns that job, or null when nothing changed, no tunnel is
     * running, a connect or disconnect is in progress, the service is not ready, no peer update
     * was started, or any step failed.
     */
    public static Job updateUnderlyingNetworks(Context context, Network network, boolean force) {
        List addrs = CollectionsKt.emptyList();
        try {
            Context appContext = context.getApplicationContext();
            if (appContext == null) {
                appContext = context;
            }

            Object connectivityObj = appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            ConnectivityManager connectivityManager = connectivityObj instanceof ConnectivityManager
                    ? (ConnectivityManager) connectivityObj
                    : null;

            List updatedAddrs = addrs;
            // The network's addresses are collected as host strings. A failure or missing link
            // properties leaves the empty list, which compares unequal to a stored non-empty list.
            if (network != null && connectivityManager != null) {
                try {
                    LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                    if (linkProperties != null) {
                        Iterable linkAddresses = linkProperties.getLinkAddresses();
                        if (linkAddresses != null) {
                            ArrayList addressStrings = new ArrayList();
                            for (LinkAddress linkAddress : (Iterable<LinkAddress>) linkAddresses) {
                                InetAddress inetAddress = linkAddress.getAddress();
                                String hostAddress = inetAddress != null ? inetAddress.getHostAddress() : null;
                                if (hostAddress != null) {
                                    addressStrings.add(hostAddress);
                                }
                            }
                            updatedAddrs = CollectionsKt.toList(addressStrings);
                        }
                    }
                } catch (Throwable linkPropertiesError) {
                    updatedAddrs = addrs;
                }
            }

            // An update runs when forced, when none has been done yet, when the network differs,
            // or when its address list changed: the same network going from [A] to [B] still
            // triggers it.
            boolean shouldUpdate = force
                    || !TunnelService.underlyingSet
                    || !Intrinsics.areEqual(network, TunnelService.activeNetwork)
                    || !updatedAddrs.equals(TunnelService.underlyingAddresses);

            if (!shouldUpdate) {
                return null;
            }

            e_2 activeBackend = TunnelService.activeBackend;
            if (activeBackend == null) {
                TunnelService plugin = TunnelService.instance;
                activeBackend = plugin != null ? plugin.backend : null;
                if (activeBackend == null) {
                    return null;
                }
            }

            e_2 backend = activeBackend;
            Collection runningTunnels = ((N4.c_2) backend).a();

            // With no running tunnel, a connect in progress, or a disconnect, the call ends
            // without change, and the stored network fields keep their values.
            if (runningTunnels.isEmpty() || isConnecting()) {
                return null;
            }
            if (Intrinsics.areEqual(TunnelService.connectionState, "disconnecting") || Intrinsics.areEqual(TunnelService.connectionState, "disconnected")) {
                return null;
            }

            Field serviceField = N4.c_2.class.getDeclaredField("h");
            serviceField.setAccessible(true);

            Object serviceObj = serviceField.get(backend);
            CompletableFuture serviceFuture = serviceObj instanceof CompletableFuture
                    ? (CompletableFuture) serviceObj
                    : null;

            // The service future must have completed normally, so get() below returns at once.
            if (serviceFuture == null || !serviceFuture.isDone() || serviceFuture.isCancelled() || serviceFuture.isCompletedExceptionally()) {
                return null;
            }

            Object serviceInstance = serviceFuture.get();
            VpnService vpnService = serviceInstance instanceof VpnService
                    ? (VpnService) serviceInstance
                    : null;

            if (vpnService == null) {
                return null;
            }

            // A null network passes null, which under VpnService rules means the system default
            // network.
            if (network != null) {
                vpnService.setUnderlyingNetworks(new Network[]{network});
            } else {
                vpnService.setUnderlyingNetworks(null);
            }

            // These fields are recorded right after the switch and before the socket and peer
            // steps. A later call with the same network and addresses therefore returns early even
            // if those steps fail.
            TunnelService.activeNetwork = network;
            TunnelService.underlyingAddresses = updatedAddrs;
            TunnelService.underlyingSet = true;

            // Field e is the backend handle, with -1 meaning none; without a handle, the socket
            // and peer steps are skipped.
            int socketHandle = -1;
            try {
                Field socketField = N4.c_2.class.getDeclaredField("e");
                socketField.setAccessible(true);
                socketHandle = socketField.getInt(backend);
            } catch (Throwable ignored) {
            }

            Job job = null;
            if (socketHandle != -1) {
                try {
                    // The backend's IPv4 and IPv6 sockets are passed to protect so their traffic
                    // stays off the VPN. Negative values mean no socket, and each failure is only
                    // logged.
                    int ipv4Socket = GoBackend.awgGetSocketV4(socketHandle);
                    if (ipv4Socket >= 0) {
                        vpnService.protect(ipv4Socket);
                    }
                } catch (Throwable protectError) {
                    Log.w("NVPN", "Failed to protect v4 socket: " + protectError.getMessage());
                }

                try {
                    int ipv6Socket = GoBackend.awgGetSocketV6(socketHandle);
                    if (ipv6Socket >= 0) {
                        vpnService.protect(ipv6Socket);
                    }
                } catch (Throwable protectError) {
                    Log.w("NVPN", "Failed to protect v6 socket: " + protectError.getMessage());
                }

                O4.b_2 currentConfig;
                try {
                    // The config comes from the backend's field c, with the plug-in's tunnelConfig
                    // as the fallback.
                    Field configField = N4.c_2.class.getDeclaredField("c");
                    configField.setAccessible(true);
                    Object configValue = configField.get(backend);
                    currentConfig = configValue instanceof O4.b_2 ? (O4.b_2) configValue : null;
                } catch (Throwable ignored) {
                    currentConfig = null;
                }

                O4.b_2 configResult = currentConfig;
                if (configResult == null) {
                    TunnelService plugin = TunnelService.instance;
                    configResult = plugin != null ? plugin.tunnelConfig : null;
                }

                // A peer refresh is launched on backgroundScope only for an N4.g_2 backend with a
                // config, and the call returns without waiting for it.
                if (configResult != null && backend instanceof N4.g_2) {
                    job = BuildersKt.launch(
                            TunnelService.backgroundScope,
                            EmptyCoroutineContext.INSTANCE,
                            CoroutineStart.DEFAULT,
                            (Function2) new UpdateTunnelPeers(backend, appContext, configResult, network, null)
                    );
                }
            }

            Log.d("NVPN", "Updated underlying networks: network=" + network + ", addrs=" + updatedAddrs + ", force=" + force);
            return job;
        } catch (Throwable error) {
            Log.w("NVPN", "Failed to update underlying networks: " + error.getMessage());
            return null;
        }
    }

    public static final CharSequence toCharSequence(Object obj) {
        // Throws NullPointerException on null. A CharSequence is returned as the same object, and
        // anything else as its toString().
        Objects.requireNonNull(obj);
        return obj instanceof CharSequence ? (CharSequence) obj : obj.toString();
    }

    @Override
    public boolean C(j.i_2 menu) {
        return false;
    }

    @Override
    public void I() {
    }

    @Override
    public void K(int i, Object callStack) {
    }

    @Override
    public boolean a(SSLSocket socket) {
        // Matches by class-name prefix, so any socket class under that package name matches.
        return StringsKt.startsWith(socket.getClass().getName(), "com.google.android.gms.org.conscrypt.", false);
    }

    @Override
    public F4.n_2 b(SSLSocket socket) throws NoSuchMethodException {
        // Walks from the socket's class up the superclass chain and returns an F4.e_2 for the
        // first class whose simple name is OpenSSLSocketImpl. Running past the top of the chain
        // without a match throws AssertionError.
        Class<?> socketClass = socket.getClass();
        Class<?> currentClass = socketClass;
        while (true) {
            boolean hasSuperclass = false;
            if (currentClass.getSimpleName().equals("OpenSSLSocketImpl")) {
                return new F4.e_2(currentClass);
            }
            currentClass = currentClass.getSuperclass();
            if (currentClass != null) {
                hasSuperclass = true;
            }
            if (!hasSuperclass) {
                throw new AssertionError("No OpenSSLSocketImpl superclass of socket of type " + socketClass);
            }
        }
    }

    @Override
    public void c(j.i_2 menu, boolean closing) {
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Every call is answered with success(null), whatever its method name or arguments.
        result.success(null);
    }

    /**
     * Returns the plugin's backend if there is one and records it as activeBackend. Otherwise it
     * creates an N4.g_2 once, with a check repeated under the lock.
     */
    // Whether the always-on callback is installed in N4.c_2.i.
    private static boolean alwaysOnInstalled;

    public e_2 getOrCreateBackend(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The registration runs until it succeeds once: the flag is set only after the assignment,
        // so a failure is retried on the next call.
        if (!alwaysOnInstalled) {
            Context appContext = context.getApplicationContext();
            if (appContext == null) {
                appContext = context;
            }
            try {
                N4.c_2.i = new app.vpn.VpnTaskRunnable(1, "ALWAYS_ON");
                alwaysOnInstalled = true;
            } catch (Throwable t) {
                Log.w("NVPN", "Failed to register AlwaysOnCallback: " + t.getMessage());
            }
        }
        TunnelService plugin = TunnelService.instance;
        // A backend owned by the plug-in takes priority and replaces any backend created here
        // earlier.
        if (plugin != null) {
            e_2 backend = plugin.backend;
            if (backend != null) {
                TunnelService.activeBackend = backend;
                return backend;
            }
        }
        e_2 backend = TunnelService.activeBackend;
        if (backend == null) {
            synchronized (this) {
                backend = TunnelService.activeBackend;
                if (backend == null) {
                    backend = new N4.g_2(context.getApplicationContext(), new N4.d_2(1));
                    TunnelService.activeBackend = backend;
                }
            }
        }
        return backend;
    }

    public boolean acceptsText(CharSequence charSequence) {
        return false;
    }

    @Override
    public void onScrollLimit(int startRow, int rowsBefore, int rowsAfter, boolean isAtLimit) {
    }

    @Override
    public void onScrollProgress(int startRow, int rowsBefore, int rowsAfter, int verticalOffset) {
    }

    @Override
    public void r(ByteBuffer byteBuffer, q2.f_2 reply) {
        // The buffer is passed to z2.t_2.b, and reply is not used in this method.
        z2.t_2.b.getClass();
        z2.t_2.b(byteBuffer);
    }

    @Override
    public InetAddress[] resolve(String host) throws UnknownHostException {
        // Uses the platform resolver, which throws UnknownHostException for a host it cannot
        // resolve.
        return InetAddress.getAllByName(host);
    }

    public VpnUtils(View view) {
        // The SDK level picks V.r_2 for API 30 and later and b2.e_2 for older versions, each built
        // with 11 and the view.
        if (Build.VERSION.SDK_INT >= 30) {
            new V.r_2(11, view);
        } else {
            new b2.e_2(11, view);
        }
    }

    public VpnUtils() {
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable, checked or not, propagates
        // unchanged. The RuntimeException return type only lets callers write throw
        // sneakyThrow(...), and nothing is ever returned.
        throw (T) thrown;
    }
}
