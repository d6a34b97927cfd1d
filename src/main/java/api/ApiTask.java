package api;

import android.os.AsyncTask;

import com.drararia.westore.ApiClient;

/**
 * Sends the requests of its callbacks one after another on a worker thread and hands each reply
 * to its callback on the UI thread. A callback whose buildRequest returns null is skipped.
 */
public class ApiTask extends AsyncTask<ApiCallback, Void, String[]> {
    public boolean running;
    private ApiCallback[] callbacks;

    @Override
    protected void onPreExecute() {
        running = true;
    }

    @Override
    protected String[] doInBackground(ApiCallback... params) {
        callbacks = params;
        String[] responses = new String[params.length];
        for (int i = 0; i < params.length && !isCancelled(); i++) {
            ApiRequest request = params[i].buildRequest();
            if (request != null) {
                responses[i] = ApiClient.send(request);
            }
        }
        return responses;
    }

    @Override
    protected void onPostExecute(String[] responses) {
        running = false;
        for (int i = 0; i < responses.length; i++) {
            if (responses[i] != null) {
                callbacks[i].onResponse(responses[i]);
            }
        }
    }

    /**
     * Drops the load: the replies still outstanding are not delivered.
     */
    @Override
    public void onCancelled() {
        running = false;
        cancel(true);
    }
}
