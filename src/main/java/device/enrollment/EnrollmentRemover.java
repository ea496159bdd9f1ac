/*
 * Asks the enrollment's anchor server to drop the enrollment. removeEnrollment copies the
 * enrollment's id, uuid and token into a RemoveRequest, sends it wrapped in a Response envelope,
 * and reads the Removed flag from the RemoveResponse that comes back. Both message types name the
 * same Unenroll path, and Gson maps their fields through the SerializedName keys.
 */
package device.enrollment;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import app.enrollment.Enrollment;
import app.exception.NetworkException;
import app.net.Request;
import app.net.Response;

/** Removes an enrollment on the server that issued it. */
public class EnrollmentRemover {

    /**
     * The body sent to the server; the SerializedName keys are the JSON field names, not the Java
     * ones.
     */
    public static class RemoveRequest implements Request {
        @SerializedName("Id")
        public String id;
        @SerializedName("Uuid")
        public String uuid;
        @SerializedName("Token")
        public byte[] token;

        @Override
        public String getUrl() {
            return "/enrollment/Unenroll";
        }

        @Override
        public Type getResponseType() {
            return new TypeToken<Response<RemoveRequest>>() {
            }.getType();
        }
    }

    public static class RemoveResponse implements Request {
        @SerializedName("Removed")
        public boolean removed;

        @Override
        public String getUrl() {
            return "/enrollment/Unenroll";
        }

        @Override
        public Type getResponseType() {
            return new TypeToken<Response<RemoveResponse>>() {
            }.getType();
        }
    }

    /** True when the server removed the enrollment. */
    public static boolean removeEnrollment(final Context context, Enrollment enrollment, int timeout) throws NetworkException {
        Response<RemoveRequest> request = new Response<>();
        request.message = new RemoveRequest();
        request.message.id = enrollment.getEnrollId();
        request.message.uuid = enrollment.getUuid();
        request.message.token = enrollment.getToken();

        Response<RemoveResponse> response = new Response<>();
        response.message = new RemoveResponse();
        response = request.send(context, enrollment.getAnchorUrl(), response, timeout);
        // A missing envelope or message counts the same as Removed false, so a false result does
        // not tell a refusal apart from an empty reply.
        return response != null && response.message != null && response.message.removed;
    }
}
