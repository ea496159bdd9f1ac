/*
 * Gson model of a participant list with host and active-controller ids, and a lookup by id.
 */
package com.lannotia.aplistener.messages;

import logging.Logger;

import com.google.gson.GsonBuilder;

import com.google.gson.annotations.SerializedName;

public class Participants {
    public static class Participant {
        @SerializedName("name")
        public String name = "";
        @SerializedName("id")
        public int id = 0;
        @SerializedName("type")
        public int type = 0;
        @SerializedName("avatar")
        public String avatar = "";

        public Participant() {

        }
    }

    @SerializedName("list")
    public Participant[] participants = null;

    @SerializedName("host")
    public int hostId = 0;

    @SerializedName("active-controller")
    public int activeControllerId = 0;

    public Participants() {

    }

    /**
     * Linear scan that stops at the first match and returns false when the list is null or empty;
     * with ids 3 and 7 present, eId 7 returns true and eId 5 returns false.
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
     * Returns null when parsing throws; a missing list key leaves participants null, which
     * containsParticipant treats as no match.
     */
    public static Participants deserialize(String str) {
        Participants ret = null;
        try {
            GsonBuilder gson = new GsonBuilder();
            ret = gson.create().fromJson(str, Participants.class);
        } catch (Exception e) {
            Logger.logException(e);
        }
        return ret;
    }

}
