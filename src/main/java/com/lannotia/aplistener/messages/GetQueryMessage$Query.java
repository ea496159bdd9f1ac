package com.lannotia.aplistener.messages;

import logging.Logger2;

import m7.f_2;

import messaging.MessagePayload;
import messaging.QueryNode;

import n7.c_2;

/**
 * Query payload whose wire names are the capitalized annotation strings.
 */
public class GetQueryMessage$Query implements MessagePayload {

    @c_2("Nodes")
    public QueryNode[] nodes;

    @c_2("ReferenceId")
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
            f_2 gson = new f_2();
            ret = gson.b().h(str, GetQueryMessage$Query.class);
        } catch (Exception e) {
            Logger2.logException(e);
        }
        return ret;
    }
}
