package app.support;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

/** The digest of a certificate's public key, as pinned public keys are written. */
public final class CertificateDigest {

    private CertificateDigest() {
    }

    /** Base64 (no wrap) of the algorithm's digest over the encoded public key. */
    public static String compute(X509Certificate certificate, String algorithm) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(certificate.getPublicKey().getEncoded());
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
