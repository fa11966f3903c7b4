/*
 * Lets the user choose a lock-screen background from bundled assets, files already stored under
 * the app's BackGround directory, a remote list fetched on a background thread, or a gallery image
 * passed through a crop screen. All choices shown in the grid come from one backgrounds list that
 * backs the adapter. Tapping a local item decodes a scaled bitmap, and SaveBackgroundTask writes
 * it as lock_bg.jpg in the files directory. Tapping a remote item starts a download; its callback
 * rewrites that entry to a local path, so a second tap saves it.
 */
package solneto.applock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import evsatec.ads.AdHelper;
import evsatec.net.download.BackgroundSetter;
import evsatec.gallery.vault.CropBgActivity;
import evsatec.gallery.vault.R;
import evsatec.gallery.vault.RemoteDataService;
import evsatec.gallery.vault.VaultMarker;
import solneto.applock.AppListAdapter.BackgroundItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class BackGroundsActivity extends Activity implements
        AdapterView.OnItemClickListener, VaultMarker {

    /**
     * Stays null if construction fails in onCreate, which is why onPostExecute checks it before
     * use.
     */
    private InterstitialAd interstitialAd;

    /**
     * Compresses the chosen bitmap on a worker thread, then reports and closes the screen on the
     * main thread.
     */
    class SaveBackgroundTask extends AsyncTask<Void, Void, Void> {
        private final Bitmap bitmap;
        /**
         * Written in doInBackground and read in onPostExecute; it stays false if opening the file
         * or compressing throws.
         */
        private boolean saved;

        SaveBackgroundTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        protected void onPreExecute() {
            Toast.makeText(BackGroundsActivity.this, "Saving..", Toast.LENGTH_SHORT).show();

        };

        protected Void doInBackground(Void... params) {
            // Each save overwrites the same lock_bg.jpg, and try-with-resources closes the stream
            // even on failure.
            try (OutputStream outStream = new FileOutputStream(new File(getFilesDir()
                        + "/lock_bg.jpg"))) {
                // Quality 100 keeps the JPEG at maximum quality.
                saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);

            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            // A failed write keeps the screen open, so no success is reported.
            if (!saved)
                return;
            Toast.makeText(BackGroundsActivity.this,
                    "Lock Background has been set", Toast.LENGTH_LONG).show();

            // When opened from the lock screen, RESULT_OK is returned to the caller; otherwise
            // only a toast is shown.
            if (fromLock)
                setResult(Activity.RESULT_OK, new Intent());
            else
                Toast.makeText(getApplicationContext(),
                        "Applock background changed", Toast.LENGTH_LONG)
                        .show();
            finish();
            // The interstitial shows only if it has already finished loading; nothing waits for
            // it.
            if (interstitialAd != null) {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }
        };
    }

    class PickImageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // The chosen image comes back to onActivityResult under SELECT_PICTURE.
            startActivityForResult(intent, SELECT_PICTURE);
        }
    }

    class BackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    }

    /**
     * Grid order is assets first, then stored files, then remote items appended later; onItemClick
     * and SetBackgroundCallback index this list by grid position.
     */
    ArrayList<BackgroundItem> backgrounds = new ArrayList<BackgroundItem>();
    AppListAdapter adapter;
    /**
     * Also handed to the adapter; the asset URIs built in onCreate hard-code the same bg folder.
     */
    String assetDir;

    /**
     * Read from the "fromLock" intent extra; it hides the gallery button and changes what a
     * successful save reports.
     */
    boolean fromLock;
    /**
     * Set in onCreate and used by addBackgrounds and SetBackgroundCallback to build local paths.
     */
    public static String backgroundDir;
    /**
     * Holds the absolute paths of files found in backgroundDir when the screen opens; files
     * downloaded later in the session are not added.
     */
    ArrayList<String> existingPaths = new ArrayList<String>();
    private static final int SELECT_PICTURE = 1001;

    private VaultMarker listener = new EmptyListener();

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_back_grounds);

        // start ads

        try {
            // Ad failures are swallowed so the screen still works without ads.
            AdRequest adRequest = new AdRequest.Builder().build();
            AdView adView = (AdView) findViewById(R.id.adView);
            adView.loadAd(adRequest);
        } catch (Exception ex) {
        }

        findViewById(R.id.head).setBackgroundColor(
                this.getResources().getColor(R.color.toolbar_color_unselected));

        prefs = PreferenceManager.getDefaultSharedPreferences(this
                .getApplicationContext());
        prefsEditor = prefs.edit();

        try {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(this.getResources().getString(R.string.full));
            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            interstitialAd.loadAd(adRequest);
        } catch (Exception ex) {
        }

        final AdHelper adHelper = new AdHelper();

        Handler handler = new Handler();
        // AdHelper is shown 1000 ms after creation through a main-thread Handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adHelper.show(BackGroundsActivity.this);
            }
        }, 1000);

        // finnish add

        fromLock = getIntent().getBooleanExtra("fromLock", false);

        AppLockUtils.applyNightMode(findViewById(R.id.viewNightMode));
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Stored in static fields so onItemClick can decode bitmaps scaled to the screen.
        AppLockUtils.screenWidth = displaymetrics.widthPixels;
        AppLockUtils.screenHeight = displaymetrics.heightPixels;

        assetDir = "bg";
        TextView gallery = (TextView) findViewById(R.id.textView1);
        GridView grid = (GridView) findViewById(R.id.gridView1);

        String[] images = null;
        try {
            images = getAssets().list(assetDir);
            for (String image : images) {
                backgrounds.add(new BackgroundItem(
                        "file:///android_asset/bg/" + image, null,
                        true));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        backgroundDir = getFilesDir().getAbsolutePath() + "/" + "BackGround";
        File backgroundDirFile = new File(backgroundDir);
        // The directory is created first so that it exists before its files are listed.
        if (!backgroundDirFile.exists())
            backgroundDirFile.mkdirs();

        // Each stored file is both shown and recorded, so remote duplicates can be skipped later.
        for (File file : backgroundDirFile.listFiles()) {
            existingPaths.add(file.getAbsolutePath());
            backgrounds.add(new BackgroundItem(file.getAbsolutePath(), null,
                    true));
        }

        adapter = new AppListAdapter(this, backgrounds, assetDir);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
        // The fetch runs off the main thread, and the results are posted back with runOnUiThread
        // because the list backs the adapter. When there is no connection, nothing is fetched.
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (isNetworkConnected()) {
                    final ArrayList<BackgroundItem> remoteBackgrounds = new RemoteDataService()
                            .fetchBackgrounds(BackGroundsActivity.this);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            addBackgrounds(remoteBackgrounds);
                        }
                    });
                }
            }
        }).start();
        findViewById(R.id.rlBack).setOnClickListener(new BackClickListener());

        // From the lock screen only built-in and downloaded backgrounds are offered.
        if (fromLock)
            findViewById(R.id.rlBtnGallery).setVisibility(View.GONE);
        else
            findViewById(R.id.rlBtnGallery).setOnClickListener(
                    new PickImageClickListener());

    }

    /**
     * Returns false when there is no active network, or when the active one is not connected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null)
            return false;
        return ni.isConnected();
    }

    /**
     * Looks up the DATA column for the URI and returns the first row's value. If the query gives
     * no cursor, it falls back to uri.getPath(); a null URI gives null.
     */
    public String getPathFromUri(Uri uri) {
        if (uri == null)
            return null;
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        return uri.getPath();
    }

    public void saveLockBackground(Bitmap bm) {

        // Returns at once; saving and closing the screen happen when the task finishes.
        new SaveBackgroundTask(bm).execute();

    }

    /**
     * Remote items are skipped when a file with the same name was already stored. For example, a
     * remote path ending in sea.jpg is skipped if backgroundDir/sea.jpg is in existingPaths. Any
     * exception stops the loop, but the adapter is refreshed either way.
     */
    public void addBackgrounds(ArrayList<BackgroundItem> backgrounds) {
        try {

            for (BackgroundItem item : backgrounds) {
                File file = new File(item.path);

                if (!existingPaths.contains(backgroundDir + "/"
                        + file.getName()))
                    this.backgrounds.add(item);
            }
        } catch (Exception e) {
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent imageReturnedIntent) {

        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // A picked image goes to CropBgActivity under request 5565. If building that request
        // throws, an error toast is shown and the screen closes.
        if (resultCode == RESULT_OK && requestCode == SELECT_PICTURE) {
            if (imageReturnedIntent == null)
                return;
            try {
                Uri selectedImageUri = imageReturnedIntent.getData();
                String selectedImagePath = getPathFromUri(selectedImageUri);
                Intent intent = new Intent(getApplicationContext(),
                        CropBgActivity.class);
                intent.putExtra("path", selectedImagePath);
                startActivityForResult(intent, 5565);
                return;
            } catch (Exception e) {
            }
            Toast.makeText(BackGroundsActivity.this,
                    "Error setting gallry background\n try again",
                    Toast.LENGTH_LONG).show();
            finish();
        }
        // A successful crop only reports and closes; this screen does not save the lock background
        // itself here.
        if (requestCode == 5565 && resultCode == RESULT_OK) {
            Toast.makeText(BackGroundsActivity.this,
                    "Lock Background has been set", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        BackgroundItem item = backgrounds.get(position);
        // Remote items are only downloaded on the first tap; nothing is applied until the item is
        // tapped again.
        if (!item.isLocal) {
            // Each download's callback keeps its own position, so tapping another item before it
            // completes does not change which item it marks.
            BackgroundSetter setter = new BackgroundSetter(this,
                    new SetBackgroundCallback(position));
            setter.download(item.path);
        } else {
            // The decode target is 100 pixels shorter than the screen. On a 1080x1920 screen it is
            // 1080x1820, and asset paths lose their URI prefix first.
            Bitmap bitmap = item.path.contains("android_asset") ? AppLockUtils.loadAssetBitmap(
                    getApplicationContext(),
                    backgrounds.get(position).path.replace("file:///android_asset/", ""),
                    AppLockUtils.screenWidth, AppLockUtils.screenHeight - 100)
                    : AppLockUtils.loadFileBitmap(item.path, AppLockUtils.screenWidth,
                            AppLockUtils.screenHeight - 100);
            saveLockBackground(bitmap);
        }
    }

    /**
     * Marks one list entry as local once BackgroundSetter reports the download finished.
     */
    class SetBackgroundCallback implements BackgroundSetter.Callback {
        private final int selectedIndex;

        SetBackgroundCallback(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        @Override
        public void onStarted() {
            // Nothing needed
        }

        @Override
        public void onFinished() {
            // Rewrites the entry's path to backgroundDir plus the remote file name, for example
            // …/sea.jpg becomes <filesDir>/BackGround/sea.jpg, so the next tap takes the local
            // branch of onItemClick.
            BackgroundItem itemInProgress = backgrounds.get(selectedIndex);
            itemInProgress.isLocal = true;
            itemInProgress.path = backgroundDir + "/"
                    + new File(itemInProgress.path).getName();
            // The thumbnail is cleared before the grid refreshes.
            itemInProgress.thumbnail = null;
            adapter.notifyDataSetChanged();
            Toast.makeText(getApplicationContext(),
                    "Select again to apply background", Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Declares no members of its own; it is the default value of listener.
     */
    class EmptyListener implements VaultMarker {
    };

    @Override
    protected void onPause() {
        // Sets the animation for leaving this screen.
        this.overridePendingTransition(android.R.anim.fade_in,
                R.anim.slideout);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Sets the animation for entering this screen.
        this.overridePendingTransition(R.anim.activitychange,
                android.R.anim.fade_out);
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

}
