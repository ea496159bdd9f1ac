package com.lannotia.aplistener.messages;

import logging.Logger2;

import m7.f_2;

import messaging.MessagePayload;

import n7.c_2;

/**
 * Result payload that mirrors the query, carrying the same ReferenceId name.
 */
public class GetQueryMessage$QueryResult implements MessagePayload {

    @c_2("Nodes")
    public QueryNodeResult[] nodes;

    @c_2("ReferenceId")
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
            f_2 gson = new f_2();
            ret = gson.b().h(str, GetQueryMessage$QueryResult.class);
        } catch (Exception e) {
            Logger2.logException(e);
        }
        return ret;
    }
}
