/*
 * Every given path is tried, and the callback gets true only if every delete succeeded.
 */
package com.eldevan.burungruak;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the callback on the main thread whether it worked.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onComplete(boolean ok);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        for (String path : paths) {
            // &= still calls delete every time, so one failure does not skip later paths; with no
            // paths the result stays true.
            ok &= new File(path).delete();
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        // Runs on the main thread after doInBackground; the callback must not be null.
        callback.onComplete(ok);
    }
}
