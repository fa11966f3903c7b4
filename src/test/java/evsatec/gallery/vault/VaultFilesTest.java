/*
 * Tests the file vault screen, CalcVaultActivity, and the image and video album pickers by
 * chaining real activities: each screen is built from the intent the previous one started, and
 * results are handed back with receiveResult. A VaultTest instance signs in as a returning user
 * and opens the vault, while its static helpers write files, idle background work and list vault
 * names. Before each test three text files are written into the app's CalculatorVault/file folder,
 * and FileProvider's static root cache is cleared before and after. Gallery is a content provider
 * over one in-memory SQLite table, registered under the MediaStore authority, so picking media can
 * copy files into the vault and delete their rows.
 */
package evsatec.gallery.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;

import evsatec.common.config.AppConfig;
import evsatec.multiImage.NewImageAlbumActivity;
import evsatec.multiImage.ImageItem;
import evsatec.multiImage.NewImagePhotoActivity;
import evsatec.multiVideo.NewVidePhotoActivity;
import evsatec.multiVideo.VideoAlbumAdapter;

/** The audio/file vault (item sheet, multi-selection); images and videos added through the album screens. */
@RunWith(RobolectricTestRunner.class)
public class VaultFilesTest {

    /**
     * Helper instance whose setup and vault-opening steps these tests reuse; it holds state across
     * the calls within one test.
     */
    private final VaultTest vaultTest = new VaultTest();
    /**
     * The vault's file folder that setup fills with three files.
     */
    private File files;

    @Before
    public void threeHiddenFiles() throws Exception {
        // Cleared before sign-in as well, so roots cached by an earlier test don't point the
        // provider at that test's directories.
        forgetProviderRoots();
        vaultTest.returningUser();
        files = new File(RuntimeEnvironment.getApplication().getFilesDir(), "CalculatorVault/file");
        for (String name : new String[] { "a.txt", "b.txt", "c.txt" })
            VaultTest.write(files, name, name);
    }

    @After
    public void restoreExecutor() throws Exception {
        // Resets Robolectric's paused AsyncTask handling that tests may have changed.
        ShadowPausedAsyncTask.reset();
        forgetProviderRoots();
    }

    /** FileProvider keeps its roots per authority across tests, though each test has its own dirs. */
    static void forgetProviderRoots() throws Exception {
        // Reads the private static sCache map of the support FileProvider by reflection; clearing
        // it makes the next URI request rebuild the roots from the current test's directories.
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Calculator, vault, `+`, Files: the file vault. */
    CalcVaultActivity fileVault() {
        // The add button starts ImportActivity for a result; its Files button then starts the file
        // vault with a plain start.
        MainActivity vault = vaultTest.openVault();
        vault.findViewById(R.id.add_btn).performClick();
        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class,
                shadowOf(vault).getNextStartedActivityForResult().intent).setup().get();
        importer.findViewById(R.id.btnFiles).performClick();
        return Robolectric.buildActivity(CalcVaultActivity.class, shadowOf(importer).getNextStartedActivity()).setup().get();
    }

