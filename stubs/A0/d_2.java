// Stand-in for a class R8 merged under the name A0.d_2. Two roles: Play services' listener that drops a completed
// task's source from its tracker (the (tracker, source) constructor), and the AmneziaWG config library's KeyPair
// (the (private key) constructor, which derives the X25519 public key).
package A0;

import app.api.task.WgTunnel;

public final class d_2 implements H1.c_2 {
    public final WgTunnel tracker;
    public final H1.e_2 source;
    private final P4.b_2 privateKey;
    private final P4.b_2 publicKey;

    public d_2(WgTunnel tracker, H1.e_2 source) {
        this.tracker = tracker;
        this.source = source;
        this.privateKey = null;
        this.publicKey = null;
    }

    public d_2(P4.b_2 privateKey) {
        this.tracker = null;
        this.source = null;
        this.privateKey = privateKey;
        this.publicKey = x25519Public(privateKey);
    }

    public P4.b_2 getPrivateKey() {
        return privateKey;
    }

    public P4.b_2 getPublicKey() {
        return publicKey;
    }

    // X25519 of the private key and the base point u = 9 is the public key (RFC 7748).
    private static P4.b_2 x25519Public(P4.b_2 key) {
        try {
            java.security.spec.NamedParameterSpec curve = java.security.spec.NamedParameterSpec.X25519;
            java.security.KeyFactory factory = java.security.KeyFactory.getInstance("X25519");
            javax.crypto.KeyAgreement agreement = javax.crypto.KeyAgreement.getInstance("X25519");
            agreement.init(factory.generatePrivate(new java.security.spec.XECPrivateKeySpec(curve, key.getBytes())));
            agreement.doPhase(factory.generatePublic(
                    new java.security.spec.XECPublicKeySpec(curve, java.math.BigInteger.valueOf(9))), true);
            return new P4.b_2(agreement.generateSecret());
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void a(H1.h task) {
        tracker.taskSources.remove(source);
    }
}
