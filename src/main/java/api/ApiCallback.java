package api;

/**
 * One API call: buildRequest is asked for the request on the thread that executes the task (the UI
 * thread), onResponse gets the raw JSON reply on the UI thread.
 */
public interface ApiCallback {
    ApiRequest buildRequest();

    void onResponse(String response);
}
