package app.solvinix;

import android.os.Handler;
import android.os.Looper;

import callback.ResultHandler;
import app.ui.layout.SwitchRunnable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

public final class HttpBatchClient {
    public final OkHttpClient client;
    public final ArrayList startedWorkers;
    public final JSONObject json;
    public Thread worker;
    public String payload;
    public String endpoint;
    public boolean running;
    /** When set, the worker sends formBuilder's body as the request body. */
    public boolean sendAsForm;
    public final FormBody.Builder formBuilder;
    public ApiResponseCallback listener;
    public ResultHandler resultHandler;
    public int attempt;
    public final Handler mainHandler;
    public final Request.Builder requestBuilder;

    /**
     * All three timeouts are 30 seconds. attempt starts at 1, and mainHandler posts to the main
     * looper whatever thread builds this.
     */
    public HttpBatchClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit seconds = TimeUnit.SECONDS;
        this.client = builder.connectTimeout(30L, seconds)
                .readTimeout(30L, seconds)
                .writeTimeout(30L, seconds)
                .build();
        this.startedWorkers = new ArrayList();
        this.json = new JSONObject();
        this.payload = "";
        this.endpoint = "?";
        this.formBuilder = new FormBody.Builder();
        this.attempt = 1;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.requestBuilder = new Request.Builder();
    }

    /**
     * Interrupts every earlier worker before starting a new one. Interruption is only a request,
     * so a thread that ignores it keeps running. Every worker stays in startedWorkers, and nothing
     * here removes one, so each later call interrupts all of them again.
     */
    public final void startWorker() {
        Iterator it = this.startedWorkers.iterator();
        while (it.hasNext()) {
            ((Thread) it.next()).interrupt();
        }
        Thread worker = new Thread(new SwitchRunnable(this, 15));
        this.worker = worker;
        this.startedWorkers.add(worker);
        worker.start();
    }
}