    /** Taps the item, then the sheet's entry (open, share, delete, unhide); returns the item's file. */
    static File sheet(CalcVaultActivity screen, int position, int entry) {
        // The file is taken before the taps because delete and unhide move or remove it and the
        // grid reloads.
        File file = screen.vaultFiles[position];
        // Item clicks pass a null view and reuse the position as the id.
        screen.gridView.performItemClick(null, position, position);
        GridView items = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_gridview);
        items.performItemClick(null, entry, entry);
        // Idled so work the sheet entry posts has finished before the caller checks files and
        // counts.
        VaultTest.idle();
        return file;
    }

    static File unhidden(String name) {
        // Unhidden files land under CalculatorVault/file in external storage with their own name.
        return new File(Environment.getExternalStorageDirectory(), "CalculatorVault/file/" + name);
    }

    @Test
    public void itemSheetOpensSharesDeletesAndUnhides() throws Exception {
        CalcVaultActivity screen = fileVault();
        // The three files written in setup fill the grid.
        assertEquals(3, screen.gridView.getAdapter().getCount());

        File opened = sheet(screen, 0, 0);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // Opening gives a content URI under the app's .provider authority with a type derived from
        // the .txt name, and the file stays in place.
        assertEquals(screen.getPackageName() + ".provider", open.getData().getAuthority());
        assertEquals("text/plain", open.getType());
        assertTrue(opened.exists());

        sheet(screen, 0, 1);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing sends the same content URI that opening used.
        assertEquals(open.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Deleting the item at position 1 removes its file and leaves two items.
        File deleted = sheet(screen, 1, 2);
        assertFalse(deleted.exists());
        assertEquals(2, screen.gridView.getAdapter().getCount());

        // Unhiding the first remaining item moves its file out of the vault, leaving one.
        File hidden = sheet(screen, 0, 3);
        assertFalse(hidden.exists());
        assertTrue(unhidden(hidden.getName()).exists());
        assertEquals(1, screen.gridView.getAdapter().getCount());
    }

    @Test
    public void longPressSelectsSeveralToShareUnhideAndDelete() throws Exception {
        CalcVaultActivity screen = fileVault();
        // A long press starts the action mode with item 0 selected; a tap on item 2 then adds it,
        // giving two selected.
        screen.gridView.getOnItemLongClickListener().onItemLongClick(screen.gridView, null, 0, 0);
        screen.gridView.performItemClick(null, 2, 2);
        assertEquals("2 selected", screen.actionMode.getTitle().toString());
        screen.actionMode.getMenu().performIdentifierAction(R.id.menu_share, 0);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        // Sharing sends both URIs in one ACTION_SEND_MULTIPLE and then ends the action mode and
        // clears the selection.
        assertEquals(null, screen.actionMode);
        assertEquals(0, screen.adapter.getSelectedCount());

        // Names are taken before unhiding, since the array changes once the files are moved.
        String first = screen.vaultFiles[0].getName(), second = screen.vaultFiles[1].getName();
        screen.gridView.getOnItemLongClickListener().onItemLongClick(screen.gridView, null, 0, 0);
        screen.gridView.performItemClick(null, 1, 1);
        screen.actionMode.getMenu().performIdentifierAction(R.id.menu_unhide, 0);
        VaultTest.idle();
        assertTrue(unhidden(first).exists() && unhidden(second).exists());
        for (Intent scan : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            assertEquals("file", scan.getData().getScheme()); // the media scanner reads file: URIs only
        assertEquals(1, screen.gridView.getAdapter().getCount());

        screen.gridView.getOnItemLongClickListener().onItemLongClick(screen.gridView, null, 0, 0);
        screen.actionMode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        // Deleting the last selected item leaves the folder and the grid empty.
        assertEquals(0, files.list().length);
        assertEquals(0, screen.gridView.getAdapter().getCount());
    }

    /** A picked file whose copy can't be written stays in place; a row without a path gives the URI's own. */
    @Test
    public void aFailedCopyKeepsThePickedFileAndAPathlessRowGivesTheUriPath() throws Exception {
        // PickedFile is a VaultTest provider that serves this file as the picked content.
        VaultTest.PickedFile.file = VaultTest.write(new File(Environment.getExternalStorageDirectory(), "Music"), "s.mp3", "la");
        Robolectric.setupContentProvider(VaultTest.PickedFile.class, "picked.files");
        CalcVaultActivity screen = Robolectric.buildActivity(CalcVaultActivity.class).setup().get();
        File copy = new File(files, "s.mp3");
        // A write to /dev/full fails with no space left, so copying into the vault fails at this
        // name.
        java.nio.file.Files.createSymbolicLink(copy.toPath(), new File("/dev/full").toPath()); // storage full
        Uri picked = Uri.parse("content://picked.files/s");
        // Registers the stream that openInputStream returns for the picked URI.
        shadowOf(screen.getContentResolver()).registerInputStream(picked, new java.io.FileInputStream(VaultTest.PickedFile.file));
        // The add button starts a picker for a result, and the result carries the picked URI.
        screen.findViewById(R.id.fab).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(picked));
        VaultTest.idle();
        assertTrue(VaultTest.PickedFile.file.exists());
        // After the failed copy the source is kept and the broken copy removed; exists on the link
        // would still be true if the link remained, since /dev/full exists.
        assertFalse(copy.exists());

        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Gallery());
        ContentValues noPath = new ContentValues();
        noPath.putNull("_data");
        // The first insert into a fresh table gets row id 1, so the returned URI is the external
        // files URI followed by 1.
        Uri row = screen.getContentResolver().insert(MediaStore.Files.getContentUri("external"), noPath);
        // With _data null, getRealPath falls back to the URI's own path, here /external/file/1.
        assertEquals(row.getPath(), screen.getRealPath(row));
    }

    /** The device's MediaStore: one table of media rows (_id, bucket, _data, dates) for every media URI. */
    public static class Gallery extends ContentProvider {
        /**
         * In-memory database made by create(null), so rows live only as long as this provider
         * instance.
         */
        SQLiteDatabase db;

        Gallery() {
            // The provider is registered as an instance, not set up by Robolectric, so the
            // constructor creates the table itself.
            onCreate();
        }

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // One table serves every URI: images, videos and files share rows, which is why
            // galleryRows counts all media.
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, bucket_display_name TEXT, _data TEXT,"
                    + " date_added INTEGER, datetaken INTEGER)");
            return true;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI is ignored; projection, selection and order go straight to SQLite.
            return db.query("files", projection, selection, args, null, null, order);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the given URI; a failed insert gives -1.
            return Uri.withAppendedPath(uri, "" + db.insert("files", null, values));
        }
        /**
         * Deletes rows by selection alone, so a picker removing a picked item's row drops it from
         * the shared table.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { return db.delete("files", selection, args); }
        /**
         * Updates are accepted but change nothing and report 0 rows.
         */
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    static File media(Uri table, String bucket, String name, long date) throws Exception {
        // Writes a file under DCIM in a folder named after the bucket, using its name as content.
        File file = VaultTest.write(new File(Environment.getExternalStorageDirectory(), "DCIM/" + bucket), name, name);
        ContentValues row = new ContentValues();
        row.put("_data", file.getAbsolutePath());
        row.put("bucket_display_name", bucket);
        row.put("date_added", date);
        // The same date goes into both date columns, so ordering by either gives the same newest
        // item.
        row.put("datetaken", date);
        // Inserted through the resolver, so it reaches whatever provider holds the MediaStore
        // authority.
        RuntimeEnvironment.getApplication().getContentResolver().insert(table, row);
        return file;
    }

    static int galleryRows() {
        // Queries the external files URI, which Gallery maps to its single table, so this counts
        // every media row.
        Cursor rows = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MediaStore.Files.getContentUri("external"), null, null, null, null);
        int count = rows.getCount();
        rows.close();
        return count;
    }

    /**
     * Calculator, vault, `+`, the button; opens the newest album (its newest file the cover), confirms
     * with nothing ticked (the screen's message), ticks the item at position, confirms; each screen
     * passes its result back.
     */
    void pickFromNewestAlbum(int button, Class<? extends Activity> albumScreen, Class<? extends Activity> itemScreen,
            int albums, String nothingTicked, int position) throws Exception {
        MainActivity vault = vaultTest.openVault();
        vault.findViewById(R.id.add_btn).performClick();
        // The add request is kept so the final result can be returned to the vault at the end.
        ShadowActivity.IntentForResult add = shadowOf(vault).getNextStartedActivityForResult();
        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class, add.intent).setup().get();
        importer.findViewById(button).performClick();
        ShadowActivity.IntentForResult pickAlbum = shadowOf(importer).getNextStartedActivityForResult();

        Activity albumList = Robolectric.buildActivity(albumScreen, pickAlbum.intent).setup().get();
        GridView albumGrid = (GridView) albumList.findViewById(R.id.gridAlbums);
        // The album grid must hold exactly the expected number of albums.
        assertEquals(albums, albumGrid.getAdapter().getCount());
        Object cover = albumGrid.getAdapter().getView(0, null, albumGrid).findViewById(R.id.imageButton1).getTag();
        java.lang.reflect.Field model = cover.getClass().getDeclaredField("model");
        model.setAccessible(true);
        // The cover's tag holds the image it loads in a private model field, read by reflection;
        // it must equal the path of the first album's item, its newest file.
        assertEquals(((ImageItem) albumGrid.getAdapter().getItem(0)).path, model.get(cover));
        albumGrid.performItemClick(null, 0, 0);
        // Opening the first album starts the item screen for a result.
        ShadowActivity.IntentForResult pickItems = shadowOf(albumList).getNextStartedActivityForResult();
        assertEquals(itemScreen.getName(), pickItems.intent.getComponent().getClassName());

        Activity items = Robolectric.buildActivity(itemScreen, pickItems.intent).setup().get();
        // Idled so the album's items are loaded before the buttons are used.
        VaultTest.idle();
        items.findViewById(R.id.rlGetSelected).performClick();
        assertEquals(nothingTicked, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Confirming with nothing ticked shows the screen's message and keeps it open.
        assertFalse(items.isFinishing());
        GridView itemGrid = (GridView) items.findViewById(R.id.gridview);
        // Ticking goes through a fresh row view for the position, whose toggle button marks that
        // item.
        itemGrid.getAdapter().getView(position, null, itemGrid).findViewById(R.id.toggleButton1).performClick();
        items.findViewById(R.id.rlGetSelected).performClick();
        assertTrue(items.isFinishing());

        // Each result is passed up one level: the album screen receives the items' result and
        // finishes, then the importer receives the album screen's result and finishes.
        shadowOf(albumList).receiveResult(pickItems.intent, Activity.RESULT_OK, shadowOf(items).getResultIntent());
        assertTrue(albumList.isFinishing());
        shadowOf(importer).receiveResult(pickAlbum.intent, Activity.RESULT_OK, shadowOf(albumList).getResultIntent());
        assertTrue(importer.isFinishing());
        shadowOf(vault).receiveResult(add.intent, Activity.RESULT_OK, null);
        // Idled so the import the vault runs on return has finished before the caller checks
        // files.
        VaultTest.idle();
    }

    @Test
    public void picksImagesOfAnAlbumIntoTheVaultAndDropsThemFromTheGallery() throws Exception {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Gallery());
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        File one = media(images, "Camera", "one.jpg", 30), two = media(images, "Camera", "two.jpg", 20);
        // Camera holds dates 30 and 20, Screens only 10, so Camera is the newest album.
        media(images, "Screens", "three.jpg", 10);
        // Camera is the newest album; two.jpg its second image
        pickFromNewestAlbum(R.id.btnImages, NewImageAlbumActivity.class, NewImagePhotoActivity.class, 2,
                "must select atleast One Image", 1);
        assertTrue(new File(AppConfig.currentPath, "two.jpg").exists());
        // The picked image is copied into the current vault path and the original removed, while
        // the unpicked one stays.
        assertFalse(two.exists());
        assertTrue(one.exists());
        // The picked image's row is deleted, leaving two of the three rows.
        assertEquals(2, galleryRows());
        assertEquals(java.util.Arrays.asList("two.jpg"), VaultTest.names());
    }

    @Test
    public void picksVideosTheSameWay() throws Exception {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Gallery());
        Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // One album, Movies; clip.mp4 at date 20 is newer than old.mp4 at 10 and so is at position
        // 0.
        File clip = media(videos, "Movies", "clip.mp4", 20);
        media(videos, "Movies", "old.mp4", 10);
        pickFromNewestAlbum(R.id.btnVideos, evsatec.multiVideo.NewVideoAlbumActivity.class,
                evsatec.multiVideo.NewVidePhotoActivity.class, 1, "must select atleast One Video", 0);
        assertTrue(new File(AppConfig.currentPath, "clip.mp4").exists());
        assertFalse(clip.exists());
        // Only clip.mp4's row is deleted, leaving one.
        assertEquals(1, galleryRows());
        assertEquals(java.util.Arrays.asList("clip.mp4"), VaultTest.names());
    }

    @Test
    public void selectButtonsOfAnEmptyAlbumDoNothing() {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Gallery());
        for (Class<? extends Activity> screen : java.util.Arrays.asList(NewImagePhotoActivity.class, NewVidePhotoActivity.class)) {
            // No media row has the bucket named in albumName, so the item screen opens with an
            // empty album.
            Activity items = Robolectric.buildActivity(screen, new Intent().putExtra("albumName", "Gone")).setup().get();
            VaultTest.idle();
            // Only buttons the screen shows are clicked; none of them may finish it.
            for (int id : new int[] { R.id.rlSelectAll, R.id.rlDeselectAll, R.id.rlGetSelected })
                if (items.findViewById(id).getVisibility() == View.VISIBLE)
                    items.findViewById(id).performClick();
            assertFalse(items.isFinishing());
        }
    }

    @Test
    public void aRecycledVideoRowDropsTheSelectionMask() {
        VideoAlbumAdapter adapter = new VideoAlbumAdapter(RuntimeEnvironment.getApplication(), java.util.Arrays.asList(
                new ImageItem("a.mp4", true, "a.mp4", true), new ImageItem(null, false, "Movies", false)));
        View row = adapter.getView(0, null, null);
        // Building item 1 into the view made for item 0 must hide the mask that item 0 showed.
        assertEquals(View.GONE, adapter.getView(1, row, null).findViewById(R.id.iv_mask).getVisibility());
    }
}
