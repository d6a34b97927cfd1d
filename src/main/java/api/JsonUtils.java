package api;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * The array under key, or null when json is null or holds no array there.
     */
    public static JSONArray getArray(JSONObject json, String key) {
        if (json == null) {
            return null;
        }
        return json.optJSONArray(key);
    }
}
