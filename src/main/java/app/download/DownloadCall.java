/*
 * Pairs an OkHttp response with the download record key (the url) it was requested for, so the
 * listener can find the matching record.
 */
package app.download;

import okhttp3.Response;

/**
 * 一次下载请求的响应, key 为下载记录的键(url)
 */

public class DownloadCall {
    private final String key;
    private final Response response;

    public DownloadCall(String key, Response response) {
        this.key = key;
        this.response = response;
    }

    public String getKey() {
        return key;
    }

    public Response getResponse() {
        return response;
    }
}
