/*
 * Runs one real download of the url system property into the path in the file system property,
 * printing every listener callback. It blocks the test thread until the download completes or
 * fails.
 */
package app.download;

import app.download.resume.ResumableFileDownloadListener;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example, left out of the test run: downloads -Durl= to -Dfile= and prints the callbacks.
 * mvn -q test -Dtest=DownloadExample -Durl=http://127.0.0.1:8000/a.bin -Dfile=/tmp/a.bin
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    @Test
    public void download() throws InterruptedException {
        CountDownLatch end = new CountDownLatch(1);
        ResumableFileDownloadListener listener = new ResumableFileDownloadListener(System.getProperty("file")) {
            @Override
            public void onResume(long realLength, long contentLength) {
                System.out.println("resume " + realLength + " " + contentLength);
            }

            @Override
            public void onProgress(long realLength, long contentLength, long bytesWritten) {
                System.out.println("progress " + bytesWritten + "/" + contentLength);
            }

            @Override
            public void onComplete(long realLength, long contentLength, long bytesWritten) {
                System.out.println("complete " + realLength + " " + contentLength + " " + bytesWritten);
                // Success and error both count down the single latch, so whichever ends the
                // download releases the waiting thread.
                end.countDown();
            }

            @Override
            public void onError(DownloadTask task, int code, Exception e) {
                System.out.println("error " + code + " " + e.getMessage());
                end.countDown();
            }
        };
        // Robolectric's application context supplies the SharedPreferences that the download
        // record is kept in.
        new DownloadTask(RuntimeEnvironment.getApplication(), System.getProperty("url"), listener).start();
        // There is no timeout: if neither onComplete nor onError fires, the run waits
        // indefinitely.
        end.await();
    }
}
