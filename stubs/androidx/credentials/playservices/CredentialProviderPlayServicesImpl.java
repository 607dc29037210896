// Stand-in for androidx.credentials' Play services provider: its two R8 lambdas hand a Play services result on.
package androidx.credentials.playservices;

import credentials.CredentialCallback;
import credentials.CredentialCallbackAdapter;

public final class CredentialProviderPlayServicesImpl {
    public static void $r8$lambda$wNyRQU4FRR3qZkFIXqBcIQRWXcc(CredentialCallback callback, Object result) {
        callback.onResult(result);
    }

    public static void $r8$lambda$wBiSTxUbOhG0ep8ucfM6ivfiSz8(CredentialCallbackAdapter adapter, Object result) {
        adapter.invoke(result);
    }
}
