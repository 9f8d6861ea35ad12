/*
 * Exercises DownloadTask with a ResumableFileDownloadListener against a MockWebServer under
 * Robolectric. Each test checks the callback events, the bytes on disk and the record left in
 * SharedPreferences. A Recorder listener logs events as strings and releases a latch on
 * completion, on error or on a restore seen while paused. Helpers build reproducible random
 * bodies, 206 partial responses and pre-committed records. Records are read through fresh
 * DownloadRecord instances, so only committed state is checked.
 */
package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.download.resume.ResumableFileDownloadListener;
import app.download.util.DownloadRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    @Rule
    public final MockWebServer server = new MockWebServer();
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private String url;
    private File file;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        url = server.url("/a.bin").toString();
        // The subdirectory doesn't exist yet, so downloadsWholeFile passes only if the download
        // creates missing parent directories.
        file = new File(folder.getRoot(), "dir/a.bin");
    }

    @Test
    public void downloadsWholeFile() throws Exception {
        byte[] data = bytes(4000);
        server.enqueue(new MockResponse().setBody(new Buffer().write(data)));

        Recorder listener = download();

        // "restore 0" shows no earlier progress was found; the three completion numbers agree
        // because this one response carried the whole file.
        assertEquals(Arrays.asList("restore 0", "complete 4000 4000 4000"), listener.events);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // A finished download leaves no record behind.
        assertNull(new DownloadRecord(context).getRecord(url));
    }

    @Test
    public void resumesFromRecord() throws Exception {
        byte[] data = bytes(4000);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.copyOf(data, 1500));
        // The file holds the first 1500 bytes and the record says 1500 of 4000, so the task must
        // request bytes=1500- and append the remaining 2500.
        commitRecord(4000, 1500);
        server.enqueue(partial(data, 1500));

        Recorder listener = download();

        assertEquals("bytes=1500-", server.takeRequest().getHeader("Range"));
        // realLength is the full 4000, while contentLength and bytesWritten cover only this
        // response's 2500 bytes.
        assertEquals("complete 4000 2500 2500", listener.events.get(1));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        assertNull(new DownloadRecord(context).getRecord(url));
    }

    @Test
    public void errorsKeepOrDropRecord() throws Exception {
        commitRecord(4000, 1500);
        // A 404 is reported as error 404 and leaves the committed 4000/1500 record untouched, so a
        // later start can still resume.
        server.enqueue(new MockResponse().setResponseCode(404));
        assertEquals("error 404", download().events.get(1));
        JSONObject record = new DownloadRecord(context).getRecord(url);
        assertEquals(4000, record.getLong("filesize"));
        assertEquals(1500, record.getLong("write"));

        // The Content-Range total of 5000 disagrees with the recorded 4000, so this 206 is an
        // error and the record is dropped.
        server.enqueue(partial(bytes(5000), 1500));
        assertEquals("error 206", download().events.get(1));
        assertNull(new DownloadRecord(context).getRecord(url));

        // An unknown total ("*") in Content-Range is an invalid size, not a crash.
        commitRecord(4000, 1500);
        server.enqueue(partial(bytes(4000), 1500).setHeader("Content-Range", "bytes 1500-3999/*"));
        assertEquals("error 206", download().events.get(1));
        assertNull(new DownloadRecord(context).getRecord(url));
    }

    @Test
    public void pauseThenStartAgainFinishesFile() throws Exception {
        byte[] data = bytes(200000);
        // Throttling to 8192 bytes per 50 ms keeps the download running when the first onProgress
        // pauses it.
        server.enqueue(new MockResponse().setBody(new Buffer().write(data)).throttleBody(8192, 50, TimeUnit.MILLISECONDS));
        Recorder listener = new Recorder();
        listener.pauseOnProgress = true;
        DownloadTask task = new DownloadTask(context, url, listener);
        task.start();
        assertTrue(listener.end.await(10, TimeUnit.SECONDS));
        // Index 0 is the restore from the first start; index 1 is the restore sent after the
        // pause, carrying the bytes already on disk.
        String restore = listener.events.get(1);
        assertTrue(restore, restore.startsWith("restore "));
        long written = Long.parseLong(restore.substring("restore ".length()));
        JSONObject record = awaitCommittedRecord();
        assertEquals(200000, record.getLong("filesize"));
        // The committed write count must equal the restored count, so the second start resumes
        // exactly at the end of the file on disk.
        assertEquals(written, record.getLong("write"));

        // A new latch is needed because the paused restore already counted the first one down.
        listener.end = new CountDownLatch(1);
        server.enqueue(partial(data, (int) written));
        task.start();
        assertTrue(listener.end.await(10, TimeUnit.SECONDS));

        // The first request taken is the original full download; the second must carry the Range
        // header built from the committed record.
        server.takeRequest();
        assertEquals("bytes=" + written + "-", server.takeRequest().getHeader("Range"));
        long rest = 200000 - written;
        // If, say, 16384 bytes were written before the pause, the last event is "complete 200000
        // 183616 183616".
        assertEquals("complete 200000 " + rest + " " + rest, listener.events.get(listener.events.size() - 1));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        assertNull(new DownloadRecord(context).getRecord(url));
    }

    /**
     * Starts a new task with a fresh Recorder and fails the test if no ending event arrives within
     * 10 seconds.
     */
    private Recorder download() throws InterruptedException {
        Recorder listener = new Recorder();
        new DownloadTask(context, url, listener).start();
        assertTrue(listener.end.await(10, TimeUnit.SECONDS));
        return listener;
    }

    /**
     * Commits right away because the task reads through its own DownloadRecord instance, which
     * sees only committed state.
     */
    private void commitRecord(long filesize, long write) {
        DownloadRecord record = new DownloadRecord(context);
        record.insertRecord(url, filesize, write);
        record.commit();
    }

    /** The record is committed in the listener's finally block, just after onRestore. */
    private JSONObject awaitCommittedRecord() throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 seconds in all.
        for (int i = 0; i < 100; i++) {
            JSONObject record = new DownloadRecord(context).getRecord(url);
            if (null != record) {
                return record;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no record committed");
    }

    /**
     * Starting from 1500 of 4000 bytes, this gives Content-Range "bytes 1500-3999/4000" and a
     * 2500-byte body.
     */
    private static MockResponse partial(byte[] data, int from) {
        return new MockResponse().setResponseCode(206)
                .setHeader("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length)
                .setBody(new Buffer().write(data, from, data.length - from));
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Seeding with the size makes every body of a given size identical across calls, so a
        // resumed tail matches the first part.
        new Random(size).nextBytes(data);
        return data;
    }

    private class Recorder extends ResumableFileDownloadListener {
        /**
         * Synchronized because callbacks append on OkHttp threads while the test thread reads.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        /**
         * Volatile because the test swaps in a new latch between starts while callbacks count down
         * from another thread.
         */
        volatile CountDownLatch end = new CountDownLatch(1);
        boolean pauseOnProgress;

        Recorder() {
            super(file.getPath());
            setBufferSize(1024);
        }

        @Override
        public void onResume(long realLength, long contentLength) {
        }

        @Override
        public void onRestore(long realLength, long contentLength, long bytesWritten) {
            events.add("restore " + bytesWritten);
            // Only a restore seen while paused ends the wait; the restore at the start of a fresh
            // download does not.
            if (getTask().isPaused()) {
                end.countDown();
            }
        }

        @Override
        public void onProgress(long realLength, long contentLength, long bytesWritten) {
            if (pauseOnProgress) {
                // Cleared first so the task is paused once, not on every progress callback.
                pauseOnProgress = false;
                getTask().pause();
            }
        }

        @Override
        public void onComplete(long realLength, long contentLength, long bytesWritten) {
            events.add("complete " + realLength + " " + contentLength + " " + bytesWritten);
            end.countDown();
        }

        @Override
        public void onError(DownloadTask task, int code, Exception e) {
            events.add("error " + code);
            end.countDown();
        }
    }
}
