/*
 * Runs in the order AsyncTask sets. onPreExecute shows the dialog on the UI thread, doInBackground
 * copies and unpacks on a worker thread, and onPostExecute dismisses the dialog and calls the
 * listener back on the UI thread. The copy is named after the asset path, and everything is
 * extracted into the root of the files directory.
 */
package com.telbevan.screenedgelighthemeapp.borderdraw;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an asset into the app's files directory and unpacks the copy with zip4j, behind a
 * progress dialog the user cannot dismiss.
 */
public class ZipDownloadTask extends AsyncTask<Void, Void, Void> {

    /**
     * Must be able to show a dialog, such as an Activity, because onPreExecute builds a
     * ProgressDialog with it.
     */
    private Context context;
    private String assetPath;
    private String password;
    private Callback listener;

    private ProgressDialog progressDialog;

    public interface Callback {
        void onDone();
    }

    public ZipDownloadTask(Context context, String assetPath, String password, Callback listener) {
        this.context = context;
        this.assetPath = assetPath;
        this.password = password;
        this.listener = listener;
    }

    private File writeToFile(final InputStream input, final String target) {
        try {
            final File copy = new File(context.getFilesDir() + "/" + target);
            final OutputStream output = new FileOutputStream(copy);
            int bytesRead = 0;
            final byte[] buffer = new byte[1024];
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream. For
            // example, a 2500-byte asset is read as 1024, 1024 and 452 bytes.
            while ((bytesRead = input.read(buffer)) > 0) {
                output.write(buffer, 0, bytesRead);
            }
            output.close();
            input.close();

            return copy;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private boolean extractZip(String assetPath, String password, String targetPath) {
        final AssetManager assetManager = context.getAssets();

        try {
            // The copy's file name is the asset path itself, so the archive ends up next to its
            // extracted entries in the files directory.
            File file = writeToFile(assetManager.open(assetPath), targetPath);

            try {
                ZipFile zipFile = new ZipFile(file);

                // The password is read only when isEncrypted() returns true, so it may be null for
                // assets where it returns false.
                if (zipFile.isEncrypted()) {
                    zipFile.setPassword(password.toCharArray());
                }

                zipFile.extractAll(context.getFilesDir() + "/");

                return true;
            } catch (ZipException e) {
                e.printStackTrace();
            }

            return false;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The boolean result is not kept, so onPostExecute dismisses the dialog and calls onDone
        // whether or not extraction succeeded.
        extractZip(assetPath, password, assetPath);
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);

        progressDialog.dismiss();

        listener.onDone();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please wait preparing page");
        progressDialog.setCancelable(false);
        // Not cancelable, so back presses and outside taps cannot close it before onPostExecute
        // dismisses it.
        progressDialog.show();
    }
}
