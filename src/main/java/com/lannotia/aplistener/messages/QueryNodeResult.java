/*
 * Gson model of one query result: name, status code, data type and format, and a data string.
 */
package com.lannotia.aplistener.messages;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

public class QueryNodeResult {
    @SerializedName("Name")
    public String name;

    @SerializedName("StatusCode")
    public int statusCode;

    @Keep
    @SerializedName("DataType")
    public String dataType;

    @SerializedName("DataFormat")
    public int dataFormat;

    @SerializedName("Data")
    public String data;

    /**
     * Gives each field a non-null default, which stays when the JSON omits that key.
     */
    public QueryNodeResult() {
        super();
        name = "";
        statusCode = 0;
        dataType = "";
        dataFormat = 0;
        data = "";
    }
}
