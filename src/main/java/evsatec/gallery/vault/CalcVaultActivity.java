/*
 * Shows the files kept in a private app folder (filesDir/<audio_dir string>/<vaultFolder>) in a
 * grid and moves files into and out of that folder. The floating button opens a system picker with
 * request code 2001, and onActivityResult hands the result to HideUriTask on KitKat and later or
 * HidePathTask on older systems, which copy the bytes into the folder. A tap opens a bottom sheet
 * to open, share, delete or unhide one file, and a long press starts a multi-select action mode
 * for batch share, delete or unhide. Every task shares the progressDialog field, reports
 * percentages through publishProgress, and on finishing re-lists the folder and rebuilds the
 * adapter, because positions in the grid index straight into vaultFiles. When enabled in
 * preferences, an accelerometer listener reacts to the phone being turned face down by going home,
 * launching a saved app or opening a saved URL.
 */
package evsatec.gallery.vault;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

import solneto.applock.AppLockUtils;

@SuppressLint("NewApi")
public class CalcVaultActivity extends AppCompatActivity {

    Toolbar toolbar;
    ImageButton fab;
    ActionMode actionMode;
    RelativeLayout emptyLayout;
    /**
     * Either "audio" or "*"; picks the MIME type for batch sharing and is passed to every
     * GalleryAdapter that is built.
     */
    String mediaFilter;
    GridView gridView;
    GalleryAdapter adapter;
    /**
     * Set in onCreate from the "Type" extra; vaultFolder names the private subfolder, mediaType
     * names the subfolder on external storage that unhidden files are written to.
     */
    String vaultFolder, mediaType;
    File vaultDir;
    /**
     * Current listing of vaultDir; index i is grid position i, so it is replaced together with the
     * adapter after any change on disk.
     */
    File[] vaultFiles;
    /**
     * Shared by all four tasks: each creates a new dialog in onPreExecute and dismisses it in
     * refreshList.
     */
    ProgressDialog progressDialog;
    /**
     * Starts empty so the equalsIgnoreCase checks in onCreate work when the "Type" extra is
     * missing; that case falls into the file branch.
     */
    String contentType = "";
    String pendingUri = null;
    String pendingPath = null;
    String pendingLabel = null;
    /**
     * Position of the last tapped item, stored because the bottom sheet listener runs later and
     * reads vaultFiles[selectedIndex] then.
     */
    int selectedIndex = 0;
    /**
     * True from API 19 (KitKat), the same level that decides which hide task runs.
     */
    boolean modernApi = false;
    boolean decoyMode = false;
    String sortMode = "2";
    /**
     * Face-down action read from the "selectedPos" preference: 0 goes to the home screen, 1
     * launches a saved app, 2 opens a saved URL.
     */
    public int selectedAction;
    /**
     * Drives the contextual bar shown while items are multi-selected; its menu items act on every
     * position in the adapter's selection.
     */
    private ActionMode.Callback actionCallback = new ActionMode.Callback() {

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the adapter's selection removes the checked marks, and dropping the handle
            // lets toggleSelection start a fresh mode on the next long press.
            adapter.clearSelection();
            clearActionMode();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.action_menu_image, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_share:
                    // Private files can't be handed out as plain paths, so each one is wrapped in
                    // a FileProvider content URI under the authority "<package>.provider".
                    ArrayList<Uri> uris = new ArrayList<Uri>();
                    SparseBooleanArray selected = adapter.getSelectedItems();
                    // Each key of the selection array is a grid position, used directly as an
                    // index into vaultFiles.
                    for (int i = selected.size() - 1; i >= 0; i--) {

                        Uri uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", vaultFiles[selected.keyAt(i)]);
                        uris.add(uri);
                    }
                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Shared from VaultDroid android app.");
                    String mimeType = "*/*";
                    if (mediaFilter.equalsIgnoreCase("image"))
                        mimeType = "image/*";
                    else if (mediaFilter.equalsIgnoreCase("video"))
                        mimeType = "video/*";
                    else if (mediaFilter.equalsIgnoreCase("audio"))
                        mimeType = "audio/*";

                    sharingIntent.setType(mimeType);
                    sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    startActivity(sharingIntent);
                    // Finishing the mode calls onDestroyActionMode, which clears the adapter
                    // selection.
                    mode.finish();
                    clearActionMode();
                    return true;
                case R.id.menu_delete:
            /* Code for multiple selection */
                    SparseBooleanArray selectedItems = adapter.getSelectedItems();
                    // Deletes each selected file; the positions must be read before vaultFiles is
                    // replaced below, or they would point into the new listing.
                    for (int i = selectedItems.size() - 1; i >= 0; i--) {
                        vaultFiles[selectedItems.keyAt(i)].delete();
                    }
                    // Re-list the folder so the array and the new adapter reflect only the files
                    // that remain.
                    vaultDir = new File(getFilesDir().getAbsolutePath() + File.separator + getApplicationContext().getResources().getString(R.string.audio_dir) + File.separator + vaultFolder);
                    vaultFiles = vaultDir.listFiles();

                    adapter = new GalleryAdapter(CalcVaultActivity.this, vaultFiles, mediaFilter);
                    gridView.setAdapter(adapter);
                    // Shows the empty-folder layout only when nothing is left.
                    if (vaultFiles.length > 0)
                        emptyLayout.setVisibility(View.GONE);
                    else
                        emptyLayout.setVisibility(View.VISIBLE);
                    mode.finish();
                    clearActionMode();
                    return true;
                case R.id.menu_unhide:
                    // The task receives the adapter's selection array and works through its
                    // positions on a background thread.
                    UnhideSelectedTask unhideSelectedTask = new UnhideSelectedTask(adapter.getSelectedItems());
                    // An empty String array is passed because the task reads only the selection;
                    // it must be a String[] for the cast in doInBackground.
                    unhideSelectedTask.execute(new String[0]);
                    mode.finish();
                    clearActionMode();
                    return true;
                default:
                    // Unknown items also drop the handle and report the click as unhandled.
                    clearActionMode();
                    return false;
            }
        }

    };

    /**
     * Clears our handle to the action mode.
     */
    public void clearActionMode() {
        // Only forgets the reference; finishing the mode itself is left to the caller or the
        // framework.
        if (actionMode != null)
            actionMode = null;
    }

    /**
     * Toggles one position, starts the action mode on the first selected item and finishes it when
     * the last is cleared; with three items checked the title reads "3 selected".
     */
    private void toggleSelection(int position) {
        adapter.toggleSelection(position);
        boolean hasCheckedItems = adapter.getSelectedCount() > 0;

        if (hasCheckedItems && actionMode == null)
            // there are some selected items, start the actionMode
            actionMode = startSupportActionMode(actionCallback);
        else if (!hasCheckedItems && actionMode != null)
            // there no selected items, finish the actionMode
            actionMode.finish();

        if (actionMode != null)
            actionMode.setTitle(String.valueOf(adapter.getSelectedCount()) + " selected");
    }

    /**
     * Used only on systems older than KitKat to turn a picker result into a file path for
     * HidePathTask.
     */
    public String getRealPath(Uri contentUri) {
        Cursor cursor = null;
        // The six-argument query, which takes a cancellation signal, exists only from API 16, so
        // older systems use the five-argument form.
        if (Build.VERSION.SDK_INT >= 16) {
            cursor = getContentResolver().query(contentUri, null, null, null, null, null);
        } else {
            cursor = getContentResolver().query(contentUri, null, null, null, null);
        }

        // The DATA column holds a filesystem path for media-store URIs. When the provider returns
        // no row, no DATA column or a null path, the URI's own path is used instead.
        if (cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst();
            int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            String filePath = dataIndex < 0 ? null : cursor.getString(dataIndex);
            if (filePath != null)
                return filePath;
        }

        // Fallback when the query gives no path or a null cursor. This is only a real path for
        // file: URIs.
        return contentUri.getPath();
    }

    /**
     * Handles results from the picker started by the floating button; other request codes are
     * ignored.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2001:
                if (resultCode == RESULT_OK) {
                    // A picker can return OK with no intent, in which case nothing is hidden.
                    if (data == null)
                        return;

                    Uri uri = data.getData();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // The background task both reads the document and removes it through this
                        // URI, so read and write access is requested and persisted.
                        grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                        getContentResolver().takePersistableUriPermission(uri, takeFlags);
                        HideUriTask hideUriTask = new HideUriTask();
                        hideUriTask.execute(new Uri[]{uri});
                    } else {
                        // Older systems have no document provider path, so the URI is reduced to a
                        // file path and copied by HidePathTask.
                        String path = getRealPath(uri);
                        Log.i("J_PATH URI", " -- " + uri.getPath());
                        Log.i("J_PATH FUN", " -- " + path);
                        HidePathTask hidePathTask = new HidePathTask();
                        hidePathTask.execute(new String[]{path});
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vault);

        modernApi = Build.VERSION.SDK_INT >= 19;
        // Ad setup errors are swallowed so the vault screen still opens when the ad view or ad
        // library fails.
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            AdView mAdView = (AdView) findViewById(R.id.adView);
            mAdView.loadAd(adRequest); // start to load and display ads
        } catch (Exception e) {

        }

        // Night mode overlay
        nightModeView = findViewById(R.id.viewNightMode);
        AppLockUtils.applyNightMode(nightModeView);

        // Face down
        urlOpened = false;
        // Created here but registered only when the faceDown preference is on, both below and
        // again in onResume.
        faceDownListener = new FaceDownListener();

        // First get our SharePreferences for this context
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        //Set up an editor to modify this file
        prefsEditor = prefs.edit();

        // Check if Face Down is enabled in settings
        faceDownEnabled = prefs.getBoolean("faceDown", false);
        // Selected Action from settings
        selectedAction = prefs.getInt("selectedPos", 0);

        // The "Type" extra decides the mode; only a case-insensitive "Audio" selects the audio
        // folders.
        if (this.getIntent().hasExtra("Type"))
            contentType = this.getIntent().getStringExtra("Type");
        // For example, Type "Audio" with decoyMode false gives vaultFolder "audio" and filter
        // "audio"; any other value gives "file" and "*".
        if (contentType.equalsIgnoreCase("Audio")) {
            vaultFolder = decoyMode ? "fakeaudio" : "audio";
            mediaType = "audio";
            mediaFilter = "audio";
        } else {
            vaultFolder = decoyMode ? "fakefile" : "file";
            mediaType = "file";
            mediaFilter = "*";
        }


        // toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title is the raw extra, so it is blank when no "Type" was passed.
        toolbar.setTitle(contentType);
        toolbar.setTitleTextColor(getResources().getColor(R.color.text_clr));
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow_unpresed);

        fab = (ImageButton) findViewById(R.id.fab);
        gridView = (GridView) findViewById(R.id.gridview);
        emptyLayout = (RelativeLayout) findViewById(R.id.lout_no_files);

        // The folder is created if missing, because File.listFiles returns null for a path that is
        // not an existing directory.
        vaultDir = new File(getFilesDir().getAbsolutePath() + File.separator + getResources().getString(R.string.audio_dir) + File.separator + vaultFolder);
        if (!vaultDir.exists())
            vaultDir.mkdirs();

        vaultFiles = vaultDir.listFiles();

        // The adapter is built from the same array that the click handlers index into, keeping
        // positions and files aligned.
        adapter = new GalleryAdapter(CalcVaultActivity.this, vaultFiles, mediaFilter);
        gridView.setAdapter(adapter);
        // Returning true consumes the long press so it does not also fire the normal click
        // handler.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                toggleSelection(position);
                return true;
            }
        });

        if (vaultFiles.length > 0)
            emptyLayout.setVisibility(View.GONE);
        else
            emptyLayout.setVisibility(View.VISIBLE);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {

                // While selecting, taps extend or shrink the selection instead of opening the
                // options sheet.
                if (actionMode != null) {
                    toggleSelection(position);
                } else {
                    selectedIndex = position;
                    BottomSheet.Builder sheet = new BottomSheet.Builder(CalcVaultActivity.this, R.style.BottomSheet_Dialog1);
                    sheet.title("Option")
                            .sheet(R.menu.action_menu)
                            .listener(new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case R.id.menu_open:
                                            //Open the file
                                            Uri uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", vaultFiles[selectedIndex]);
                                            Intent openIntent = new Intent();
                                            openIntent.setAction(Intent.ACTION_VIEW);
                                            openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            if (Build.VERSION.SDK_INT >= 21)
                                                openIntent.setDataAndType(uri, getContentResolver().getType(uri));
                                            else
                                                openIntent.setDataAndType(uri, getContentResolver().getType(uri));
                                            // A device with no app for this type throws
                                            // ActivityNotFoundException, which is turned into a
                                            // toast.
                                            try {
                                                startActivity(openIntent);
                                            } catch (ActivityNotFoundException e) {
                                                Toast.makeText(CalcVaultActivity.this, "No application found to open this file.", Toast.LENGTH_LONG).show();
                                            }
                                            break;
                                        case R.id.menu_share:
                                            // Shares the single tapped file with a MIME type taken
                                            // from the provider for its content URI.
                                            Uri sUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", vaultFiles[selectedIndex]);
                                            Intent shareIntent = new Intent();
                                            shareIntent.setAction(Intent.ACTION_SEND);
                                            String mimeType = getContentResolver().getType(sUri);
                                            shareIntent.setType(mimeType);
                                            shareIntent.putExtra(Intent.EXTRA_STREAM, sUri);
                                            try {
                                                startActivity(shareIntent);
                                            } catch (ActivityNotFoundException e) {
                                                Toast.makeText(CalcVaultActivity.this, "No application found to open this file.", Toast.LENGTH_LONG).show();
                                            }
                                            break;
                                        case R.id.menu_delete:
                                            // Deletes the file and then re-lists the folder so
                                            // later taps index the new array.
                                            vaultFiles[selectedIndex].delete();

                                            vaultDir = new File(getFilesDir().getAbsolutePath() + File.separator + getResources().getString(R.string.audio_dir) + File.separator + vaultFolder);
                                            vaultFiles = vaultDir.listFiles();

                                            adapter = new GalleryAdapter(CalcVaultActivity.this, vaultFiles, mediaFilter);
                                            gridView.setAdapter(adapter);
                                            if (vaultFiles.length > 0)
                                                emptyLayout.setVisibility(View.GONE);
                                            else
                                                emptyLayout.setVisibility(View.VISIBLE);
                                            break;
                                        case R.id.menu_unhide:
                                            // The absolute path is the only input the task needs.
                                            UnhideFileTask unhideFileTask = new UnhideFileTask();
                                            unhideFileTask.execute(new String[]{vaultFiles[selectedIndex].getAbsolutePath()});
                                            break;
                                    }
                                }
                            }).show();
                }
            }
        });


        // KitKat and later use ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE so the result can be
        // opened as a stream and its permission persisted; older systems fall back to
        // ACTION_GET_CONTENT. Both use request code 2001.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (mediaFilter.equalsIgnoreCase("audio")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.setType("audio/*");
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        startActivityForResult(intent, 2001);
                        return;
                    }
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("audio/*");
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.setType("*/*");
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        startActivityForResult(intent, 2001);
                        return;
                    }
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                }
                startActivityForResult(intent, 2001);
            }
        });

        // Looks up the first accelerometer; errors here are ignored and leave sensor unset.
        try {
            mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            if (sensors.size() > 0) {
                // Success! There's a accelerometer.
                mHasAccelerometer = true;
                sensor = sensors.get(0);
            } else {
                // Failure! No accelerometer sensor exists.
                mHasAccelerometer = false;
            }
        } catch (Exception e) {

        }

        // Registration is only attempted when the face-down feature was on at creation time.
        if (faceDownEnabled)
            mSensorManager.registerListener(faceDownListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar back arrow closes the screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Empties the "temp<audio_dir>" folder on external storage; only its direct children are
        // deleted, and File.delete fails on non-empty subfolders.
        File dirFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "temp" + getResources().getString(R.string.audio_dir));
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        if (dirFile.isDirectory()) {
            String[] children = dirFile.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    new File(dirFile, children[i]).delete();
                }
            }
        }

        // Re-listing on resume picks up files that were added or removed while the screen was
        // paused.
        vaultDir = new File(getFilesDir().getAbsolutePath() + File.separator + getResources().getString(R.string.audio_dir) + File.separator + vaultFolder);
        vaultFiles = vaultDir.listFiles();

        adapter = new GalleryAdapter(CalcVaultActivity.this, vaultFiles, mediaFilter);
        gridView.setAdapter(adapter);

        if (vaultFiles.length > 0)
            emptyLayout.setVisibility(View.GONE);
        else
            emptyLayout.setVisibility(View.VISIBLE);

        // Register the listener
        if (faceDownEnabled)
            mSensorManager.registerListener(faceDownListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);

    }

    @Override
    protected void onStop() {

        // Unregistering here pairs with the registration in onResume, using the same
        // faceDownEnabled flag.
        super.onStop();
        // Be sure to unregister the sensor when the activity stops
        if (faceDownEnabled)
            mSensorManager.unregisterListener(faceDownListener);
    }

    /**
     * Moves every selected vault file to the public folder for this media type, deleting each
     * source after its copy completes.
     */
    private class UnhideSelectedTask extends AsyncTask {
        SparseBooleanArray selectedItems;

        public UnhideSelectedTask(SparseBooleanArray selectedItems) {
            this.selectedItems = selectedItems;
        }

        protected String unhideFiles(String... values) {
            // Positions are walked from last to first, each indexing vaultFiles as listed when the
            // task started.
            for (int i = selectedItems.size() - 1; i >= 0; i--) {

                String selectedItemPath = vaultFiles[selectedItems.keyAt(i)].getAbsolutePath();
                // Destination is <external storage>/<audio_dir>/<mediaType>/, for example
                // .../audio/ for the audio screen.
                String outputFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getResources().getString(R.string.audio_dir) + File.separator + mediaType + File.separator;
                // Splits at the last "/": "/data/.../audio/song.mp3" gives "song.mp3" and the
                // parent ".../audio/", which together rebuild the source path.
                String fileNameOnly = selectedItemPath.substring(selectedItemPath.lastIndexOf("/") + 1);
                String selectedItemParent = selectedItemPath.substring(0, selectedItemPath.lastIndexOf("/") + 1);
                InputStream in = null;
                OutputStream out = null;
                try {

                    File destFolder = new File(outputFolderPath);
                    if (!destFolder.exists())
                        destFolder.mkdirs();

                    // Source size in bytes, the base for the percentage.
                    long totalSize = (vaultFiles[selectedItems.keyAt(i)]).length();
                    in = new FileInputStream(selectedItemParent + fileNameOnly);
                    out = new FileOutputStream(outputFolderPath + fileNameOnly);
                    byte[] buf = new byte[1024];
                    int len;
                    long totalCount = 0;
                    while ((len = in.read(buf)) != -1) {
                        totalCount += len;
                        // Multiplying before dividing keeps precision in long arithmetic: for a
                        // 4096-byte file, the first 1024-byte read gives 1024*100/4096 = 25.
                        int progress = (int) ((totalCount * 100) / totalSize);
                        // Progress travels as a String and is parsed back to an int in
                        // updateProgress on the UI thread.
                        publishProgress(new String[]{progress + ""});
                        out.write(buf, 0, len);
                    }
                    out.flush();
                    out.close();
                    in.close();

                    // The scanner reads only file: URIs (its broadcast is exempt from the file-URI
                    // check from Android N), as in the single-file unhide.
                    Uri outputFileUri = Uri.fromFile(new File(outputFolderPath + fileNameOnly));

                    // Reached only when the copy and closes succeeded, so a failed copy leaves the
                    // vault file in place.
                    File sourceFile = new File(selectedItemParent + fileNameOnly);
                    sourceFile.delete();

                    //Tell the media scanner about the new file so that it is immediately available to the user.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(outputFileUri);
                    sendBroadcast(intent);

                } catch (FileNotFoundException ex) {
                    // Failures are logged and the loop moves on to the next selected file.
                    Log.e("tag", ex.getMessage());
                } catch (Exception ex) {
                    Log.e("tag", ex.getMessage());
                } finally {
                    // closeQuietly tolerates null and already-closed streams, covering both the
                    // success path and an early exception.
                    IOUtils.closeQuietly(in);
                    IOUtils.closeQuietly(out);
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread after the copies: closes the dialog and rebuilds the listing so
         * removed files disappear from the grid.
         */
        protected void refreshList(String data) {
            super.onPostExecute(data);
            progressDialog.dismiss();

            vaultDir = new File(getFilesDir().getAbsolutePath() + File.separator + getResources().getString(R.string.audio_dir) + File.separator + vaultFolder);
            vaultFiles = vaultDir.listFiles();

            adapter = new GalleryAdapter(CalcVaultActivity.this, vaultFiles, mediaFilter);
            gridView.setAdapter(adapter);

            if (vaultFiles.length > 0)
                emptyLayout.setVisibility(View.GONE);
            else
                emptyLayout.setVisibility(View.VISIBLE);
        }

        /**
         * Moves the horizontal bar to the percentage sent from the copy loop.
         */
        protected void updateProgress(String... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(Integer.parseInt(values[0]));
        }

        /**
         * The cast succeeds because execute was given a String[], which becomes the varargs array
         * itself.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return unhideFiles((String[]) params);
        }

        @Override
        protected void onPostExecute(Object data) {
            refreshList((String) data);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new non-cancelable dialog with a 0–100 horizontal bar is made for each run and
            // stored in the shared field.
            progressDialog = new ProgressDialog(CalcVaultActivity.this);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setTitle("Unhide " + contentType);
            progressDialog.setMessage("Unhiding " + contentType + ". Please wait...");
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((String[]) values);
        }
    }

    /**
     * Moves one vault file, given by absolute path in values[0], to the public folder for this
     * media type.
     */
    private class UnhideFileTask extends AsyncTask {

        protected String unhideFile(String... values) {
            String selectedItemPath = values[0];
            String outputFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getResources().getString(R.string.audio_dir) + File.separator + mediaType + File.separator;
            String fileNameOnly = selectedItemPath.substring(selectedItemPath.lastIndexOf("/") + 1);
            String selectedItemParent = selectedItemPath.substring(0, selectedItemPath.lastIndexOf("/") + 1);
            InputStream in = null;
            OutputStream out = null;
            try {

                File destFolder = new File(outputFolderPath);
                if (!destFolder.exists())
                    destFolder.mkdirs();

                // Size of the source file, the divisor for the percentage below.
                long totalSize = (new File(values[0])).length();
                in = new FileInputStream(selectedItemParent + fileNameOnly);
                out = new FileOutputStream(outputFolderPath + fileNameOnly);
                byte[] buf = new byte[1024];
                int len;
                long totalCount = 0;
                while ((len = in.read(buf)) != -1) {
                    totalCount += len;
                    // Same percentage formula as the batch task: 2048 of 8192 bytes copied gives
                    // 25.
                    int progress = (int) ((totalCount * 100) / totalSize);
                    publishProgress(new String[]{progress + ""});
                    out.write(buf, 0, len);
                }
                out.flush();
                out.close();
                in.close();

                // The source is removed only after the copy loop and stream closes have finished
                // without an exception.
                File sourceFile = new File(selectedItemParent + fileNameOnly);
                sourceFile.delete();

                // The scanner broadcast is given a file: URI for the new public copy.
                Uri outputFileUri = Uri.fromFile(new File(outputFolderPath + fileNameOnly));

                //Tell the media scanner about the new file so that it is immediately available to the user.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(outputFileUri);
                sendBroadcast(intent);

            } catch (FileNotFoundException ex) {
                // On failure the error is logged and the task still ends with a refreshed listing.
                Log.e("tag", ex.getMessage());
            } catch (Exception ex) {
                Log.e("tag", ex.getMessage());
            } finally {
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);
            }
            return null;
        }

        /**
         * Runs on the UI thread: closes the dialog and re-lists the folder so the unhidden file
         * leaves the grid.
         */
        protected void refreshList(String data) {
            super.onPostExecute(data);
            progressDialog.dismiss();

            vaultDir = new File(getFilesDir().getAbsolutePath() + File.separator + getResources().getString(R.string.audio_dir) + File.separator + vaultFolder);
            vaultFiles = vaultDir.listFiles();

            adapter = new GalleryAdapter(CalcVaultActivity.this, vaultFiles, mediaFilter);
            gridView.setAdapter(adapter);

            if (vaultFiles.length > 0)
                emptyLayout.setVisibility(View.GONE);
            else
                emptyLayout.setVisibility(View.VISIBLE);
        }

        /**
         * Parses the percentage string sent from the copy loop.
         */
        protected void updateProgress(String... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(Integer.parseInt(values[0]));
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The caller passes a String[] holding one path, so the cast holds.
            return unhideFile((String[]) params);
        }

        @Override
        protected void onPostExecute(Object data) {
            refreshList((String) data);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(CalcVaultActivity.this);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setTitle("Unhide " + contentType);
            progressDialog.setMessage("Unhiding " + contentType + ". Please wait...");
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((String[]) values);
        }
    }

    private class HideUriTask extends AsyncTask {

        /**
         * Copies a document URI into the vault and then removes the original through the provider.
         * It returns null, or a message when the document can't be opened, which onPostExecute
         * shows before it refreshes the list.
         */
        protected String hideUri(Uri... values) {
            // Only the first URI is handled; the caller passes exactly one.
            Uri uri = values[0];
            InputStream in = null;
            try {
                in = getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return "This file could not be opened.";
            }

            // Destination folder for this screen, ending in a separator so the file name can be
            // appended directly.
            String dest = getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + getResources().getString(R.string.audio_dir) + File.separator + vaultFolder + File.separator;

            // The copy runs only from KitKat on; the caller starts this task only on those
            // systems.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The query supplies the OpenableColumns.SIZE value used for progress.
                Cursor returnCursor = getContentResolver().query(uri, null, null, null, null, null);

                try {
                    // A cursor with no row ends the task with no copy and no message.
                    if (!returnCursor.moveToFirst())
                        return null;

                    // Only the last path segment of the path returned by AppStateChecker.getPath
                    // is kept, as the file name inside the vault; a null result ends the task
                    // below.
                    String selectedFileRealPath = AppStateChecker.getPath(getApplicationContext(), uri);
                    if (selectedFileRealPath != null)
                        selectedFileRealPath = selectedFileRealPath.substring(selectedFileRealPath.lastIndexOf("/") + 1);

                    // A null size leaves totalSize at 0, which turns off progress reporting in the
                    // loop.
                    int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                    long totalSize = 0;
                    if (!returnCursor.isNull(sizeIndex))
                        totalSize = Long.parseLong(returnCursor.getString(sizeIndex));

                    if (returnCursor != null)
                        returnCursor.close();

                    if (selectedFileRealPath == null)
                        return null;

                    File destFolder = new File(dest);
                    if (!destFolder.exists())
                        destFolder.mkdirs();

                    // The output stream is closed by try-with-resources as well as by the explicit
                    // close; closing twice has no further effect.
                    try (OutputStream out = new FileOutputStream(dest + selectedFileRealPath)) {
                        byte[] buf = new byte[1024];
                        int len;
                        long totalCount = 0;
                        while ((len = in.read(buf)) != -1) {
                            totalCount += len;
                            // The provider may not report a size
                            if (totalSize > 0) {
                                // With a reported size of 10000 bytes, the first 1024-byte chunk
                                // gives 1024*100/10000 = 10.
                                int progress = (int) ((totalCount * 100) / totalSize);
                                publishProgress(new String[]{progress + ""});
                            }
                            out.write(buf, 0, len);
                        }
                        out.flush();
                        out.close();
                        if (in != null)
                            in.close();

                        File sourceFile = new File(selectedFileRealPath);
                        sourceFile.delete();

                        // The original is removed through the provider only after the copy loop
                        // and the stream closes have finished. If a step before this throws, the
                        // source stays in place and the partial copy is dropped.
                        FileDeleter.deleteFile(getApplicationContext(), uri);
                    } catch (FileNotFoundException ex) {
                        Log.e("tag", "" + ex.getMessage());
                    } catch (Exception ex) {
                        Log.e("tag", "" + ex.getMessage());
                        new File(dest + selectedFileRealPath).delete();
                    } finally {
                        // Closes the input quietly on every path out of the copy.
                        IOUtils.closeQuietly(in);
                    }
                } catch (Throwable t) {
                    // Any other failure: release the cursor and give up silently
                    if (returnCursor != null)
                        returnCursor.close();
                }
            }

            return null;
        }

        /**
         * Runs on the UI thread: closes the dialog, shows any message returned by hideUri, then
         * rebuilds the listing.
         */
        protected void refreshList(String data) {
            super.onPostExecute(data);
            progressDialog.dismiss();
            // Only the "could not be opened" path returns a message; every other outcome is null.
            if (data != null)
                Toast.makeText(CalcVaultActivity.this, data, Toast.LENGTH_LONG).show();

            vaultDir = new File(getFilesDir().getAbsolutePath() + File.separator + getResources().getString(R.string.audio_dir) + File.separator + vaultFolder);
            vaultFiles = vaultDir.listFiles();

            adapter = new GalleryAdapter(CalcVaultActivity.this, vaultFiles, mediaFilter);
            gridView.setAdapter(adapter);

            if (vaultFiles.length > 0)
                emptyLayout.setVisibility(View.GONE);
            else
                emptyLayout.setVisibility(View.VISIBLE);
        }

        /**
         * Parses the percentage sent from the copy loop; no updates arrive when the provider gave
         * no size.
         */
        protected void updateProgress(String... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(Integer.parseInt(values[0]));
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The caller passes a Uri[] holding one URI, so the cast holds.
            return hideUri((Uri[]) params);
        }

        @Override
        protected void onPostExecute(Object data) {
            refreshList((String) data);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(CalcVaultActivity.this);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setTitle("Hide File");
            progressDialog.setMessage("Hiding Please wait...");
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((String[]) values);
        }
    }

    /**
     * Copies the file at a filesystem path, given in values[0], into the vault folder; used on
     * systems older than KitKat.
     */
    private class HidePathTask extends AsyncTask {

        protected String hideFile(String... values) {
            String selectedFileRealPath = values[0];
            String dest = getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + getResources().getString(R.string.audio_dir) + File.separator + vaultFolder + File.separator;
            // Splits at the last "/": "/sdcard/Music/a.mp3" gives "a.mp3" and "/sdcard/Music/";
            // the vault copy keeps the same name.
            String fileNameOnly = selectedFileRealPath.substring(selectedFileRealPath.lastIndexOf("/") + 1);
            String selectedItemParent = selectedFileRealPath.substring(0, selectedFileRealPath.lastIndexOf("/") + 1);
            Log.i("FILE_PATHS - ", "" + values[0]);
            Log.i("FILE_PATHS NAME - ", "" + fileNameOnly);
            Log.i("FILE_PATHS P - ", "" + selectedItemParent);
            InputStream in = null;
            OutputStream out = null;
            try {

                File destFolder = new File(dest);
                if (!destFolder.exists())
                    destFolder.mkdirs();

                // Size of the source file, the divisor for the percentage below.
                long totalSize = (new File(values[0])).length();
                in = new FileInputStream(selectedItemParent + fileNameOnly);
                out = new FileOutputStream(dest + fileNameOnly);
                byte[] buf = new byte[1024];
                int len;
                long totalCount = 0;
                while ((len = in.read(buf)) != -1) {
                    totalCount += len;
                    // Same percentage formula as the other tasks: 3072 of 6144 bytes gives 50.
                    int progress = (int) ((totalCount * 100) / totalSize);
                    publishProgress(new String[]{progress + ""});
                    out.write(buf, 0, len);
                }
                out.close();
                in.close();

            } catch (FileNotFoundException ex) {
                // Failures are logged and the task still ends with a refreshed listing.
                Log.e("tag", ex.getMessage());
            } catch (Exception ex) {
                Log.e("tag", ex.getMessage());
            } finally {
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);
            }
            return null;
        }

        /**
         * Runs on the UI thread: closes the dialog and re-lists the folder so the new copy appears
         * in the grid.
         */
        protected void refreshList(String data) {
            super.onPostExecute(data);
            progressDialog.dismiss();

            vaultDir = new File(getFilesDir().getAbsolutePath() + File.separator + getResources().getString(R.string.audio_dir) + File.separator + vaultFolder);
            vaultFiles = vaultDir.listFiles();

            adapter = new GalleryAdapter(CalcVaultActivity.this, vaultFiles, mediaFilter);
            gridView.setAdapter(adapter);

            if (vaultFiles.length > 0)
                emptyLayout.setVisibility(View.GONE);
            else
                emptyLayout.setVisibility(View.VISIBLE);
        }

        /**
         * Parses the percentage string sent from the copy loop.
         */
        protected void updateProgress(String... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(Integer.parseInt(values[0]));
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The caller passes a String[] holding one path, so the cast holds.
            return hideFile((String[]) params);
        }

        @Override
        protected void onPostExecute(Object data) {
            refreshList((String) data);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(CalcVaultActivity.this);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setTitle("Hide " + contentType);
            progressDialog.setMessage("Hiding " + contentType + ". Please wait...");
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((String[]) values);
        }
    }


    // face down task
    View nightModeView;
    /**
     * Default shared preferences, read in onCreate for the face-down settings, the saved package
     * name and the saved URL.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Read once in onCreate; the same value decides whether the listener is registered in onCreate
     * and onResume and unregistered in onStop.
     */
    boolean faceDownEnabled;
    SensorManager mSensorManager;
    boolean mHasAccelerometer;
    Sensor sensor;
    /**
     * Set on the first face-down reading; nothing in this class resets it, so the action fires at
     * most once per activity instance.
     */
    boolean faceDownTriggered;
    boolean urlOpened;
    String url;
    private SensorEventListener faceDownListener;

    /**
     * Watches the accelerometer's z axis and runs the action chosen in settings when the phone
     * lies screen down.
     */
    class FaceDownListener implements SensorEventListener {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // z is the acceleration along the axis through the screen; flat and face up it is near
            // +9.8, face down near -9.8, so -9.7 counts as face down while 5.0, a tilt, matches
            // neither band.
            float z = event.values[2];
            if (z > 9 && z < 10) {
                // Face up
            } else if (z > -10 && z < -9) {
                // Face down

                if (!faceDownTriggered) {
                    faceDownTriggered = true;

                    // Action 1 launches the app whose package name was saved under "Package_Name".
                    if (selectedAction == 1)
                        AppLockUtils.launchApp(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));
                    // Action 2 opens the URL saved under "URL_Name".
                    if (selectedAction == 2) {
                        // Open the saved URL
                        url = prefs.getString("URL_Name", null);
                        AppLockUtils.viewUrl(CalcVaultActivity.this, url);
                        urlOpened = true;
                        selectedAction = 2;
                    }
                    // Action 0, the default, brings up the home screen; FLAG_ACTIVITY_NEW_TASK is
                    // set on the home intent.
                    if (selectedAction == 0) {
                        // Home
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                    }

                }
            }
        }
    }

}
