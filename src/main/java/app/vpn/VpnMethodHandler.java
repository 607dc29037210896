/*
 * Acts as a multi-purpose callback whose behaviour is fixed by a type code and a target object
 * given at construction. It commits IME content into a ContentEditText, answers message-channel
 * calls with a success or error list, passes key-event replies on, relays single-value callbacks,
 * and dispatches Flutter method calls for MainActivity. Each entry point casts target to the type
 * it needs, so an instance works only for the entry points that match the target it was built
 * with. The method-call dispatcher reads and writes the shared vpn_prefs preferences and the
 * static fields of AutoVpnManager, so its calls affect the auto-connect logic.
 */
package app.vpn;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;

import app.vpn3.AutoVpnManager;
import backend.BackendFactory;
import callbacks.ResultCallback;
import kotlin.collections.CollectionsKt;

import com.intrepid.vpn.IntrepidTileService;
import com.intrepid.vpn.MainActivity;

import compat.Api33Compat;
import consumers.ValueConsumer;
import contentinfo.ContentInfoImpl;
import kotlinx.coroutines.Job;
import credentials.CredentialCallback;
import credentials.CredentialCallbackAdapter;
import handlers.ResultHandler;
import ime.InputContentInfo;
import keyevent.KeyEventResponseHandler;
import listeners.SuccessListener;
import messaging.BooleanCallback;
import messaging.MessageHandler;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import messaging.ReplyHandler;
import io.flutter.plugin.common.MethodCall;
import pigeon.ApiError;
import pigeon.ApiHandler;
import platform.PlatformContentInfoBuilder;
import io.flutter.plugin.common.MethodChannel.Result;
import receivecontent.ContentInfoBuilder;
import receivecontent.LegacyContentInfoBuilder;
import receivecontent.ViewContentCompat;
import reply.MessageReply;
import status.StatusListener;
import kotlin.text.StringsKt;
import app.tile.TileServiceCompanion;
import widget.ContentEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class VpnMethodHandler implements ReplyHandler, StatusListener, MethodCallHandler, androidx.lifecycle.B_2, MessageHandler {
    // Selects which of the callback behaviours below this instance performs.
    public final int type;
    /**
     * Each entry point casts this to its own expected type: a ContentEditText, an ApiHandler,
     * another VpnMethodHandler, a callback, or MainActivity. A mismatched cast throws
     * ClassCastException.
     */
    public final Object target;

    public VpnMethodHandler(int i, Object obj) {
        this.type = i;
        this.target = obj;
    }

    /**
     * Turns an IME content commit into a receive-content call on the target view. It builds
     * ClipData from the content's description and URI, adds source 2, the link URI and the extras,
     * and returns true only when performReceiveContent hands back null.
     */
    public final boolean commitContent(InputContentInfo contentInfo, int flags, Bundle bundle) {
        ContentEditText view = (ContentEditText) this.target;
        int sdkInt = Build.VERSION.SDK_INT;
        // Flag 1 asks for read permission on the content URI before it is handed on.
        if (sdkInt >= 25 && (flags & 1) != 0) {
            try {
                ((ContentInfoImpl) contentInfo.impl).requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                // Returning false reports the commit as failed to the IME without touching the
                // view.
                return false;
            }
            Parcelable parcelable = (Parcelable) ((ContentInfoImpl) contentInfo.impl).getInputContentInfo();
            // The caller's bundle is copied rather than changed, so the added extra stays out of
            // the bundle the caller holds; a null bundle is replaced by a fresh one.
            if (bundle == null) {
                bundle = new Bundle();
            } else {
                bundle = new Bundle(bundle);
            }
            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable);
        }
        ContentInfoImpl impl = (ContentInfoImpl) contentInfo.impl;
        ClipData clipData = new ClipData(impl.getDescription(), new ClipData.Item(impl.getContentUri()));
        ContentInfoBuilder builder;
        // From API 31 a platform-backed builder is used. Below that, the legacy builder's fields
        // are set directly, and both paths get the same clip and source 2.
        if (sdkInt >= 31) {
            builder = new PlatformContentInfoBuilder(clipData, 2);
        } else {
            LegacyContentInfoBuilder legacyBuilder = new LegacyContentInfoBuilder();
            builder = legacyBuilder;
            legacyBuilder.clip = clipData;
            legacyBuilder.source = 2;
        }
        builder.setLinkUri(impl.getLinkUri());
        builder.setExtras(bundle);
        return ViewContentCompat.performReceiveContent(view, builder.build()) == null;
    }

    @Override
    public final void invokeAndReply(Object obj, MessageReply reply) {
        // Replies with a one-element list holding the value of handler.handle(), or with a
        // three-element error list on any Throwable. reply.success is called in both cases, so
        // errors travel as list data rather than as a failed reply.
        ApiHandler handler = (ApiHandler) this.target;
        ArrayList list = new ArrayList();
        try {
            list.add(0, handler.handle());
        } catch (Throwable th) {
            list = new ArrayList(3);
            // An ApiError supplies its own code, message and details. Any other throwable is
            // encoded as its toString, its simple class name, and a cause-plus-stack-trace string.
            // For example, an IllegalStateException("boom") with no cause gives
            // ["java.lang.IllegalStateException: boom", "IllegalStateException", "Cause: null,
            // Stacktrace: ..."].
            if (th instanceof ApiError) {
                ApiError error = (ApiError) th;
                list.add(error.code);
                list.add(error.getMessage());
                list.add(error.details);
            } else {
                list.add(th.toString());
                list.add(th.getClass().getSimpleName());
                list.add("Cause: " + th.getCause() + ", Stacktrace: " + Log.getStackTraceString(th));
            }
        }
        reply.success(list);
    }

    @Override
    public final void onKeyEventReply(Object obj) {
        // Here target is another VpnMethodHandler whose own target is the KeyEventResponseHandler,
        // so the handled flag is passed two levels down.
        VpnMethodHandler vpnMethodHandler = (VpnMethodHandler) this.target;
        // Defaults to not handled. A null reply, or a JSON object whose "handled" boolean cannot
        // be read, still reaches onHandled with false.
        boolean z = false;
        if (obj != null) {
            try {
                z = ((JSONObject) obj).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventResponseHandler) vpnMethodHandler.target).onHandled(z);
    }

    @Override
    public final void b(Object obj) {
        switch (this.type) {
            case 4:
                CredentialProviderPlayServicesImpl.$r8$lambda$wNyRQU4FRR3qZkFIXqBcIQRWXcc((CredentialCallback) this.target, obj);
                break;
            case 5:
                CredentialProviderPlayServicesImpl.$r8$lambda$wBiSTxUbOhG0ep8ucfM6ivfiSz8((CredentialCallbackAdapter) this.target, obj);
                break;
            case 6:
                ((SuccessListener) this.target).invoke(obj);
                break;
            case 7:
                ((SuccessListener) this.target).invoke(obj);
                break;
            case 10:
                ((ResultHandler) this.target).invoke(obj);
                break;
            case 11:
                ((ResultHandler) this.target).invoke(obj);
                break;
            case 12:
                ((ValueConsumer) this.target).invoke(obj);
                break;
            case 13:
                ((ValueConsumer) this.target).invoke(obj);
                break;
            default:
                ((ResultCallback) this.target).invoke(obj);
                break;
        }
    }

    @Override
    public final void onResult(Object obj) {
        ((BooleanCallback) this.target).onValue(((Integer) obj).intValue() == 2);
    }

    @Override
    public final void onMethodCall(MethodCall call, Result result) {
        boolean booleanValue;
        MainActivity mainActivity = (MainActivity) this.target;
        String method = call.method;
        if (method != null) {
            switch (method.hashCode()) {
                case -1754133833:
                    if (method.equals("isPlayStoreInstalled")) {
                        try {
                            // Only whether the lookup succeeds matters and its return value is
                            // ignored. Any exception, not just NameNotFoundException, is reported
                            // as false rather than as an error.
                            if (Build.VERSION.SDK_INT >= 33) {
                                Api33Compat.getPlayStoreInfo(mainActivity.getPackageManager(), Api33Compat.packageInfoFlags());
                            } else {
                                mainActivity.getPackageManager().getPackageInfo("com.android.vending", 0);
                            }
                            result.success(Boolean.TRUE);
                            return;
                        } catch (PackageManager.NameNotFoundException e) {
                            result.success(Boolean.FALSE);
                            return;
                        } catch (Exception e) {
                            result.success(Boolean.FALSE);
                            return;
                        }
                    }
                    break;
                case -1585098269:
                    if (method.equals("getInstalledLabels")) {
                        // A missing packages argument is treated as an empty list, which gives an
                        // empty map.
                        List list = call.argument("packages");
                        if (list == null) {
                            list = CollectionsKt.emptyList();
                        }
                        PackageManager packageManager = mainActivity.getPackageManager();
                        // LinkedHashMap keeps the reply in the order the packages were requested;
                        // a duplicate name just overwrites its own entry.
                        Map linkedHashMap = new LinkedHashMap();
                        for (String packageName : (List<String>) list) {
                            try {
                                ApplicationInfo applicationInfo = Build.VERSION.SDK_INT >= 33 ? packageManager.getApplicationInfo(packageName, Api33Compat.applicationInfoFlags()) : packageManager.getApplicationInfo(packageName, 0);
                                linkedHashMap.put(packageName, packageManager.getApplicationLabel(applicationInfo).toString());
                            } catch (PackageManager.NameNotFoundException e) {
                                // Packages that are not installed are left out.
                            } catch (Throwable th) {
                                // Other lookup failures are logged and skipped, so one bad entry
                                // does not fail the whole reply.
                                Log.w("MainActivity", "Label lookup failed for " + packageName + ": " + th.getMessage());
                            }
                        }
                        result.success(linkedHashMap);
                        return;
                    }
                    break;
                case -1493642342:
                    if (method.equals("launchPlayStore")) {
                        try {
                            Intent launchIntent = mainActivity.getPackageManager().getLaunchIntentForPackage("com.android.vending");
                            // getLaunchIntentForPackage returns null when the package is absent or
                            // has no launcher activity, which is reported as NOT_INSTALLED instead
                            // of attempting a launch.
                            if (launchIntent != null) {
                                launchIntent.addFlags(268435456);
                                mainActivity.startActivity(launchIntent);
                                result.success(Boolean.TRUE);
                                return;
                            } else {
                                result.error("NOT_INSTALLED", "Google Play Store is not installed", null);
                                return;
                            }
                        } catch (Exception e) {
                            result.error("LAUNCH_ERROR", e.getMessage(), null);
                            return;
                        }
                    }
                    break;
                case -1228479753:
                    if (method.equals("getPendingAction")) {
                        // Read-and-clear: the pending action is delivered once, and a second call
                        // returns null unless the field is set again.
                        String pendingAction = mainActivity.pendingAction;
                        mainActivity.pendingAction = null;
                        result.success(pendingAction);
                        return;
                    }
                    break;
                case -1108459513:
                    if (method.equals("setAutoPilot")) {
                        // Accepts either a bare Boolean or a map with an "enabled" key. Any other
                        // argument, or a missing key, means false.
                        Object arguments = call.arguments;
                        Boolean bool = arguments instanceof Boolean ? (Boolean) arguments : null;
                        boolean enabled;
                        if (bool != null) {
                            enabled = bool.booleanValue();
                        } else {
                            Boolean enabledArgument = arguments instanceof Map ? call.argument("enabled") : null;
                            enabled = enabledArgument != null ? enabledArgument.booleanValue() : false;
                        }
                        AutoVpnManager autoVpnManager = AutoVpnManager.INSTANCE;
                        Context applicationContext = mainActivity.getApplicationContext();
                        // Falls back to the activity's application context if the nested
                        // getApplicationContext returns null.
                        Context appContext = applicationContext.getApplicationContext();
                        if (appContext == null) {
                            appContext = applicationContext;
                        }
                        // The flag is stored in vpn_prefs before the manager is switched over;
                        // apply() saves it asynchronously.
                        appContext.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE).edit().putBoolean("is_autopilot_enabled", enabled).apply();
                        Log.i("AutoVpnManager", "setAutoPilotEnabled: " + enabled);
                        // Enabling clears manual disconnect, registers both callbacks and forces
                        // an evaluation. Disabling sets manual disconnect, clears
                        // evaluationPending, drops the pending-intent callback and cancels any
                        // running evaluation job.
                        if (enabled) {
                            autoVpnManager.setManualDisconnect(appContext, false);
                            autoVpnManager.registerNetworkCallback(appContext);
                            autoVpnManager.registerPendingIntentCallback(appContext);
                            autoVpnManager.evaluate(appContext, true);
                        } else {
                            autoVpnManager.setManualDisconnect(appContext, true);
                            AutoVpnManager.evaluationPending = false;
                            autoVpnManager.unregisterPendingIntentCallback(appContext);
                            // The network callback is kept while a VPN is still active, so it is
                            // unregistered only when BackendFactory reports none.
                            if (!BackendFactory.isVpnActive(appContext)) {
                                autoVpnManager.unregisterNetworkCallback(appContext);
                            }
                            // evaluationJob is read and cancelled under AutoVpnManager.lock, so
                            // other code holding the same lock cannot replace it between the null
                            // check and cancel.
                            synchronized (AutoVpnManager.lock) {
                                Job job = AutoVpnManager.evaluationJob;
                                if (job != null) {
                                    job.cancel(null);
                                }
                            }
                        }
                        TileServiceCompanion companion = IntrepidTileService.companion;
                        android.support.v4.media.session.b_2.O(appContext);
                        result.success(Boolean.TRUE);
                        return;
                    }
                    break;
                case -1015244412:
                    if (method.equals("setManualDisconnect")) {
                        // Takes the same argument forms as setAutoPilot but uses the key "manual"
                        // and defaults to true, so a call without a usable value marks the
                        // disconnect as manual.
                        Object arguments = call.arguments;
                        Boolean bool2 = arguments instanceof Boolean ? (Boolean) arguments : null;
                        boolean manual;
                        if (bool2 != null) {
                            manual = bool2.booleanValue();
                        } else {
                            Boolean manualArgument = arguments instanceof Map ? call.argument("manual") : null;
                            manual = manualArgument != null ? manualArgument.booleanValue() : true;
                        }
                        AutoVpnManager autoVpnManager2 = AutoVpnManager.INSTANCE;
                        Context applicationContext2 = mainActivity.getApplicationContext();
                        autoVpnManager2.setManualDisconnect(applicationContext2, manual);
                        result.success(Boolean.TRUE);
                        return;
                    }
                    break;
                case -101690232:
                    if (method.equals("shouldAutoConnect")) {
                        Context applicationContext3 = mainActivity.getApplicationContext();
                        result.success(AutoVpnManager.hasActiveNonVpnNetwork(applicationContext3, null));
                        return;
                    }
                    break;
                case 46739653:
                    if (method.equals("isHomeNetwork")) {
                        Context applicationContext4 = mainActivity.getApplicationContext();
                        result.success(AutoVpnManager.isOnHomeWifi(applicationContext4));
                        return;
                    }
                    break;
                case 183450576:
                    if (method.equals("setInternalRestart")) {
                        Object arguments = call.arguments;
                        Boolean bool3 = arguments instanceof Boolean ? (Boolean) arguments : null;
                        boolean restarting;
                        if (bool3 != null) {
                            restarting = bool3.booleanValue();
                        } else {
                            Boolean restartingArgument = arguments instanceof Map ? call.argument("restarting") : null;
                            restarting = restartingArgument != null ? restartingArgument.booleanValue() : false;
                        }
                        // Only the static internalRestart flag changes here; nothing is started or
                        // stopped by this call.
                        AutoVpnManager.internalRestart = restarting;
                        result.success(Boolean.TRUE);
                        return;
                    }
                    break;
                case 353475194:
                    if (method.equals("requestIgnoreBatteryOptimizations")) {
                        Object systemService = mainActivity.getSystemService("power");
                        PowerManager powerManager = systemService instanceof PowerManager ? (PowerManager) systemService : null;
                        // With no PowerManager, or with the app already exempt, no screen is
                        // opened and the reply is still true.
                        if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(mainActivity.getPackageName())) {
                            try {
                                // The per-app exemption dialog is tried first. If starting it
                                // throws, the general battery-optimization settings screen is
                                // opened instead, and only a failure of that second intent gives
                                // BATTERY_ERROR.
                                Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                                intent.setData(Uri.parse("package:" + mainActivity.getPackageName()));
                                mainActivity.startActivity(intent);
                                result.success(Boolean.TRUE);
                                return;
                            } catch (Exception e) {
                                try {
                                    mainActivity.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                                    result.success(Boolean.TRUE);
                                    return;
                                } catch (Exception fallbackError) {
                                    result.error("BATTERY_ERROR", fallbackError.getMessage(), null);
                                    return;
                                }
                            }
                        }
                        result.success(Boolean.TRUE);
                        return;
                    }
                    break;
                case 843587052:
                    if (method.equals("evaluateAutoVpn")) {
                        AutoVpnManager autoVpnManager6 = AutoVpnManager.INSTANCE;
                        Context applicationContext5 = mainActivity.getApplicationContext();
                        autoVpnManager6.evaluate(applicationContext5, true);
                        result.success(Boolean.TRUE);
                        return;
                    }
                    break;
                case 900412033:
                    if (method.equals("installApk")) {
                        // filePath is checked before any URI is built: a missing argument gives
                        // INVALID_ARGS and a path with no file gives FILE_NOT_FOUND, so
                        // FileProvider only receives existing files.
                        String filePath = call.argument("filePath");
                        if (filePath == null) {
                            result.error("INVALID_ARGS", "filePath is required", null);
                            return;
                        }
                        File file = new File(filePath);
                        if (!file.exists()) {
                            result.error("FILE_NOT_FOUND", "APK file does not exist at ".concat(filePath), null);
                            return;
                        }
                        try {
                            // The authority is the package name plus ".fileProvider". It must
                            // match a FileProvider declared for this app, or getUriForFile throws
                            // and the call ends with INSTALL_FAILED.
                            Uri apkUri = FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".fileProvider", file);
                            Intent intent2 = new Intent("android.intent.action.VIEW");
                            intent2.setDataAndType(apkUri, "application/vnd.android.package-archive");
                            intent2.addFlags(268435456);
                            intent2.addFlags(1);
                            mainActivity.startActivity(intent2);
                            result.success(Boolean.TRUE);
                            return;
                        } catch (Exception e) {
                            result.error("INSTALL_FAILED", e.getMessage(), null);
                            return;
                        }
                    }
                    break;
                case 928296766:
                    if (method.equals("setUpdateAvailable")) {
                        // latestBuild is read as a Number, so Integer and Long values both work,
                        // though intValue() truncates a Long outside int range. A missing build
                        // becomes 0 and a missing version becomes an empty string.
                        Number latestBuildNumber = call.argument("latestBuild");
                        int latestBuild = latestBuildNumber != null ? latestBuildNumber.intValue() : 0;
                        String latestVersion = call.argument("latestVersion");
                        String versionValue = latestVersion == null ? "" : latestVersion;
                        String serverUrl = call.argument("serverUrl");
                        String trimmedUrl = serverUrl != null ? StringsKt.trim(serverUrl).toString() : null;
                        SharedPreferences.Editor editor = mainActivity.getApplicationContext().getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE).edit().putInt("update_available_build", latestBuild).putString("update_available_version", versionValue);
                        // The URL is stored only when it is non-empty after trimming. For example,
                        // "  " trims to "" and is skipped, which leaves any earlier server_url in
                        // place.
                        if (trimmedUrl != null && trimmedUrl.length() != 0) {
                            editor.putString("server_url", trimmedUrl);
                        }
                        editor.apply();
                        result.success(Boolean.TRUE);
                        return;
                    }
                    break;
                case 1051878911:
                    if (method.equals("canRequestPackageInstalls")) {
                        // Below API 26 there is no per-app install permission to check or open, so
                        // both install-permission methods reply true there.
                        if (Build.VERSION.SDK_INT >= 26) {
                            result.success(Boolean.valueOf(mainActivity.getPackageManager().canRequestPackageInstalls()));
                            return;
                        } else {
                            result.success(Boolean.TRUE);
                            return;
                        }
                    }
                    break;
                case 1637515155:
                    if (method.equals("getAutoPilot")) {
                        Context applicationContext6 = mainActivity.getApplicationContext();
                        result.success(AutoVpnManager.isAutopilotEnabled(applicationContext6));
                        return;
                    }
                    break;
                case 1872933388:
                    if (method.equals("openPlayStoreAppInfo")) {
                        try {
                            Intent intent3 = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                            intent3.setData(Uri.parse("package:com.android.vending"));
                            intent3.addFlags(268435456);
                            mainActivity.startActivity(intent3);
                            result.success(Boolean.TRUE);
                            return;
                        } catch (Exception e) {
                            result.error("PLAY_STORE_ERROR", e.getMessage(), null);
                            return;
                        }
                    }
                    break;
                case 1873259420:
                    if (method.equals("isRunningTunnelStale")) {
                        String config = call.argument("config");
                        // A null or empty config is answered false at once, without starting a
                        // thread.
                        if (config == null || config.length() == 0) {
                            result.success(Boolean.FALSE);
                            return;
                        } else {
                            // The check runs on a new thread, so result is answered from
                            // StaleTunnelCheck rather than from this method.
                            new Thread(new StaleTunnelCheck(mainActivity, config, result)).start();
                            return;
                        }
                    }
                    break;
                case 1927968995:
                    if (method.equals("openInstallPermissionSettings")) {
                        if (Build.VERSION.SDK_INT >= 26) {
                            try {
                                Intent intent4 = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES");
                                intent4.setData(Uri.parse("package:" + mainActivity.getPackageName()));
                                mainActivity.startActivity(intent4);
                                result.success(Boolean.TRUE);
                                return;
                            } catch (Exception e) {
                                result.error("SETTINGS_ERROR", e.getMessage(), null);
                                return;
                            }
                        } else {
                            result.success(Boolean.TRUE);
                            return;
                        }
                    }
                    break;
                case 2079768210:
                    if (method.equals("isIgnoringBatteryOptimizations")) {
                        Object systemService2 = mainActivity.getSystemService("power");
                        PowerManager powerManager2 = systemService2 instanceof PowerManager ? (PowerManager) systemService2 : null;
                        // Without a PowerManager the app is reported as already ignoring
                        // optimizations, which matches the request branch, where that case also
                        // replies true.
                        if (powerManager2 != null) {
                            booleanValue = powerManager2.isIgnoringBatteryOptimizations(mainActivity.getPackageName());
                        } else {
                            booleanValue = true;
                        }
                        result.success(Boolean.valueOf(booleanValue));
                        return;
                    }
                    break;
            }
        }
        // Reached for a null method name, for any name not matched above, and for a hash match
        // whose equals check fails.
        result.notImplemented();
    }
}
