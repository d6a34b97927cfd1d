package api;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * The array under key, or null when json holds no array there.
     */
    public static JSONArray getArray(JSONObject json, String key) {
        return json.optJSONArray(key);
    }
}
