/*
 * Gson-mapped chat payload: a handle plus a list of Chat entries, each convertible to and from
 * JSON.
 */
package com.lannotia.aplistener.messages;

import java.util.ArrayList;

import logging.Logger;

import com.google.gson.GsonBuilder;

import com.google.gson.annotations.SerializedName;

public class ChatMessages {

    public static class Chat {
        @SerializedName("type")
        public short type;
        @SerializedName("from")
        public short from;
        @SerializedName("id")
        public String id;
        /**
         * Read and written under the JSON key message, not msgContent.
         */
        @SerializedName("message")
        public String msgContent;
        @SerializedName("to")
        public short to;

        /**
         * Returns null when Gson throws on malformed input; the exception is only logged.
         */
        public static Chat deserialize(String str) {
            Chat ret = null;
            try {
                GsonBuilder gson = new GsonBuilder();
                ret = gson.create().fromJson(str, Chat.class);
            } catch (Exception e) {
                Logger.logException(e);
            }
            return ret;
        }

        public String serialize() {
            GsonBuilder gson = new GsonBuilder();
            // Uses the runtime class, so fields of a subclass are written too.
            return gson.create().toJson(this, this.getClass());
        }
    }

    @SerializedName("Handle")
    public String handle;
    @SerializedName("Messages")
    public ArrayList<Chat> messages;

    public ChatMessages() {
        super();
        // Gson calls this constructor, so a payload without Messages yields an empty list rather
        // than null.
        messages = new ArrayList<>();
    }
}
