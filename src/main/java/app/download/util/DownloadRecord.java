/*
 * Stores per-url download progress as JSON strings in a private SharedPreferences file, buffering
 * inserts, updates and removals in a per-instance map until commit. getRecord reads the buffer
 * first, so pending changes are visible to this instance only. commit applies every buffered
 * change through one editor and then empties the buffer.
 */
package app.download.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载记录: 以 key 存 {"filesize": 文件总大小, "write": 已写入大小}, 保存在 SharedPreferences 中.
 * 修改先留在本实例中 (getRecord 可见), commit() 后才写入.
 */

public class DownloadRecord {
    private static final String PREFERENCES_NAME = "download_record";

    private final SharedPreferences preferences;
    /**
     * 未提交的修改, 值为 null 表示删除
     */
    private final Map<String, String> changes = new HashMap<>();

    public DownloadRecord(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public JSONObject getRecord(String key) {
        // containsKey decides, not get: a pending removal is stored as null and must hide the
        // saved value rather than fall back to it.
        String value = changes.containsKey(key) ? changes.get(key) : preferences.getString(key, null);
        if (null == value) {
            return null;
        }
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            // A stored value that isn't valid JSON reads as no record.
            return null;
        }
    }

    public void insertRecord(String key, long filesize, long write) {
        // Insert and update write the same full record, so an existing entry is simply replaced.
        updateRecord(key, filesize, write);
    }

    public void updateRecord(String key, long filesize, long write) {
        try {
            changes.put(key, new JSONObject().put("filesize", filesize).put("write", write).toString());
        } catch (JSONException e) {
            DownloadConfig.logger.log("DownloadRecord", e.toString());
        }
    }

    public void removeRecord(String key) {
        changes.put(key, null);
    }

    public void commit() {
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, String> change : changes.entrySet()) {
            if (null == change.getValue()) {
                editor.remove(change.getKey());
            } else {
                editor.putString(change.getKey(), change.getValue());
            }
        }
        // commit() writes synchronously, so once it returns a new DownloadRecord instance already
        // sees the change.
        editor.commit();
        changes.clear();
    }
}
