/*
 * Holds a replaceable static logger; the default Logger writes each message to Android's debug
 * log.
 */
package app.download.util;

import android.util.Log;

/**
 * 下载配置
 */

public class DownloadConfig {
    /**
     * 日志输出, 默认写入 android.util.Log
     */
    public static Logger logger = new Logger();

    public static class Logger {
        public void log(String tag, String msg) {
            Log.d(tag, msg);
        }
    }
}
