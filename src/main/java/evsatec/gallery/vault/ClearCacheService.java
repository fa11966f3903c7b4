package evsatec.gallery.vault;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;

/**
 * Deletes the copies app.gallery.GalleryAdapter makes for sharing (in
 * <external storage>/Android/data/<package>/.noMedia); GalleryAdapter sets an alarm for it five
 * minutes after a share.
 */
public class ClearCacheService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        File shareFolder = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/.noMedia");
        File[] files = shareFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
