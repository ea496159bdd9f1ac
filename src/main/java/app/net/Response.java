package app.net;

import android.content.Context;

import java.lang.reflect.Type;

import app.exception.NetworkException;
import app.support.Streamer;
import app.util.bits.ShortBits;
import logging.Logger2;
import m7.f_2;
import m7.h_2;
import m7.k_2;
import m7.p_2;
import m7.q_2;
import m7.r_2;

public class Response<T extends Request> {
    @n7.c_2("Message")
    public T message;

    @n7.c_2("Status")
    public int status;

    @n7.c_2("StatusCode")
    public int statusCode;

    /**
     * A null response or a status code flagged by ShortBits.isSignBitSet counts as a failure.
     * Either case is logged under errorMessage.
     */
    public static boolean checkResponse(Response<?> response, String errorMessage) {
        if (response == null) {
            Logger2.debug(errorMessage, "The response is null");
            return false;
        }
        if (ShortBits.isSignBitSet(response.statusCode)) {
            Logger2.debug(errorMessage, response.describe());
            return false;
        }
        return true;
    }

    /**
     * The reply is parsed with messageName.message.getResponseType(), not with this request's
     * type, so messageName.message must be non-null. A NetworkException is rethrown; any other
     * exception, and a request that cannot be converted, returns null.
     */
    public <E extends Request> Response<E> send(Context context, String baseUrl,
                                                Response<E> messageName, int timeout) throws NetworkException {
        f_2 gsonBuilder = new f_2();
        // Registered before building, so every byte[] field is written through ByteArrayAdapter.
        gsonBuilder.c(byte[].class, new ByteArrayAdapter());
        String requestJson = gsonBuilder.b().r(this);
        if (requestJson == null) {
            Logger2.error("Error while converting  request to Json");
            return null;
        }
        try {
            Logger2.debug("Url:", baseUrl + message.getUrl());
            Logger2.debug("Request", requestJson);
            String response = Streamer.postJson(context, baseUrl + message.getUrl(), requestJson, timeout);
            Logger2.debug("Response of " + this.message.getUrl() + " ; ", response);
            // Parses the raw data into object
            Response<E> responseMessage = new f_2().b().i(response, messageName.message.getResponseType());
            // On a failed check the status fields are kept and only message is cleared, so callers
            // can still report the codes.
            if (!checkResponse(responseMessage, "Error while processing " + this.message.getClass().getSimpleName())) {
                responseMessage.message = null;
            }
            return responseMessage;
        } catch (NetworkException e) {
            Logger2.logException(e);
            throw e;
        } catch (Exception e) {
            Logger2.error(e.getMessage(), "Exception while parsing the response:");
            return null;
        }
    }

    /**
     * Hex makes flag bits readable. A negative code prints as eight digits, for example -1 gives
     * "ffffffff".
     */
    public String describe() {
        return "status: " + status + " statusCode: " + Integer.toHexString(statusCode);
    }

    /**
     * Writes each byte as its unsigned value, so (byte) 0xF0 becomes 240 rather than -16.
     */
    public static class ByteArrayAdapter implements r_2<byte[]> {
        @Override
        public k_2 a(byte[] src, Type type, q_2 context) {

            h_2 array = new h_2();
            for (byte b : src) {
                array.j(new p_2(Short.valueOf((short) (b & 0xff))));
            }

            return array;
        }
    }

}
