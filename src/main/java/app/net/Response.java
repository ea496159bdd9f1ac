/*
 * Wraps a request message with Status and StatusCode fields, serializes the whole wrapper to JSON
 * with Gson, posts it, and parses the reply into another wrapper. Callers wrap a Request, then
 * call send with a prototype Response whose message only supplies the reply type. send runs
 * checkResponse on the reply, and a failed check keeps the status fields but nulls the message.
 */
package app.net;

import android.content.Context;

import java.lang.reflect.Type;

import app.exception.NetworkException;
import app.support.Streamer;
import app.util.bits.ShortBits;
import logging.Logger;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

public class Response<T extends Request> {
    @com.google.gson.annotations.SerializedName("Message")
    public T message;

    @com.google.gson.annotations.SerializedName("Status")
    public int status;

    @com.google.gson.annotations.SerializedName("StatusCode")
    public int statusCode;

    /**
     * Returns false and logs when the reply is null or when ShortBits.isSignBitSet reports the
     * sign bit of statusCode set.
     */
    public static boolean checkResponse(Response<?> response, String errorMessage) {
        if (response == null) {
            Logger.debug(errorMessage, "The response is null");
            return false;
        }
        if (ShortBits.isSignBitSet(response.statusCode)) {
            Logger.debug(errorMessage, response.describe());
            return false;
        }
        return true;
    }

    public <E extends Request> Response<E> send(Context context, String baseUrl,
                                                Response<E> messageName, int timeout) throws NetworkException {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(byte[].class, new ByteArrayAdapter());
        String requestJson = gsonBuilder.create().toJson(this);
        if (requestJson == null) {
            Logger.error("Error while converting  request to Json");
            return null;
        }
        try {
            Logger.debug("Url:", baseUrl + message.getUrl());
            Logger.debug("Request", requestJson);
            String response = Streamer.postJson(context, baseUrl + message.getUrl(), requestJson, timeout);
            Logger.debug("Response of " + this.message.getUrl() + " ; ", response);
            // Parses the raw data into object
            Response<E> responseMessage = new GsonBuilder().create().fromJson(response, messageName.message.getResponseType());
            if (!checkResponse(responseMessage, "Error while processing " + this.message.getClass().getSimpleName())) {
                responseMessage.message = null;
            }
            return responseMessage;
        } catch (NetworkException e) {
            Logger.logException(e);
            throw e;
        } catch (Exception e) {
            Logger.error(e.getMessage(), "Exception while parsing the response:");
            return null;
        }
    }

    public String describe() {
        // Shows statusCode in hex, so 4096 prints as "1000".
        return "status: " + status + " statusCode: " + Integer.toHexString(statusCode);
    }

    /**
     * Writes each byte as an unsigned number from 0 to 255, so byte -1 becomes 255 rather than
     * Gson's signed default.
     */
    public static class ByteArrayAdapter implements JsonSerializer<byte[]> {
        @Override
        public JsonElement serialize(byte[] src, Type type, JsonSerializationContext context) {

            JsonArray array = new JsonArray();
            for (byte b : src) {
                array.add(new JsonPrimitive(Short.valueOf((short) (b & 0xff))));
            }

            return array;
        }
    }

}
