package com.lannotia.aplistener.messages;

import logging.Logger2;

import m7.f_2;

import n7.c_2;

public class Participants {
    public static class Participant {
        @c_2("name")
        public String name = "";
        @c_2("id")
        public int id = 0;
        @c_2("type")
        public int type = 0;
        @c_2("avatar")
        public String avatar = "";

        public Participant() {

        }
    }

    @c_2("list")
    public Participant[] participants = null;

    /**
     * hostId and activeControllerId default to 0 when absent.
     */
    @c_2("host")
    public int hostId = 0;

    @c_2("active-controller")
    public int activeControllerId = 0;

    public Participants() {

    }

    /**
     * Returns false for a null or empty list. Otherwise only ids are compared, and the search
     * stops at the first match.
     */
    public boolean containsParticipant(int eId) {
        boolean ret = false;
        if (participants != null && participants.length > 0) {
            for (Participant participant : participants) {
                if (participant.id == eId) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Returns null when parsing fails. The error is only logged.
     */
    public static Participants deserialize(String str) {
        Participants ret = null;
        try {
            f_2 gson = new f_2();
            ret = gson.b().h(str, Participants.class);
        } catch (Exception e) {
            Logger2.logException(e);
        }
        return ret;
    }

}
