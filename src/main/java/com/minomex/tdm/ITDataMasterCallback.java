/*
 * Defines the single method through which an upload's final result code reaches the caller.
 */
package com.minomex.tdm;

/**
 * Implemented by the library's caller, and handed to COSFileUploadObserver.Add to hear of an upload's result.
 */
public interface ITDataMasterCallback {
    void OnFileNotify(int srcID, String eventName, String fileName, int result);
}
