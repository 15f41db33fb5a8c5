/*
 * Writes a bitmap to a file as PNG, then uploads that file with the fragment's share parameters
 * through the server's registersend call and deletes it once the request returns. The file and
 * network work block the calling thread. A failed write or request is swallowed, and in either
 * case the file is kept.
 */
package com.symerex.android.instachat;

import android.graphics.Bitmap;

import com.sydavia.android.lib.servercommunication.AuthException;
import com.sydavia.android.lib.servercommunication.AuthRequirement;
import com.sydavia.android.lib.servercommunication.NetworkException;
import com.sydavia.android.lib.servercommunication.RequestException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.SortedMap;

class SaveImageTask implements Runnable {

    final EditImageFragment fragment;
    final File file;
    final Bitmap bitmap;

    SaveImageTask(EditImageFragment editImageFragment, File file, Bitmap b) {
        fragment = editImageFragment;
        this.file = file;
        bitmap = b;
    }

    @Override
    public void run() {
        try {
            FileOutputStream fos = new FileOutputStream(this.file);
            try {
                fos.write(AppUtils.toPngBytes(bitmap));
            } finally {
                // Closing in finally releases the stream even when the write throws.
                fos.close();
            }
            // share image with server
            SortedMap<String, String> params = fragment.getShareParams();
            try {
                ((MainActivity) fragment.getActivity()).serverClient.requestJson("app.instachat.registersend", AuthRequirement.NOT_REQUIRED, params, file.getAbsolutePath());
                // delete the file after sending it to the server
                file.delete();
            } catch (RequestException e) {
            } catch (AuthException e) {
            } catch (NetworkException e) {
            }
        } catch (IOException e) {

        }
    }
}
