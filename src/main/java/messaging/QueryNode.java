package messaging;

import com.google.gson.annotations.SerializedName;

/** One node a GET query asks for. */
public class QueryNode {

    @SerializedName("Name")
    public String name;

    @SerializedName("Mode")
    public int mode;
}
