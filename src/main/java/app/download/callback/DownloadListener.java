/*
 * Abstract callback bound to one DownloadTask by the task's constructor: onStart comes before the
 * request is sent, then exactly one of onFailure or onResponse.
 */
package app.download.callback;

import app.download.DownloadCall;
import app.download.DownloadTask;

/**
 * 下载回调, 由 DownloadTask 绑定并调用
 */

public abstract class DownloadListener {
    /**
     * 绑定的下载任务
     */
    private DownloadTask task;

    public DownloadTask getTask() {
        return task;
    }

    public void setTask(DownloadTask task) {
        this.task = task;
    }

    public abstract void onStart(DownloadTask task);

    public abstract void onFailure(DownloadTask task, Exception e);

    public abstract void onResponse(DownloadCall call);
}
