package com.lannotia.aplistener.messages;

import androidx.annotation.Keep;

import n7.c_2;

public class QueryNodeResult {
    @c_2("Name")
    public String name;

    @c_2("StatusCode")
    public int statusCode;

    @Keep
    @c_2("DataType")
    public String dataType;

    @c_2("DataFormat")
    public int dataFormat;

    @c_2("Data")
    public String data;

    /**
     * Every field starts set: strings empty and numbers 0.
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
