package com.lannotia.aplistener.messages;

import java.util.ArrayList;

import logging.Logger2;

import m7.f_2;

import n7.c_2;

/**
 * Chat history keyed by a handle. The constructor starts messages as an empty list.
 */
public class ChatMessages {

    public static class Chat {
        @c_2("type")
        public short type;
        @c_2("from")
        public short from;
        @c_2("id")
        public String id;
        @c_2("message")
        public String msgContent;
        @c_2("to")
        public short to;

        /**
         * Returns null when the string cannot be parsed. The error is only logged.
         */
        public static Chat deserialize(String str) {
            Chat ret = null;
            try {
                f_2 gson = new f_2();
                ret = gson.b().h(str, Chat.class);
            } catch (Exception e) {
                Logger2.logException(e);
            }
            return ret;
        }

        /**
         * Unlike deserialize, this does not catch failures.
         */
        public String serialize() {
            f_2 gson = new f_2();
            return gson.b().s(this, this.getClass());
        }
    }

    @c_2("Handle")
    public String handle;
    @c_2("Messages")
    public ArrayList<Chat> messages;

    public ChatMessages() {
        super();
        messages = new ArrayList<>();
    }
}
