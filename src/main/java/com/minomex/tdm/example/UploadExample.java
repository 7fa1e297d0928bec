/*
 * Command-line demo that registers uploads with the shared observer and prints every result it
 * reports.
 */
package com.minomex.tdm.example;

import com.minomex.tdm.ITDataMasterCallback;
import com.minomex.tdm.bridge.COSFileUploadObserver;

/**
 * Registers each "srcID eventName fileName" triple given as arguments and prints each result as it
 * arrives. The observer thread keeps the process up until nothing is pending and the queue is idle.
 */
public class UploadExample {
    public static void main(String[] args) {
        ITDataMasterCallback callback = new ITDataMasterCallback() {
            public void OnFileNotify(int srcID, String eventName, String fileName, int result) {
                System.out.println("srcID=" + srcID + " eventName=" + eventName + " fileName=" + fileName + " result=" + result);
            }
        };

        // Steps three arguments at a time, and the i + 2 < args.length bound drops an incomplete
        // group at the end, so seven arguments register two uploads and the last one is ignored.
        for (int i = 0; i + 2 < args.length; i += 3) {
            COSFileUploadObserver.getInstance().Add(Integer.parseInt(args[i]), args[i + 1], args[i + 2], callback);
        }
    }
}
