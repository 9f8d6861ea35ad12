/*
 * Saves any object to a file with Java serialization and reads it back. readFromFile returns null
 * when the file is absent or reading fails, and writeToFile returns false when writing fails.
 */
package app.serial;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 将Object存储缓存【耗时】
 */

public class ObjectFiles {

    /**
     * When the file does not exist, f stays null; the exception from closing it in finally is
     * caught and ignored.
     */
    public static Object readFromFile(String path) {
        FileInputStream f = null;
        try {
            File file = new File(path);
            if (file.exists()) {
                f = new FileInputStream(file);
                ObjectInputStream s = new ObjectInputStream(f);
                Object cacheObject = s.readObject();
                s.close();
                return cacheObject;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                f.close();
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * 写对象数据到文件存储
     *
     * @param filepath
     */
    public static boolean writeToFile(String filepath, Object object) {
        // A FileOutputStream empties an existing file first, so a failed write can leave a partial
        // or empty file.
        FileOutputStream f = null;
        try {
            File file = new File(filepath);
            f = new FileOutputStream(file);
            ObjectOutputStream s = new ObjectOutputStream(f);
            s.writeObject(object);
            s.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                f.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

}
