package com.intrepid.vpn;

import android.content.Intent;
import android.os.Bundle;
import app.vpn.TunnelService;
import app.vpn.VpnMethodHandler;
import app.vpn3.AutoVpnManager;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * The app's start. It hosts the Flutter UI with the VPN plug-in attached, answers the app's own
 * channel with VpnMethodHandler and starts Auto-Pilot.
 */
public class MainActivity extends FlutterActivity {
    /** The request code of the last activity result, which goes on to the plug-ins. */
    public static int requestCode;
    /** The action the opening intent asks the UI to run; getPendingAction reads and clears it. */
    public String pendingAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        pendingAction = getIntent().getStringExtra("pendingAction");
        super.onCreate(savedInstanceState);
        AutoVpnManager.INSTANCE.initialize(getApplicationContext());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        pendingAction = intent.getStringExtra("pendingAction");
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new TunnelService());
        // onMethodCall reads no type; the handler's target is this activity.
        new MethodChannel(flutterEngine.getDartExecutor(), "com.intrepid.vpn/app").setMethodCallHandler(new VpnMethodHandler(3, this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MainActivity.requestCode = requestCode;
        super.onActivityResult(requestCode, resultCode, data);
    }
}
