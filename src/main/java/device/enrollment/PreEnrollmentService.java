/*
 * Runs the pre-enrollment handshake that turns an enrollment id and PIN into a verified anchor
 * URL, enrollment id and PIN for the later enrollment. preEnroll gathers device identifiers,
 * country and MDN into an Enrollment and loads the bundled certificates; preEnrollRandom draws a
 * 32-byte seed and preEnrollWithSeed sends it with the device data. A reply is trusted only after
 * the server certificate from CertificateFetcher validates, optionally matches a SHA-256
 * public-key pin, and verifies a signature over the seed and returned URL. Status 200 yields the
 * final Enrollment; a redirect status repeats the exchange against the returned URL with a fresh
 * seed.
 */
package device.enrollment;

import android.content.Context;
import android.util.Base64;

import com.att.rs.R;

import app.enrollment.Enrollment;
import app.exception.CryptoException;
import app.exception.NetworkException;
import app.identity.DeviceIdentifier;
import app.net.Request;
import app.net.Response;
import app.support.CertificateDigest;
import app.support.CryptoUtils;
import app.support.DeviceInfo;
import app.support.StringUtils;
import app.util.bits.ShortBits;

import logging.Logger;

import com.google.gson.annotations.SerializedName;

import app.security.CertificateHolder;

import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

public class PreEnrollmentService {

    /**
     * Carries the raw status code of a failed pre-enrollment as its reason, also placed in the
     * message after "Reason:".
     */
    public static class PreEnrollException extends Exception {
        public final int reason;

        PreEnrollException(int reason) {
            super("Reason:" + reason);
            this.reason = reason;
        }

        public int getReason() {
            return reason;
        }
    }

    /**
     * cryptoSuite is fixed to 2 by the constructor; the other fields are copied from
     * preEnrollWithSeed's arguments.
     */
    static class PreEnrollRequest implements Request {

        @SerializedName("Country")
        public String country = "";

        @SerializedName("DeviceIdentifier")
        public String deviceIdentifier = "";

        @SerializedName("CryptoSuite")
        public Integer cryptoSuite;

        @SerializedName("Random")
        public byte[] random = null;

        @SerializedName("AlternativeIdentifiers")
        public String alternativeIdentifiers = "";

        @SerializedName("MDN")
        public String mdn = "";


        public PreEnrollRequest() {
            cryptoSuite = 2;
        }

        @Override
        public String getUrl() {
            return "/preenrollment/PreEnroll";
        }

        @Override
        public Type getResponseType() {
            return new TypeToken<Response<PreEnrollRequest>>() {
            }.getType();
        }
    }

    /**
     * urlSignature signs anchorUrl together with the request seed; verifySignature rebuilds the
     * signed bytes.
     */
    public static class PreEnrollResponse implements Request {

        @SerializedName("UrlSignature")
        public byte[] urlSignature = null;

        @SerializedName("AnchorUrl")
        public String anchorUrl = "";

        @Override
        public String getUrl() {
            return "/preenrollment/PreEnroll";
        }

        @Override
        public Type getResponseType() {
            return new TypeToken<Response<PreEnrollResponse>>() {
            }.getType();
        }

        /**
         * Returns false rather than throwing when verification fails or raises any error.
         */
        public boolean verifySignature(final X509Certificate cert, final byte[] seed) {

            try {

                byte[] bytes = anchorUrl.getBytes(StandardCharsets.UTF_8);
                Logger.log("Check log");
                // Signed data is seed + anchor URL + seed
                byte[] dataToSign = new byte[seed.length + bytes.length + seed.length];
                // With a 32-byte seed and a 20-byte URL, dataToSign is 84 bytes: seed at 0 to 31,
                // URL at 32 to 51, seed again at 52 to 83.
                System.arraycopy(seed, 0, dataToSign, 0, seed.length);
                System.arraycopy(bytes, 0, dataToSign, seed.length, bytes.length);
                System.arraycopy(seed, 0, dataToSign, seed.length + bytes.length, seed.length);
                return CryptoUtils.verifyCertificateSignature(cert, dataToSign, urlSignature);
            } catch (CryptoException ce) {
                Logger.logError(ce.getMessage());
                return false;
            } catch (Exception e) {
                Logger.logError(e.getMessage());
                return false;
            }

        }
    }


