/*
 * Streams an HTTP download response into a local file and lets a later response continue where an
 * earlier one stopped. onResponse checks the status, reads the total size from Content-Length or
 * Content-Range, and compares it with a per-key record holding the recorded file size and bytes
 * written. A consistent record makes writing start at the recorded offset; an inconsistent one is
 * deleted and reported through onError. Each chunk written updates the record and fires
 * onProgress. Afterwards the record is removed if its write count equals its file size, then
 * committed, and onComplete fires if no exception was caught.
 */
package app.download.resume;

import android.text.TextUtils;

import app.download.DownloadCall;
import app.download.DownloadTask;
import app.download.callback.DownloadListener;
import app.download.util.DownloadConfig;
import app.download.util.DownloadFiles;
import app.download.util.DownloadRecord;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * 文件下载监听
 */

public abstract class ResumableFileDownloadListener extends DownloadListener {
    /**
     * TAG
     */
    private static final String TAG = "ResumableFileDownloadListener";
    /**
     * 下载缓存大小(默认256k)
     */
    private static final int DEFAULT_BUFFER_SIZE = 256 * 1024;
    /**
     * 默认本地文件大小 无效下载参数
     */
    private static final long UNKNOWN_LENGTH = -1;
    /**
     * 本地文件保存路径 及文件名
     */
    private String filePath = "";
    /**
     * 下载字节拷贝时的缓存大小
     */
    private int bufferSize = DEFAULT_BUFFER_SIZE;

    /**
     * 文件实际大小
     */
    private long mFileRealLength = 0;
    /**
     * http请求文件内容长度
     */
    private long mHttpContentLength = 0;
    /**
     * 已写入的字节数
     */
    private long mBytesWritten = 0;


    /**
     * The argument is kept as the full path that onResponse creates and writes to.
     */
    public ResumableFileDownloadListener(String fileName) {
        filePath = fileName;
        DownloadConfig.logger.log(TAG, "fileSavePath: " + fileName);
    }

    @Override
    public void onStart(DownloadTask task) {
        // The fields still hold their values from the last response (all zero on a new listener),
        // so onRestore reports the last known sizes before any new data arrives.
        onRestore(mFileRealLength, mHttpContentLength, mBytesWritten);//初始化调用 用于回调数据
    }

    @Override
    public final void onFailure(DownloadTask task, Exception e) {
        // A failure before any response is reported with code -1, using the task from getTask()
        // rather than the one passed in.
        onError(getTask(), -1, e);
    }

