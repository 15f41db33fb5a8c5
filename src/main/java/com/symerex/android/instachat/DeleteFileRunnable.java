/*
 * Deletes one file when run; PhotoCaptureCallback runs it on a new thread, which keeps the
 * deletion off the UI thread. The result of delete is ignored.
 */
package com.symerex.android.instachat;

import java.io.File;

class DeleteFileRunnable implements Runnable {
    final PhotoCaptureCallback owner;
    final File file;

    DeleteFileRunnable(PhotoCaptureCallback photoCaptureCallback, File file) {
        owner = photoCaptureCallback;
        this.file = file;
    }

    @Override
    public void run() {
        file.delete();
    }
}