    /**
     * Returns null when a bundled certificate cannot be parsed, or when a CertificateException
     * comes up from preEnrollRandom; PreEnrollException and NetworkException reach the caller.
     */
    public static Enrollment preEnroll(final Context context,
                                       final String enrollId, final String pin,
                                       final String certificateSha256PublicKey,
                                       final String alternateIdentifier,
                                       final boolean production) throws PreEnrollException, NetworkException {

        Enrollment enrollment = new Enrollment(enrollId, pin, enrollId);

        Map<String, String> identifierMap = DeviceIdentifier.collectIdentifiers(context);
        for (Map.Entry<String, String> identifierEntry : identifierMap.entrySet())
            enrollment.addIdentifier(identifierEntry.getKey() + ":" + identifierEntry.getValue());
        if (StringUtils.isNotEmpty(alternateIdentifier))
            enrollment.addIdentifier(alternateIdentifier);
        final String country = DeviceInfo.getCountry(context);
        final String mdn = DeviceInfo.getMdn(context);
        final String deviceIdentifier = DeviceIdentifier.describe(context);

        // A parse failure in any bundled certificate is caught below and returns null before any
        // request is sent.
        LinkedList<X509Certificate> chain = new LinkedList<>();
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream intermediateInputStream = context.getResources().openRawResource(R.raw.root);
            X509Certificate ca = (X509Certificate) cf.generateCertificate(intermediateInputStream);
            chain.addFirst(ca);
            InputStream intermediateInputStream1 = context.getResources().openRawResource(R.raw.intermediate);
            X509Certificate ia = (X509Certificate) cf.generateCertificate(intermediateInputStream1);
            chain.addFirst(ia);
            if (!production) {
                InputStream intermediateInputStream2 = context.getResources().openRawResource(R.raw.deployment);
                X509Certificate deploymentCert = (X509Certificate) cf.generateCertificate(intermediateInputStream2);
                // need to keep this as leaf always index 0 element in the chain.
                chain.addFirst(deploymentCert);
            }
            // certificateSha256PublicKey applies only to this first exchange; redirect hops pass
            // null.
            return preEnrollRandom(context, enrollment, country, deviceIdentifier, mdn, certificateSha256PublicKey);
        } catch (CertificateException ce) {
            Logger.logException(ce);
            Logger.logError(ce.getMessage());
            return null;
        }
    }

    public static Enrollment preEnrollRandom(final Context context,
                                             Enrollment enrollment,
                                             final String country,
                                             final String deviceIdentifier,
                                             final String mdn,
                                             final String certificateSha256PublicKey)
            throws PreEnrollException, CertificateException, NetworkException {
        // Each call, including each redirect hop, uses a fresh 32-byte seed.
        final int RANDOM_LENGTH = 32;
        SecureRandom random = new SecureRandom();
        byte[] bytes = random.generateSeed(RANDOM_LENGTH);

        return preEnrollWithSeed(context, enrollment, country, deviceIdentifier,
                mdn, certificateSha256PublicKey, bytes);


    }

    /**
     * seed goes out as Random and is the value the reply signature must cover. Any exception is
     * logged and rethrown to the caller.
     */
    public static Enrollment preEnrollWithSeed(final Context context,
                                               Enrollment enrollment,
                                               final String country,
                                               final String deviceIdentifier,
                                               final String mdn,
                                               final String certificateSha256PublicKey,
                                               byte[] seed)
            throws PreEnrollException, CertificateException, NetworkException {

        Response<PreEnrollRequest> ar = new Response<>();
        ar.message = new PreEnrollRequest();
        ar.message.random = seed;
        ar.message.country = country;
        ar.message.deviceIdentifier = deviceIdentifier;
        ar.message.alternativeIdentifiers = enrollment.getIdentifiers();
        ar.message.mdn = mdn;


        Response<PreEnrollResponse> responseRequest = new Response<>();
        responseRequest.message = new PreEnrollResponse();
        try {
            // Fixed two-minute timeout, 120000 ms, independent of any caller setting.
            responseRequest = ar.send(context, enrollment.getAnchorUrl(), responseRequest, 2 * 60 * 1000);
            if (responseRequest == null || responseRequest.message == null) {
                // With no usable message, status -1 becomes a PreEnrollException carrying
                // statusCode; any other status only logs and returns null.
                if (responseRequest != null && responseRequest.status == -1) {
                    throw new PreEnrollException(responseRequest.statusCode);
                } else {
                    Logger.logError("PreEnroll failed");
                    return null;
                }

            }
            // Only the value from ShortBits.toLowFifteenBits is matched: 200 and the redirect
            // codes 301, 302, 307 and 308 take the verification path, anything else returns null.
            short sStatus = ShortBits.toLowFifteenBits(responseRequest.statusCode);


            switch (sStatus) {
                case 200:
                case 302:
                case 301:
                case 307:
                case 308:
                    // Fetched from the current anchor URL, so on a redirect hop the certificate
                    // comes from the redirected server.
                    CertificateHolder ch = CertificateFetcher.fetchCertificate(context, enrollment.getAnchorUrl());
                    if (ch == null) {
                        Logger.log("apCertificate null");
                        // Thrown inside the try, so the catch below logs and rethrows it, and
                        // preEnroll turns it into a null result.
                        throw new CertificateException("Invalid enrollment certificate");
                    }
                    ch.validate(context);
                    X509Certificate apCertificate = ch.getCertificate();

                    String pubKeyDigest = "";
                    // The digest is computed only when the pin decodes to exactly 32 bytes, the
                    // SHA-256 length. A non-empty pin of another length leaves pubKeyDigest empty,
                    // so it cannot match a non-blank pin below; text that is not valid Base64
                    // makes decode throw.
                    if (StringUtils.isNotEmpty(certificateSha256PublicKey) && Base64.decode(certificateSha256PublicKey, Base64.NO_WRAP).length == 32)
                        pubKeyDigest = CertificateDigest.compute(apCertificate, "SHA-256");

                    // The pin is trimmed before a plain string comparison, so CertificateDigest's
                    // output and the pin must share one text encoding to match.
                    if ((StringUtils.isNotEmpty(certificateSha256PublicKey) &&
                            (pubKeyDigest.compareTo(certificateSha256PublicKey.trim()) != 0))) {
                        Logger.log("PubKey Digest verification Failed, <server>", pubKeyDigest, "</server><restriction>", certificateSha256PublicKey, "</restriction>");
                        return null;
                    }


                    // A missing signature is treated like a bad one; both return null.
                    if (responseRequest.message.urlSignature == null
                            || !responseRequest.message.verifySignature(apCertificate, ar.message.random)) {
                        Logger.logError("verify signature failed", responseRequest.message.anchorUrl);
                        return null;
                    }
                    Logger.log("Verify Signature succeeded");

                    // Status 200 ends the chain of hops; the redirect codes recurse.
                    if (sStatus == 200) {
                        URI anchorUri;
                        anchorUri = URI.create(responseRequest.message.anchorUrl);
                        String scheme = anchorUri.getScheme();
                        String[] parts = anchorUri.getPath().split("/"); // "/" + pin + "/" + EnrollId
                        if (parts.length > 2) {
                            String anchorUrl;
                            // getPort returns -1 when the URL names no port, so the port is added
                            // only when present; path, query and fragment are dropped from the
                            // anchor.
                            if (anchorUri.getPort() > 0) {
                                anchorUrl = String.format(Locale.ENGLISH, "%s://%s:%d", scheme,
                                        anchorUri.getHost(), anchorUri.getPort());
                            } else {
                                anchorUrl = String.format(Locale.ENGLISH, "%s://%s", scheme,
                                        anchorUri.getHost());
                            }
                            enrollment.setAnchorUrl(anchorUrl);
                            enrollment.setEnrollId(parts[2]);
                            enrollment.setPin(parts[1]);
                            // Identifiers become the describe() string, a semicolon, then the
                            // identifier string that was sent as AlternativeIdentifiers.
                            enrollment.setIdentifiers(ar.message.deviceIdentifier + ";" + ar.message.alternativeIdentifiers);
                            return enrollment;
                        }
                        return null;
                    } else {
                        // The full returned URL, path included, becomes the anchor for the next
                        // hop, where the public-key pin is no longer checked.
                        enrollment.setAnchorUrl(responseRequest.message.anchorUrl);
                        return preEnrollRandom(context, enrollment, country, deviceIdentifier,
                                mdn, null);
                    }

                default:
                    return null;
            }
        } catch (Exception e) {
            Logger.logException(e);
            throw e;
        }

    }

}
