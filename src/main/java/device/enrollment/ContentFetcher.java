/*
 * Asks the management server for content of a given type, identifying the caller by token and
 * describing the device with its Build fields, locale and OS. fetchContent fills a ContentRequest,
 * sends it with a ContentResponse as the reply template, and returns the parsed content or null. A
 * 401 status with no usable reply becomes a MessageException, and NetworkException from sending
 * passes straight through.
 */
package device.enrollment;

import android.content.Context;
import android.os.Build;

import app.exception.MessageException;
import app.exception.NetworkException;
import app.net.Request;
import app.net.Response;
import app.util.bits.ShortBits;

import logging.Logger;

import com.google.gson.annotations.SerializedName;

import com.google.gson.reflect.TypeToken;

import app.content.ContentData;

import java.lang.reflect.Type;

public class ContentFetcher {

    /**
     * timeoutMillis is handed to send unchanged; contentParams is sent as given under
     * ContentParams.
     */
    public static ContentData fetchContent(final Context context,
                                           String anchorUrl,
                                           int timeoutMillis,
                                           byte[] token,
                                           int contentType,
                                           String locale,
                                           Object contentParams) throws MessageException, NetworkException {

        Response<ContentRequest> response = new Response<>();
        response.message = new ContentRequest();
        response.message.contentType = contentType;
        response.message.token = token;
        response.message.locale = locale;
        // os is fixed to "Android"; the fields after it copy android.os.Build values.
        response.message.os = "Android";
        response.message.manufacturer = Build.MANUFACTURER;
        response.message.model = Build.MODEL;
        response.message.brand = Build.BRAND;
        response.message.device = Build.DEVICE;
        response.message.product = Build.PRODUCT;
        response.message.osVersion = Build.VERSION.RELEASE;
        response.message.contentParams = contentParams;

        Response<ContentResponse> r = new Response<>();
        r.message = new ContentResponse();


        // r is replaced by send's result, so the checks below test the reply, not the template
        // built above.
        r = response.send(context, anchorUrl, r, timeoutMillis);


        if (r == null || r.message == null) {
            // The status passes through ShortBits.toLowFifteenBits before the 401 comparison; any
            // other failure is logged with the content type and yields null.
            if (r != null && ShortBits.toLowFifteenBits(r.statusCode) == 401)
                throw new MessageException("Invalid token");
            Logger.log("Error while retrieving the content:", contentType);
            return null;
        }

        return r.message.content;
    }


    /**
     * strToken is never set in this code, so it is sent as its empty default.
     */
    public static class ContentRequest implements Request {

        @SerializedName("ContentType")
        public Integer contentType;

        @SerializedName("Token")
        public byte[] token = null;

        @SerializedName("StrToken")
        public String strToken = "";

        @SerializedName("Locale")
        public String locale = "";

        @SerializedName("Os")
        public String os = "";

        @SerializedName("Manufacturer")
        public String manufacturer = "";

        @SerializedName("Model")
        public String model = "";

        @SerializedName("Brand")
        public String brand = "";

        @SerializedName("Device")
        public String device = "";

        @SerializedName("Product")
        public String product = "";

        @SerializedName("OsVersion")
        public String osVersion = "";

        @SerializedName("ContentParams")
        public Object contentParams;


        @Override
        public String getUrl() {
            return "/management/GetContent";
        }

        @Override
        public Type getResponseType() {
            return new TypeToken<Response<ContentRequest>>() {
            }.getType();
        }

    }

    public static class ContentResponse implements Request {

        @SerializedName("Content")
        public ContentData content = new ContentData();

        @Override
        public String getUrl() {
            return "/management/GetContent";
        }

        @Override
        public Type getResponseType() {
            return new TypeToken<Response<ContentResponse>>() {
            }.getType();
        }

    }
}
