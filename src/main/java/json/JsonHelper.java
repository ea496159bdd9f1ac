package json;

import com.google.gson.Gson;

/** JSON through Gson. */
public class JsonHelper {

    private final Gson gson = new Gson();

    public String toJson(Object value) {
        return gson.toJson(value);
    }

    /** The parsed value, or null when the text is not JSON of that type. */
    public <T> T fromJson(String json, Class<T> type) {
        try {
            return gson.fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
