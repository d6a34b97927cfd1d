package api;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.drararia.westore.ApiClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Builds the requests of its callbacks on the calling (UI) thread, sends them one after another on
 * a worker thread and hands each reply to its callback on the UI thread.
 */
public class ApiTask {
    /** One worker, as AsyncTask's default: replies come back in the order the requests were made. */
    private static final ExecutorService WORKERS = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ApiTask");
            thread.setDaemon(true);
            return thread;
        }
    });
    public boolean running;
    private volatile boolean cancelled;
    private AsyncTask.Status status = AsyncTask.Status.PENDING;

    public ApiTask execute(final ApiCallback... callbacks) {
        running = true;
        status = AsyncTask.Status.RUNNING;
        final ApiRequest[] requests = new ApiRequest[callbacks.length];
        for (int i = 0; i < callbacks.length; i++) {
            requests[i] = callbacks[i].buildRequest();
        }
        final Handler main = new Handler(Looper.getMainLooper());
        WORKERS.execute(new Runnable() {
            @Override
            public void run() {
                final String[] responses = new String[requests.length];
                for (int i = 0; i < requests.length && !cancelled; i++) {
                    if (requests[i] != null) {
                        responses[i] = ApiClient.send(requests[i]);
                    }
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        running = false;
                        status = AsyncTask.Status.FINISHED;
                        for (int i = 0; i < responses.length && !cancelled; i++) {
                            if (responses[i] != null) {
                                callbacks[i].onResponse(responses[i]);
                            }
                        }
                    }
                });
            }
        });
        return this;
    }

    public AsyncTask.Status getStatus() {
        return status;
    }

    /**
     * Drops the load: the replies still outstanding are not delivered.
     */
    public void onCancelled() {
        running = false;
        cancelled = true;
    }
}
