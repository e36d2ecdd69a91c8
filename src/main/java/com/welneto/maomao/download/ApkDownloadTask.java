/*
 * Runs a download in three phases. onPreExecute shows a horizontal progress dialog, and
 * doInBackground streams the url into a cache file while publishing percentages. onPostExecute or
 * onCancelled then closes the dialog and reports to the listener. On success the file is handed to
 * the package installer before the listener hears of it, and the dialog offers a cancel button
 * only when the update is not forced.
 */
package com.welneto.maomao.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.welneto.maomao.R;
import com.welneto.maomao.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new APK with a progress dialog, then hands it to the package installer. A forced
 * update cannot be cancelled.
 */
public class ApkDownloadTask extends AsyncTask<String, Integer, Boolean> {

    /**
     * Gets either the finish call, with the result and whether the update was forced, or the
     * cancel call, never both for one run.
     */
    public interface DownloadListener {
        void onDownloadFinished(boolean success, boolean forceUpdate);

        void onDownloadCancelled();
    }

    private final Context context;
    private final boolean forceUpdate;
    private final DownloadListener listener;
    private final File apkFile;
    private ProgressDialog progressDialog;

    public ApkDownloadTask(Context context, boolean forceUpdate, DownloadListener listener) {
        this.context = context;
        this.forceUpdate = forceUpdate;
        this.listener = listener;
        // Uses the external cache when available, else the internal cache; the fixed file name
        // means each run overwrites the last file.
        File dir = context.getExternalCacheDir() == null ? context.getCacheDir() : context.getExternalCacheDir();
        apkFile = new File(dir, "app_new.apk");
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(context.getString(R.string.downloading_new_version));
        // Back cannot close the dialog, so a forced update leaves the user no way to dismiss it.
        progressDialog.setCancelable(false);
        if (!forceUpdate) {
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling interrupts the worker, and the loop stops at its next
                            // read, deleting the partial file.
                            cancel(true);
                        }
                    });
        }
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // This is -1 when the server sends no length, in which case no progress is published.
            int total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(apkFile);
            byte[] buffer = new byte[8192];
            int read;
            long done = 0;
            while ((read = in.read(buffer)) != -1) {
                if (isCancelled()) {
                    out.close();
                    in.close();
                    apkFile.delete();
                    return false;
                }
                out.write(buffer, 0, read);
                done += read;
                if (total > 0) {
                    // done is a long, so done * 100 cannot overflow: 4096 of 8192 bytes gives 50.
                    publishProgress((int) (done * 100 / total));
                }
            }
            out.close();
            in.close();
            // An empty body counts as failure.
            return done > 0;
        } catch (Exception e) {
            Logger.error("ApkDownloadTask", "download failed: " + e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        progressDialog.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs only when the task was not cancelled; a non-200 reply, an exception or an empty
        // body all arrive here as false.
        progressDialog.dismiss();
        if (success) {
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            // The new-task flag lets a context that is not an activity start the installer.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(install);
        }
        listener.onDownloadFinished(success, forceUpdate);
    }

    @Override
    protected void onCancelled() {
        progressDialog.dismiss();
        listener.onDownloadCancelled();
    }
}
