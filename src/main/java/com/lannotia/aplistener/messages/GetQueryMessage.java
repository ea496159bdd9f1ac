package com.lannotia.aplistener.messages;

import logging.Logger;

import com.google.gson.GsonBuilder;

import messaging.MessagePayload;
import messaging.QueryNode;

import com.google.gson.annotations.SerializedName;

/**
 * A GET query for named nodes, and its result.
 */
public class GetQueryMessage {

    /**
     * Query payload whose wire names are the capitalized annotation strings.
     */
    public static class Query implements MessagePayload {

        @SerializedName("Nodes")
        public QueryNode[] nodes;

        @SerializedName("ReferenceId")
        public String referenceId;

        public Query() {
            super();
            // referenceId defaults to an empty string, and nodes stays null.
            this.referenceId = "";
        }

        /**
         * Returns null on input that cannot be parsed, after logging the error.
         */
        public static Query deserialize(String str) {
            Query ret = null;
            try {
                GsonBuilder gson = new GsonBuilder();
                ret = gson.create().fromJson(str, Query.class);
            } catch (Exception e) {
                Logger.logException(e);
            }
            return ret;
        }

        /**
         * Unlike deserialize, this does not catch failures.
         */
        public String serialize() {
            GsonBuilder gson = new GsonBuilder();
            return gson.create().toJson(this, this.getClass());
        }
    }

    /**
     * Result payload that mirrors the query, carrying the same ReferenceId name.
     */
    public static class QueryResult implements MessagePayload {

        @SerializedName("Nodes")
        public QueryNodeResult[] nodes;

        @SerializedName("ReferenceId")
        public String referenceId;

        public QueryResult() {
            super();
            // referenceId defaults to an empty string, and nodes stays null.
            this.referenceId = "";
        }

        /**
         * Returns null on input that cannot be parsed, after logging the error.
         */
        public static QueryResult deserialize(String str) {
            QueryResult ret = null;
            try {
                GsonBuilder gson = new GsonBuilder();
                ret = gson.create().fromJson(str, QueryResult.class);
            } catch (Exception e) {
                Logger.logException(e);
            }
            return ret;
        }

        /**
         * Unlike deserialize, this does not catch failures.
         */
        public String serialize() {
            GsonBuilder gson = new GsonBuilder();
            return gson.create().toJson(this, this.getClass());
        }
    }
}
