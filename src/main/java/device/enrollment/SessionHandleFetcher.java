/*
 * Asks the enrollment's anchor server for a session handle. fetchHandle fills a HandleRequest with
 * the enrollment's id, uuid and token, sends it in a Response envelope to the GetHandle path, and
 * reads the Handle field of the reply. Its results keep three cases apart: no usable reply (null),
 * a reply without a handle (empty string) and a handle.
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

/** Asks the enrollment server for the handle of the session waiting for this device. */
public class SessionHandleFetcher {

    public static class HandleRequest implements Request {
        @SerializedName("Id")
        public String id;
        @SerializedName("Uuid")
        public String uuid;
        /**
         * Gson writes a byte array as a JSON array of numbers.
         */
        @SerializedName("Token")
        public byte[] token;

        @Override
        public String getUrl() {
            return "/session/GetHandle";
        }

        @Override
        public Type getResponseType() {
            return new TypeToken<Response<HandleRequest>>() {
            }.getType();
        }
    }

    public static class HandleResponse implements Request {
        @SerializedName("Handle")
        public String handle;

        @Override
        public String getUrl() {
            return "/session/GetHandle";
        }

        @Override
        public Type getResponseType() {
            return new TypeToken<Response<HandleResponse>>() {
            }.getType();
        }
    }

    /** The handle, "" when no session waits, or null when the server didn't answer. */
    public static String fetchHandle(final Context context, Enrollment enrollment, int timeout) throws NetworkException {
        Response<HandleRequest> request = new Response<>();
        request.message = new HandleRequest();
        request.message.id = enrollment.getEnrollId();
        request.message.uuid = enrollment.getUuid();
        request.message.token = enrollment.getToken();

        Response<HandleResponse> response = new Response<>();
        response.message = new HandleResponse();
        response = request.send(context, enrollment.getAnchorUrl(), response, timeout);
        // No envelope or no message means no usable reply; getSessionHandle in EnrollmentManager
        // returns this null unchanged.
        if (response == null || response.message == null) {
            return null;
        }
        // A reply with no Handle leaves the field null, which becomes "" so it is not mistaken for
        // the no-reply null above.
        return response.message.handle != null ? response.message.handle : "";
    }
}
