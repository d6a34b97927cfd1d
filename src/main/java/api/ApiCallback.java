package api;

/**
 * One API call: buildRequest is asked for the request on the task's worker thread, onResponse gets
 * the raw JSON reply on the UI thread.
 */
public interface ApiCallback {
    ApiRequest buildRequest();

    void onResponse(String response);
}
