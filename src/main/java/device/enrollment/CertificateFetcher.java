/*
 * Downloads the server's certificate from the PKI endpoint and accepts it only if it validates
 * against the root bundled with the app. fetchCertificate sends a format-1 request, passes the
 * returned bytes to buildChain, and wraps the resulting leaf in a CertificateHolder, returning
 * null on any failure. buildChain parses the bytes, orders them leaf first and root last using two
 * comparators fed to Collections.min, swaps in the bundled root and intermediate, and runs PKIX
 * validation with revocation checks off.
 */
package device.enrollment;

import android.content.Context;

import com.att.rs.R;

import com.google.gson.annotations.SerializedName;

import app.net.Request;
import app.net.Response;

import logging.Logger;

import app.security.CertificateHolder;

import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CertificateFetcher {

    /**
     * Request body posted to /pki/GetCert; format is set only through the private constructor, to
     * 1 by fetchCertificate.
     */
    public static class CertificateRequest implements Request {

        @SerializedName("Format")
        public int format;

        private CertificateRequest(int format) {
            this.format = format;
        }

        @Override
        public String getUrl() {
            return "/pki/GetCert";
        }

        @Override
        public Type getResponseType() {
            return new TypeToken<Response<CertificateRequest>>() {
            }.getType();
        }
    }

    /**
     * Holds the reply; certificate carries the raw bytes that buildChain parses.
     */
    public static class CertificateResponse implements Request {

        @SerializedName("Certificate")
        public byte[] certificate = null;

        @Override
        public String getUrl() {
            return "/pki/GetCert";
        }

        @Override
        public Type getResponseType() {
            return new TypeToken<Response<CertificateResponse>>() {
            }.getType();
        }
    }

    /**
     * Returns null when the reply or its message is missing, when parsing or path validation
     * throws, or when buildChain yields no certificate; exceptions are logged, not thrown.
     */
    public static CertificateHolder fetchCertificate(final Context context, final String anchorUrl) {

        Response<CertificateRequest> response = new Response<>();
        response.message = new CertificateRequest(1);

        Response<CertificateResponse> responseRequest = new Response<>();
        responseRequest.message = new CertificateResponse();
        try {

            // Timeout is 2 * 60 * 1000 = 120000 ms, two minutes.
            Response<CertificateResponse> r = response.send(context, anchorUrl, responseRequest, 2 * 60 * 1000);

            if (r == null || r.message == null)
                return null;
            InputStream fis = new ByteArrayInputStream(r.message.certificate);
            X509Certificate cert = buildChain(context, fis);
            if (cert != null) {
                CertificateHolder ch = new CertificateHolder();
                ch.setCertificate(cert);
                return ch;
            } else
                Logger.log("Certificate verification failed");

        } catch (Exception e) {
            Logger.logException(e);
            Logger.logError(e.getMessage());
            return null;
        }

        return null;
    }

    // Orders self-signed certificates first
    private static int compareSelfSigned(X509Certificate cert1, X509Certificate cert2) {
        // Returns -1 when cert1 is self-signed (subject equals issuer, compared as encoded bytes),
        // else 0 when cert2 is, else 1. Collections.min keeps a new element only when it compares
        // below the current minimum, so over [leaf, root, intermediate] it picks root: root
        // against leaf gives -1, intermediate against root gives 0. With several self-signed
        // entries the last one wins; with none the first element comes back.
        if (Arrays.equals(cert1.getSubjectX500Principal().getEncoded(), cert1.getIssuerX500Principal().getEncoded()))
            return -1;
        if (Arrays.equals(cert2.getSubjectX500Principal().getEncoded(), cert2.getIssuerX500Principal().getEncoded()))
            return 0;
        return 1;
    }

    // Orders first the non-self-signed certificate issued by current
    private static int compareIntermediate(X509Certificate current, X509Certificate cert1, X509Certificate cert2) {
        // Gives -1 only when cert1's issuer is current's subject and cert1 is not self-signed; as
        // with compareSelfSigned, min then returns the last such certificate in the list, or the
        // first element if none qualifies.
        if (Arrays.equals(current.getSubjectX500Principal().getEncoded(), cert1.getIssuerX500Principal().getEncoded()) && !Arrays.equals(cert1.getSubjectX500Principal().getEncoded(), cert1.getIssuerX500Principal().getEncoded()))
            return -1;
        if (Arrays.equals(cert2.getSubjectX500Principal().getEncoded(), cert2.getIssuerX500Principal().getEncoded()))
            return 0;
        return 1;
    }

    private static X509Certificate buildChain(final Context context, final InputStream chain) throws Exception {

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // generateCertificates reads every certificate in the stream in stream order; an empty
        // result is rejected just below.
        List<X509Certificate> chainArrayList = (List<X509Certificate>) cf.generateCertificates(chain);
        if (chainArrayList == null || chainArrayList.size() <= 0)
            throw new Exception("Chain is invalid");

        // Sort the chain from leaf (index 0) to root (last index)
        X509Certificate cert = Collections.min(chainArrayList, (cert1, cert2) -> compareSelfSigned(cert1, cert2));
        // Moves the chosen self-signed certificate to the last index.
        Collections.swap(chainArrayList, chainArrayList.size() - 1, chainArrayList.indexOf(cert));

        // Walks from the root downward, pulling into slot i - 1 the certificate issued by the one
        // in slot i. Example: [B, A, C] with B the root, C issued by B and A by C; the root swap
        // gives [C, A, B], i = 2 moves C into slot 1 giving [A, C, B], and i = 1 finds A already
        // in slot 0.
        for (int i = chainArrayList.size() - 1; i > 0; i--) {
            X509Certificate prev = chainArrayList.get(i);
            Collections.swap(chainArrayList, i - 1, chainArrayList.indexOf(Collections.min(chainArrayList, (cert1, cert2) -> compareIntermediate(prev, cert1, cert2))));
        }

        InputStream intermediateInputStream = context.getResources().openRawResource(R.raw.root);
        X509Certificate ca = (X509Certificate) cf.generateCertificate(intermediateInputStream);

        InputStream intermediateInputStream1 = context.getResources().openRawResource(R.raw.intermediate);
        X509Certificate ia = (X509Certificate) cf.generateCertificate(intermediateInputStream1);

        // Replace the upper chain with the bundled root and intermediate, whatever its length; the
        // leaf at index 0 stays.
        chainArrayList.set(chainArrayList.size() - 1, ca);
        // For a three-certificate chain, index 2 becomes the bundled root and index 1 the bundled
        // intermediate, leaving only the server's leaf at index 0.
        chainArrayList.set(Math.max(chainArrayList.size() - 2, 1), ia);

        CertPath cp = cf.generateCertPath(chainArrayList);

        CertPathValidator cpv = CertPathValidator.getInstance("PKIX");
        // The bundled root is the only trust anchor; validate throws if the path does not chain to
        // it, and that exception reaches fetchCertificate's catch.
        PKIXParameters param = new PKIXParameters(Collections.singleton(new TrustAnchor(ca, null)));
        param.setRevocationEnabled(false);
        cpv.validate(cp, param);

        // Index 0 holds the leaf under the ordering built above.
        return chainArrayList.get(0);
    }
}
