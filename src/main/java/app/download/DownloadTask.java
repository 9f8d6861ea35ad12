/*
 * Starts or resumes one HTTP download and passes the outcome to a DownloadListener. start() turns
 * the committed record's written count into a Range header, calls onStart, then enqueues on the
 * shared client, whose thread later calls onFailure or onResponse. pause() marks the task paused
 * and cancels the call; a later start() sends a fresh request from the record committed by then.
 */
package app.download;

import android.content.Context;

import app.download.callback.DownloadListener;
import app.download.util.DownloadRecord;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 下载任务: 按下载记录续传, 可暂停
 */

public class DownloadTask {
    /**
     * 所有任务共用的 OkHttp 客户端
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final Context context;
    private final String url;
    private final DownloadListener listener;
    private volatile boolean paused;
    private volatile Call call;

    public DownloadTask(Context context, String url, DownloadListener listener) {
        this.context = context;
        this.url = url;
        this.listener = listener;
        // Binding here lets the listener reach this task through getTask(), for example to check
        // isPaused().
        listener.setTask(this);
    }

    public Context getContext() {
        return context;
    }

    public void start() {
        paused = false;
        Request.Builder builder = new Request.Builder().url(url);
        // With a record, ask for the bytes after those already on disk.
        JSONObject record = new DownloadRecord(context).getRecord(url);
        if (null != record) {
            // For example, write 1500 gives "bytes=1500-"; a record without write asks for
            // "bytes=0-".
            builder.header("Range", "bytes=" + record.optLong("write", 0L) + "-");
        }
        listener.onStart(this);
        call = CLIENT.newCall(builder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailure(DownloadTask.this, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                listener.onResponse(new DownloadCall(url, response));
            }
        });
    }

    public void pause() {
        // Set before cancelling so any callback caused by the cancel already sees isPaused() as
        // true.
        paused = true;
        // Read once into a local so the null check and the cancel act on the same call.
        Call running = call;
        if (null != running) {
            running.cancel();
        }
    }

    public boolean isPaused() {
        return paused;
    }
}
