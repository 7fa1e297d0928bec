/*
 * Tracks pending file uploads and delivers each upload's result to the callback registered for it.
 * Add stores a pending entry and, if none is running, starts a named background thread. That
 * thread polls the native layer for JSON result strings, parses each one, and matches it to a
 * pending entry by source ID, event name and file name. A matching entry is removed before its
 * callback runs. The set and the running flag are shared state, guarded by the class lock.
 */
package com.minomex.tdm.bridge;

import com.minomex.tdm.ITDataMasterCallback;
import com.minomex.tdm.system.TDMLog;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONObject;

public class COSFileUploadObserver {
    private Thread mThread = null;
    /**
     * Volatile, so Add can check it without the lock first; the check is repeated under the lock,
     * so at most one polling thread is started.
     */
    private volatile boolean mIsRunning = false;
    private static volatile COSFileUploadObserver mInstance = null;
    static { System.loadLibrary("tdm"); }

    /**
     * One pending upload, matched by source ID, event name and file name. Invalid arguments leave
     * the defaults, so srcID stays -1 and Add does not register it.
     */
    private class COSFileData {
        public int mSrcID = -1;
        public String mEventName = null;
        public String mFileName = null;
        public ITDataMasterCallback mCallback = null;

        COSFileData (int srcID, String eventName, String fileName, ITDataMasterCallback callback) {
            if (srcID <= 0 || eventName == null || eventName.isEmpty() || fileName == null || fileName.isEmpty())
            {
                TDMLog.Error("TDM", "fail, param is empty");
            }
            else
            {
                mSrcID = srcID;
                mEventName = eventName;
                mFileName = fileName;
                mCallback = callback;
            }
        }

        public boolean Equals(int srcID, String eventName, String fileName) {
            if (srcID <= 0 || eventName == null || eventName.isEmpty() || fileName == null || fileName.isEmpty())
            {
                return false;
            }

            return mSrcID == srcID && mEventName.equals(eventName) && mFileName.equals(fileName);
        }

        public boolean HasCallBack() {
            return mCallback != null;
        }
    }

    /**
     * Entries are compared by identity, because COSFileData does not override equals or hashCode,
     * so two adds with the same triple stay as two separate entries.
     */
    private HashSet<COSFileData> mObserverSet = new HashSet<COSFileData>();

    /**
     * Double-checked locking on the volatile field creates a single instance even when several
     * threads call this at once.
     */
    public static COSFileUploadObserver getInstance() {
        if (mInstance == null) {
            synchronized (COSFileUploadObserver.class) {
                if (mInstance == null) {
                    mInstance = new COSFileUploadObserver();
                }
            }
        }

        return mInstance;
    }

    private COSFileUploadObserver() {
    }

    public void Add(int srcID, String eventName, String fileName, ITDataMasterCallback callback) {
        synchronized (COSFileUploadObserver.class) {
            // Once more than 1000 entries are pending, new registrations are dropped with only a
            // log message.
            if (mObserverSet.size() > 1000) {
                TDMLog.Error("TDM", "file list more than 1000 times");
                return;
            }
        }

        COSFileData fileData = new COSFileData(srcID, eventName, fileName, callback);

        // Invalid arguments leave srcID at -1, so nothing is stored and no thread is started.
        if (fileData.mSrcID > 0)
        {
            synchronized (COSFileUploadObserver.class) {
                mObserverSet.add(fileData);
            }

            if(!mIsRunning) {
                synchronized (COSFileUploadObserver.class) {
                    if (!mIsRunning) {
                        mIsRunning = true;
                        mThread = new Thread() {
                            public void run() {
                                DoRun();
                            }
                        };
                        mThread.setName("TDM_File_Observer");
                        mThread.start();
                    }
                }
            }
        }
    }