    @Override
    public final void onResponse(DownloadCall call) {
        Response response = call.getResponse();
        // A non-2xx status closes the body and reports the HTTP code without touching the record
        // or the file.
        if (!response.isSuccessful()) {
            closeResponse(response);
            onError(getTask(), response.code(), new Exception("statusCode is : " + response.code()));
            return;
        }

        // mFileRealLength is the whole file size and mHttpContentLength is this body's length, so
        // a range response for a 1000-byte file with 400 bytes already saved gives 1000 and 600.
        mFileRealLength = parseContentLength(response);
        mHttpContentLength = response.body().contentLength();

        DownloadConfig.logger.log(TAG, "[" + "mFileRealLength/mHttpContentLength" + "][" + mFileRealLength + "/" + mHttpContentLength + "]");

        DownloadRecord record = new DownloadRecord(getTask().getContext());
        // Stays 1 unless a write or close exception clears it; the finally block uses it to decide
        // whether onComplete runs.
        int isComplete = 1;

        long recordOfFileSize = 0;
        long recordOfWrite = 0;
        JSONObject recordFileJson = record.getRecord(call.getKey());
        // Without a record, a new one starts at write 0, so the file is written from offset 0.
        if (null == recordFileJson) {
            recordOfFileSize = mFileRealLength;
            recordOfWrite = 0L;
            record.insertRecord(call.getKey(), mFileRealLength, recordOfWrite);
        } else {
            recordOfFileSize = recordFileJson.optLong("filesize", 0);
            recordOfWrite = recordFileJson.optLong("write", 0L);

            DownloadConfig.logger.log(TAG, "[" + "recordOfFileSize/recordOfWrite" + "][" + recordOfFileSize + "/" + recordOfWrite + "]");

            String CallBackExceptionMsg = null;
            // The first matching test wins. The last two tests are only reached when the recorded
            // size equals the server size, so they fire only when both are negative.
            if (recordOfWrite > recordOfFileSize) {
                //已下载的大小超过了空间文件总大小 非法数据
                CallBackExceptionMsg = "recordOfWrite is Large than recordOfFileSize";
            } else if (recordOfFileSize != mFileRealLength) {
                //记录的文件大小与服务器返回的文件大小不一致
                CallBackExceptionMsg = "recordOfWrite is not equal httpFileSize";
            } else if (recordOfFileSize < 0) {
                //不确定情况
                CallBackExceptionMsg = "recordOfFileSize is invalid";
            } else if (mFileRealLength < 0) {
                //不确定情况
                CallBackExceptionMsg = "httpFileSize is invalid";
            }

            if (!TextUtils.isEmpty(CallBackExceptionMsg)) {
                // The bad record is removed and committed before the error is reported, so the
                // next attempt finds no record and writes from offset 0.
                record.removeRecord(call.getKey());
                record.commit();
                closeResponse(response);
                onError(getTask(), response.code(), new Exception("FileCallBackException[" + CallBackExceptionMsg + "]" +
                        "[" + "mFileRealLength/mHttpContentLength/recordOfFileSize/recordOfWrite" + "][" + mFileRealLength + "/" + mHttpContentLength + "/" + recordOfFileSize + "/" + recordOfWrite + "]"));
                return;
            }
        }

        //根据返回流并将其写入filePath指定的文件中
        byte[] buffer = new byte[getBufferSize()];
        RandomAccessFile output = null;
        try {
            if (!DownloadFiles.exists(getFilePath())) {
                DownloadFiles.createFile(getFilePath());
            }

            File file = new File(getFilePath());
            output = new RandomAccessFile(file, "rw");
            // Seeking to the recorded write count keeps the bytes already saved; the body is
            // written after them.
            output.seek(recordOfWrite); //设置起点
            DownloadConfig.logger.log(TAG, "RandomAccessFile " + "Seek to :" + recordOfWrite);

            onResume(mFileRealLength, mHttpContentLength);    //回调处理数据
            // Counts only this response, so the record stores recordOfWrite plus it: 400 recorded
            // and 250 read stores 650, while onProgress receives 250.
            mBytesWritten = 0;
            while (true) {
                int len = response.body().source().read(buffer);
                // A negative read means end of stream and ends the loop.
                if (len <= 0) {
                    break;
                }
                output.write(buffer, 0, len);
                mBytesWritten = mBytesWritten + len;

                // Updating after every buffer leaves the offset of the last completed write in the
                // record if the transfer is interrupted, and the next response seeks there.
                record.updateRecord(call.getKey(), mFileRealLength, recordOfWrite + mBytesWritten);  //每次写文件之后更新一次记录

                onProgress(mFileRealLength, mHttpContentLength, mBytesWritten);  //用于回调调用
            }
        } catch (FileNotFoundException e) {
            isComplete = 0;
            onError(getTask(), response.code(), e);
        } catch (IOException e) {
            isComplete = 0;
            // An IOException while the task is paused goes to onRestore with the counts so far
            // instead of onError; isComplete is still cleared.
            if (null == getTask() || !getTask().isPaused()) {//如果下载已暂停 则不回调error 只会调用到restore
                onError(getTask(), response.code(), e);
            } else {//下载暂停了
                onRestore(mFileRealLength, mHttpContentLength, mBytesWritten);
            }
        } finally {
            // Runs on every path after the buffer is allocated, so the response and the file are
            // closed even after an exception.
            closeResponse(response);

            try {
                if (null != output) {
                    output.close();
                }
            } catch (IOException e) {
                isComplete = 0;
                onError(getTask(), response.code(), e);
            }

            JSONObject recordJson = record.getRecord(call.getKey());
            //如果状态文件已存在 且 当前已下载大小与文件总大小相同 表示下载完成
            if (null != recordJson && recordJson.optLong("filesize", -1) == recordJson.optLong("write", -2)) {//表示下载完成
                DownloadConfig.logger.log(TAG, "File Download Finish : " + call.getKey());
                record.removeRecord(call.getKey());
            }
            record.commit();

            // This depends only on isComplete, not on whether the finished check above matched.
            if (isComplete == 1) {
                onComplete(mFileRealLength, mHttpContentLength, mBytesWritten);
            }
        }
    }

    /**
     * For example, a Content-Range of "bytes 400-999/1000" returns 1000.
     */
    private long parseContentLength(Response response) {
        String contentLength = null;
        // Without a Range request header the size comes from Content-Length; with one, it is the
        // total after "/" in Content-Range. A missing header or an unknown total ("*") gives -1.
        if (null == response.request().header("Range")) {//非断点续传请求
            contentLength = response.header("Content-Length");
            if (contentLength != null) {
                return Long.valueOf(contentLength);
            }
        } else {//断点续传请求
            contentLength = response.header("Content-Range");
            if (null != contentLength && contentLength.contains("/") && !contentLength.endsWith("/*")) {
                contentLength = contentLength.substring(contentLength.indexOf("/") + 1, contentLength.length());
                return Long.valueOf(contentLength);
            }
        }
        return UNKNOWN_LENGTH;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * The buffer is allocated once per response, so a new size takes effect at the next
     * onResponse.
     */
    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Called once per response, after the file is opened and positioned and before the first chunk
     * is read.
     */
    public abstract void onResume(long realLength, long contentLength);

    public void onRestore(long realLength, long contentLength, long bytesWritten) {
    }

    public abstract void onProgress(long realLength, long contentLength, long bytesWritten);

    public abstract void onComplete(long realLength, long contentLength, long bytesWritten);

    public abstract void onError(DownloadTask task, int code, Exception e);

    /**
     * Close exceptions are ignored so that cleanup never triggers a further callback.
     */
    private void closeResponse(Response response) {
        if (response != null) {
            try {
                response.close();
            } catch (Exception e) {
            }
        }
    }

}
