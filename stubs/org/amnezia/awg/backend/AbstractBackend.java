// Stand-in for the AmneziaWG library's backend base class and its VpnService. The service completes the
// backend's static future N4.c_2.h when it is created, runs the always-on callback N4.c_2.i when the system
// starts it without the app, and takes the running tunnel down when it is destroyed.
package org.amnezia.awg.backend;

import android.content.Intent;
import android.util.Log;
import app.backend.TunnelState;
import java.util.concurrent.CompletableFuture;

public abstract class AbstractBackend implements N4.e_2 {
    public static class VpnService extends android.net.VpnService {
        private volatile N4.c_2 owner;

        public void setOwner(N4.c_2 backend) {
            owner = backend;
        }

        @Override
        public void onCreate() {
            super.onCreate();
            N4.c_2.h.complete(this);
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            if (intent == null || intent.getComponent() == null
                    || !getPackageName().equals(intent.getComponent().getPackageName())) {
                Log.d("AmneziaWG/Backend", "Service started by Always-on VPN feature");
                Runnable callback = N4.c_2.i;
                if (callback != null) callback.run();
            }
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public void onDestroy() {
            N4.c_2 backend = owner;
            if (backend != null && backend.d != null) {
                try {
                    backend.setState(backend.d, TunnelState.DOWN, null);
                } catch (Exception e) {
                    Log.e("AmneziaWG/Backend", "Tunnel down on service destroy failed", e);
                }
            }
            N4.c_2.h = new CompletableFuture<>();
            super.onDestroy();
        }
    }
}
