/*
 * Performs device enrollment against an anchor URL using an enrollment id and PIN. enroll draws a
 * 32-byte random seed and hands it to enrollWithSeed, which sends the id, seed and an HMAC of the
 * PIN, then accepts the reply only if its hash matches one computed locally from the PIN, id and
 * seed. On acceptance the server's key, uuid and any alternate identifier go into the Enrollment,
 * an existing enrollment at another anchor is removed, and the new one is persisted.
 */
package device.enrollment;

import android.content.Context;
import android.util.Base64;

import app.enrollment.Enrollment;
import app.exception.CryptoException;
import app.exception.NetworkException;
import app.net.Request;
import app.net.Response;
import app.support.CryptoUtils;
import app.support.StringUtils;

import logging.Logger;

import com.google.gson.annotations.SerializedName;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.security.SecureRandom;

public class EnrollmentService {

    public static class EnrollRequest implements Request {

        public EnrollRequest() {
            // Crypto suite 2 is set for every new request.
            cryptoSuite = 2;
        }
        @SerializedName("Id")
        public String id = "";

        @SerializedName("CryptoSuite")
        public Integer cryptoSuite;

        @SerializedName("Random")
        public byte[] random = null;

        @SerializedName("PinHash")
        public byte[] pinHash = null;

        @Override
        public String getUrl() {
            return "/enrollment/Enroll";
        }

        @Override
        public Type getResponseType() {
            return new TypeToken<Response<EnrollRequest>>() {
            }.getType();
        }

    }

    public static class EnrollResponse implements Request {

        @SerializedName("AlternateIdentifier")
        public String alternateIdentifier = "";

        @SerializedName("Uuid")
        public String uuid = "";

        @SerializedName("Key")
        public byte[] key = null;

        @SerializedName("Hash")
        public byte[] hash = null;

        @Override
        public String getUrl() {
            return "/enrollment/Enroll";
        }

        @Override
        public Type getResponseType() {
            return new TypeToken<Response<EnrollResponse>>() {
            }.getType();
        }

    }

    public static Enrollment enroll(final Context context, int enrollmentTimeout, Enrollment enrollment) throws CryptoException, NetworkException {

        final int RANDOM_LENGTH = 32;

        SecureRandom random = new SecureRandom();
        // generateSeed yields 32 bytes from the SecureRandom seed source; the seed is both sent
        // and used as HMAC input.
        byte[] bytes = random.generateSeed(RANDOM_LENGTH);

        return enrollWithSeed(context, enrollmentTimeout, enrollment, bytes);
    }

    /**
     * Returns the updated enrollment, or null when no reply arrives or its hash does not match;
     * both cases log the same hash-failure text.
     */
    public static Enrollment enrollWithSeed(final Context context, int enrollmentTimeout, Enrollment enrollment, byte[] seed)
            throws CryptoException, NetworkException {

        Response<EnrollRequest> ar = new Response<>();
        ar.message = new EnrollRequest();
        ar.message.id = enrollment.getEnrollId();
        ar.message.random = seed;
        // hmacSha256 over the PIN bytes with the seed; the request carries only this hash, not the
        // PIN.
        ar.message.pinHash = CryptoUtils.hmacSha256(enrollment.getPin().getBytes(Charset.defaultCharset()), ar.message.random);

        // The expected reply hash binds the PIN, the enrollment id and this seed, so a reply
        // computed for a different seed or id fails the comparison below.
        byte[] hash = CryptoUtils.hmacSha256((enrollment.getPin() + enrollment.getEnrollId()).getBytes(), ar.message.random);
        Response<EnrollResponse> responseRequest = new Response<>();
        responseRequest.message = new EnrollResponse();

        responseRequest = ar.send(context, enrollment.getAnchorUrl(), responseRequest,
                enrollmentTimeout);

        if (responseRequest != null && responseRequest.message != null) {
            // Nothing from the reply is stored until the server's hash equals the local one.
            if (CryptoUtils.bytesEqual(responseRequest.message.hash, hash)) {
                // The key is kept as a Base64 string encoded with flag 0, the default Android
                // encoding.
                enrollment.setEnrollKey(Base64.encodeToString(responseRequest.message.key, 0));
                // The alternate identifier is stored with an "altId:" prefix, and only when
                // non-empty.
                if (StringUtils.isNotEmpty(responseRequest.message.alternateIdentifier))
                    enrollment.addIdentifier("altId:" + responseRequest.message.alternateIdentifier);
                enrollment.setUuid(responseRequest.message.uuid);

                // Check if new anchor url is same, if not do full fledged unenrollment
                Enrollment currentEnrollment = Enrollment.getEnrollment(context);
                // Runs before enrollment.update, so the old enrollment is removed through
                // EnrollmentRemover and saved before the new one is written. Anchor URLs compare
                // case-insensitively.
                if (currentEnrollment != null &&
                        !currentEnrollment.getAnchorUrl().equalsIgnoreCase(enrollment.getAnchorUrl())) {
                    EnrollmentRemover.removeEnrollment(context, currentEnrollment, enrollmentTimeout);
                    currentEnrollment.save(context);
                }
                // Persists the new enrollment whether or not an old one was removed.
                enrollment.update(context);
            } else {
                Logger.logError("Hash verify failed in the enrollment response");
                return null;
            }
        } else {
            Logger.logError("Hash verify failed in the enrollment response");
            return null;
        }

        return enrollment;

    }

}
