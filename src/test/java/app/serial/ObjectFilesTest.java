/*
 * Checks ObjectFiles: an object written to a path reads back equal, reading a missing file gives
 * null, and writing to a directory path returns false instead of throwing.
 */
package app.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ObjectFilesTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writtenObjectReadsBack() {
        String path = new File(folder.getRoot(), "cache").getPath();
        ArrayList<String> object = new ArrayList<>(Arrays.asList("a", "b"));

        assertTrue(ObjectFiles.writeToFile(path, object));
        // assertEquals compares by contents, so the read must return an equal list, not
        // necessarily the same instance.
        assertEquals(object, ObjectFiles.readFromFile(path));
    }

    @Test
    public void absentFileAndFolderPathFail() {
        assertNull(ObjectFiles.readFromFile(new File(folder.getRoot(), "absent").getPath()));
        assertFalse(ObjectFiles.writeToFile(folder.getRoot().getPath(), "x"));
    }
}
