/*
 * Fetches one file over HTTP into BackGroundsActivity.backgroundDir and reports back on the UI
 * thread. download posts onStarted, then a new thread copies the response body to disk. Success
 * posts onFinished; failure deletes the partial file and shows a toast. Each call starts its own
 * thread, so overlapping calls run at the same time.
 */
package evsatec.net.download;

import android.app.Activity;
import android.widget.Toast;

import evsatec.gallery.vault.R;

import solneto.applock.BackGroundsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a lock background into BackGroundsActivity.backgroundDir, named after the URL's file
 * name, off the UI thread; the callback runs on the UI thread.
 */
public class BackgroundSetter {

    /**
     * Both methods are only called on the activity's UI thread.
     */
    public interface Callback {
        void onStarted();

        void onFinished();
    }

    private final Activity activity;
    private final Callback callback;

    public BackgroundSetter(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void download(final String url) {
        // Posted rather than called directly, so onStarted runs on the UI thread whichever thread
        // calls download.
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                BackgroundSetter.this.callback.onStarted();
            }
        });
        new Thread(new Runnable() {
            public void run() {
                // The same name BackGroundsActivity's onFinished gives the downloaded item
                final File target = new File(BackGroundsActivity.backgroundDir, new File(url).getName());
                // Set only after the whole body is written and both streams are closed.
                boolean done = false;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(target);
                    // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    out.close();
                    in.close();
                    done = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any error, including a failed connection, deletes the target so no partial
                    // file is left under the background's name.
                    target.delete();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // A final copy, because the anonymous Runnable below can only capture final
                // locals.
                final boolean finished = done;
                BackgroundSetter.this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (finished) {
                            BackgroundSetter.this.callback.onFinished();
                        } else {
                            Toast.makeText(BackgroundSetter.this.activity, R.string.lock_download_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }
}
