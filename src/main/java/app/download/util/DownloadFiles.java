/*
 * Static helpers that check whether a path exists and create an empty file with any missing parent
 * directories.
 */
package app.download.util;

import java.io.File;
import java.io.IOException;

/**
 * 下载文件操作
 */

public class DownloadFiles {

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    /**
     * 创建文件, 同时创建缺少的父目录
     */
    public static boolean createFile(String path) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (null != parent) {
            parent.mkdirs();
        }
        // Returns false, not an error, when the file already exists.
        return file.createNewFile();
    }
}
