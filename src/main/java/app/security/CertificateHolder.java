package app.security;

import android.content.Context;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/** The enrollment server's certificate, once its chain has been checked against the bundled CA. */
public class CertificateHolder {

    private X509Certificate certificate;

    public X509Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    /** Refuses a missing certificate or one outside its validity dates. */
    public void validate(Context context) throws CertificateException {
        if (certificate == null) {
            throw new CertificateException("No certificate");
        }
        certificate.checkValidity();
    }
}
