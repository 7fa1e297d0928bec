/*
 * Tests the shared upload observer in two ways: appending JSON result lines to the queue file
 * named by TDM_COS_RESULTS and waiting for callbacks, and calling NotifyUploadResult directly to
 * check its return code. Each callback is recorded as a "srcID eventName fileName result" string
 * in a blocking queue, so the asserts compare text and can wait with a timeout. Every test uses
 * its own srcIDs because all tests share one observer instance.
 */
package com.minomex.tdm.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.minomex.tdm.ITDataMasterCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class COSFileUploadObserverTest {
    /**
     * The variable must be set before the class loads, since File throws NullPointerException for
     * a null path and every test would fail.
     */
    private static final File QUEUE = new File(System.getenv("TDM_COS_RESULTS"));
    private final BlockingQueue<String> mCalls = new LinkedBlockingQueue<String>();
    private final ITDataMasterCallback mCallback = new ITDataMasterCallback() {
        public void OnFileNotify(int srcID, String eventName, String fileName, int result) {
            mCalls.add(srcID + " " + eventName + " " + fileName + " " + result);
        }
    };
    private final COSFileUploadObserver mObserver = COSFileUploadObserver.getInstance();

    @BeforeClass
    public static void emptyQueue() throws IOException {
        new FileWriter(QUEUE).close();
    }

    private static void append(String line) throws IOException {
        // Opens the file in append mode so lines from earlier tests are kept, and each call adds
        // exactly one newline-terminated line.
        FileWriter writer = new FileWriter(QUEUE, true);
        writer.write(line + "\n");
        writer.close();
    }

    private static String result(int srcID, String eventName, String fileName, int result) {
        return "{\"tdm_srcID\":" + srcID + ",\"tdm_eventName\":\"" + eventName + "\",\"tdm_fileName\":\"" + fileName + "\",\"tdm_result\":" + result + "}";
    }

    private String nextCall() throws InterruptedException {
        // Waits up to 15 seconds for the observer thread, returning null on timeout so the assert
        // fails instead of hanging.
        return mCalls.poll(15, TimeUnit.SECONDS);
    }

    @Test
    public void resultFromQueueReachesItsCallback() throws Exception {
        mObserver.Add(11, "crash", "a.dmp", mCallback);
        append(result(11, "crash", "a.dmp", 3));
        assertEquals("11 crash a.dmp 3", nextCall());
        // A further 2-second wait shows that the single result line produced only one callback.
        assertNull(mCalls.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void badQueueLinesAreLoggedAndSkipped() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            mObserver.Add(12, "crash", "b.dmp", mCallback);
            append("not json");
            // Removing the tdm_result field leaves well-formed JSON that must still be rejected.
            append(result(12, "crash", "b.dmp", 0).replace(",\"tdm_result\":0", ""));
            append(result(12, "crash", "b.dmp", 7));
            assertEquals("12 crash b.dmp 7", nextCall());
        } finally {
            System.setErr(err);
        }
        // Counts matches of the log text: with limit -1 the trailing empty pieces are kept, so two
        // matches give three pieces, and three minus one is 2.
        assertEquals(2, log.toString().split("read json error", -1).length - 1);
    }

    @Test
    public void notifyUploadResultCallsBackOnceForEachPendingUpload() throws Exception {
        mObserver.Add(21, "crash", "a.dmp", mCallback);
        mObserver.Add(21, "crash", "b.dmp", mCallback);

        assertEquals(0, mObserver.NotifyUploadResult(21, "crash", "a.dmp", 5));
        assertEquals("21 crash a.dmp 5", mCalls.poll());
        // The first notification used up the registration, so a repeat finds nothing and no
        // callback runs.
        assertEquals(-1, mObserver.NotifyUploadResult(21, "crash", "a.dmp", 5));
        assertNull(mCalls.poll());

        assertEquals(0, mObserver.NotifyUploadResult(21, "crash", "b.dmp", 6));
        assertEquals("21 crash b.dmp 6", mCalls.poll());
    }

    @Test
    public void notifyUploadResultRefusesBadArgumentsUnknownUploadsAndThrowingCallbacks() {
        mObserver.Add(22, "crash", "a.dmp", mCallback);
        assertEquals(-1, mObserver.NotifyUploadResult(0, "crash", "a.dmp", 0));
        assertEquals(-1, mObserver.NotifyUploadResult(22, "", "a.dmp", 0));
        assertEquals(-1, mObserver.NotifyUploadResult(22, "crash", "other.dmp", 0));
        assertNull(mCalls.poll());

        mObserver.Add(23, "crash", "a.dmp", new ITDataMasterCallback() {
            public void OnFileNotify(int srcID, String eventName, String fileName, int result) {
                throw new IllegalStateException("callback fails");
            }
        });
        // An exception from the callback is expected to come back as -1 and not propagate.
        assertEquals(-1, mObserver.NotifyUploadResult(23, "crash", "a.dmp", 0));
    }
}