    private void DoRun() {
        int loop = 0;
        // Counts empty polls left, at one second each, so the thread stops about 60 seconds after
        // the last result once nothing is pending.
        int waitTime = 60;

        // While entries are pending, waitTime may go below zero; it only ends the loop once the
        // set is empty.
        while (mObserverSet.size() > 0 || waitTime > 0)
        {
            String data = TDMGetUploadFileByCOSResult();

            try {
                if (data != null && !data.isEmpty())
                {
                    NotifyUploadJsonResult(data);

                    // successfully get file, reset the wait time
                    waitTime = 60;

                    ++loop;
                    // After each run of 1000 consecutive results, pauses one second so a steady
                    // stream does not keep the thread busy.
                    if (loop % 1000 == 0) {
                        Thread.sleep(1 * 1000);
                    }
                } else {
                    // An empty poll breaks the run of consecutive results, so the 1000-result
                    // count starts over.
                    loop = 0;
                    --waitTime;
                    Thread.sleep(1 * 1000);
                }
            } catch (Exception exception) {
                TDMLog.Error("TDM", "dorun error -> " + exception.getMessage());
            }
        }

        // Cleared under the same lock Add uses, so a later Add starts a new thread. An entry added
        // after the loop ended keeps the flag set and this thread polls again.
        boolean pending;
        synchronized (COSFileUploadObserver.class) {
            pending = mObserverSet.size() > 0;
            mIsRunning = pending;
        }
        if (pending) {
            DoRun();
        }
    }

    /**
     * Returns -1 if the string is not valid JSON or lacks any of the four keys, since getInt and
     * getString throw in that case. DoRun ignores the return value.
     */
    private int NotifyUploadJsonResult(String jsonData) {
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            int tdm_srcID = jsonObject.getInt("tdm_srcID");
            int tdm_result = jsonObject.getInt("tdm_result");
            String tdm_eventName = jsonObject.getString("tdm_eventName");
            String tdm_fileName = jsonObject.getString("tdm_fileName");

            return NotifyUploadResult(tdm_srcID, tdm_eventName, tdm_fileName, tdm_result);
        } catch (Exception exception) {
            TDMLog.Error("TDM", "read json error, " + exception.getMessage());
        }

        return -1;
    }

    /**
     * Returns -1 for invalid arguments, for no matching entry, or if the callback throws.
     * Otherwise it returns 0, including for a matched entry that has no callback.
     */
    public int NotifyUploadResult(int srcID, String eventName, String fileName, int result) {
        try {
            if (srcID <= 0 || eventName == null || eventName.isEmpty() || fileName == null || fileName.isEmpty())
            {
                TDMLog.Warning("TDM", "callback param is empty");
                return -1;
            }
            else
            {
                // The entry is removed before the callback runs, so a repeated result for the same
                // upload finds nothing and returns -1.
                COSFileData fileData = PopCOSFileData(srcID, eventName, fileName);
                if (fileData == null)
                {
                    return -1;
                }

                if (fileData.HasCallBack())
                {
                    // PopCOSFileData has already released the lock, so the callback runs without
                    // it held.
                    fileData.mCallback.OnFileNotify(srcID, eventName, fileName, result);
                }
            }
        } catch (Exception error) {
            TDMLog.Error("TDM", "callback error");
            return -1;
        }

        return 0;
    }

    /**
     * Removes and returns the first match in the set's iteration order; returning right after the
     * remove keeps the iterator from being advanced again.
     */
    private COSFileData PopCOSFileData(int srcID, String eventName, String fileName) {
        synchronized (COSFileUploadObserver.class) {
            Iterator<COSFileData> iterator = mObserverSet.iterator();
            while (iterator.hasNext()) {
                COSFileData fileData = iterator.next();
                if (fileData.Equals(srcID, eventName, fileName)) {
                    mObserverSet.remove(fileData);
                    return fileData;
                }
            }
        }

        return null;
    }

    /**
     * Backed by the "tdm" library loaded in the static block. An empty or null string means no
     * result is ready yet.
     */
    private native String TDMGetUploadFileByCOSResult();
}
