package com.lannotia.aplistener.messages;

import logging.Logger2;

import com.google.gson.GsonBuilder;

import messaging.MessagePayload;

import com.google.gson.annotations.SerializedName;

/**
 * Result payload that mirrors the query, carrying the same ReferenceId name.
 */
public class GetQueryMessage$QueryResult implements MessagePayload {

    @SerializedName("Nodes")
    public QueryNodeResult[] nodes;

    @SerializedName("ReferenceId")
    public String referenceId;

    public GetQueryMessage$QueryResult() {
        super();
        // referenceId defaults to an empty string, and nodes stays null.
        this.referenceId = "";
    }

    /**
     * Returns null on input that cannot be parsed, after logging the error.
     */
    public static GetQueryMessage$QueryResult deserialize(String str) {
        GetQueryMessage$QueryResult ret = null;
        try {
            GsonBuilder gson = new GsonBuilder();
            ret = gson.create().fromJson(str, GetQueryMessage$QueryResult.class);
        } catch (Exception e) {
            Logger2.logException(e);
        }
        return ret;
    }
}
