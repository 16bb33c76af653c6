package com.torvevio.sharohkhan;

import android.os.AsyncTask;

import java.io.File;

// Deletes a file off the main thread and reports on the main thread whether it is gone
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface OnDeleteCompleteListener
    {
        void onDeleteComplete(boolean success);
    }

    public FileDeleteTask(OnDeleteCompleteListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used; any further paths are ignored.
        File file = new File(paths[0]);
        file.delete();
        // Success means the file is gone, so a path with no file also reports true.
        return !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean gone)
    {
        // Runs on the main thread.
        listener.onDeleteComplete(gone);
    }

    private final OnDeleteCompleteListener listener;
}
