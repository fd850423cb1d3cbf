/*
 * Callback run by checkCache when an upload pass ends.
 */
package com.cm.base.infoc.upload;

/** 上报结束的回调 */
public interface UploadCallback {
    void onUploadFinished();
}
