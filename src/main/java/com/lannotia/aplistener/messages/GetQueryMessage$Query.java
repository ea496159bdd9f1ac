package com.lannotia.aplistener.messages;

import logging.Logger2;

import com.google.gson.GsonBuilder;

import messaging.MessagePayload;
import messaging.QueryNode;

import com.google.gson.annotations.SerializedName;

/**
 * Query payload whose wire names are the capitalized annotation strings.
 */
public class GetQueryMessage$Query implements MessagePayload {

    @SerializedName("Nodes")
    public QueryNode[] nodes;

    @SerializedName("ReferenceId")
    public String referenceId;

    public GetQueryMessage$Query() {
        super();
        // referenceId defaults to an empty string, and nodes stays null.
        this.referenceId = "";
    }

    /**
     * Returns null on input that cannot be parsed, after logging the error.
     */
    public static GetQueryMessage$Query deserialize(String str) {
        GetQueryMessage$Query ret = null;
        try {
            GsonBuilder gson = new GsonBuilder();
            ret = gson.create().fromJson(str, GetQueryMessage$Query.class);
        } catch (Exception e) {
            Logger2.logException(e);
        }
        return ret;
    }
}
