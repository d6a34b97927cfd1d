package api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A call of one server method with its string parameters, in the order they were added.
 */
public class ApiRequest {

    public interface ResponseListener {
        void onResponse(String response);
    }

    private final String method;
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public ApiRequest(String method) {
        this.method = method;
    }

    public ApiRequest addParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
