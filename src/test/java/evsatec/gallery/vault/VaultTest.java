/*
 * Robolectric tests that drive the hidden vault from start to finish. Each test first seeds files
 * under the vault folder and settings in the default preferences, then opens the vault through the
 * calculator by pressing the four digits of the stored password. It then follows every screen the
 * vault opens by taking the started intent from a shadow and building that activity with it. The
 * static state in AppConfig and MainActivity.items carries across tests, so the setup clears it
 * first. AsyncTask work runs inline on the calling thread, and the tests idle the main looper
 * after a click so that posted work finishes before they assert.
 */
package evsatec.gallery.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract;
import android.widget.TextView;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.widget.GridView;
import android.net.Uri;
import android.widget.PopupWindow;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.AdapterView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;

import evsatec.common.config.AppConfig;

/** The vault, opened from the calculator by typing the password. */
@RunWith(RobolectricTestRunner.class)
public class VaultTest {

    /**
     * The application's default preferences, which the vault reads its settings from; tests write
     * flags here before opening a screen and read them back afterwards.
     */
    private SharedPreferences prefs;
    /**
     * The vault's storage folder under the app's files dir. Tests put files here before opening
     * the vault so that its first listing shows them.
     */
    private File root;

    @Before
    public void returningUser() {
        // Marks the user as returning: the intro and hint flags are set so no first-run screens
        // appear, and the stored password "1357" matches the char1, char3, char5 and char7 presses
        // in openVault.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("AppIntro", true).putBoolean("isFirstTime", false).putString("mpass", "1357")
                .putBoolean("showHinttNew", false).commit();
        // Runs each AsyncTask synchronously on the calling thread, so file listings and moves are
        // finished by the time idle() returns; the @After method undoes this so it does not leak
        // into other test classes.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // These statics outlive a single test in the same JVM; clearing them means each test
        // starts with no current folder, no restore target and an empty item list.
        AppConfig.currentPath = null;
        AppConfig.restorePath = null;
        MainActivity.items = new ArrayList<FileItem>();
        // Created here so the folder exists even in tests that add no files, such as the
        // empty-vault and contact tests.
        root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "locker1762");
        root.mkdirs();
    }

    @After
    public void restoreExecutor() {
        // Puts back the default AsyncTask executor replaced in setup.
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Creates the folder if needed, writes the text with the platform's default charset and
     * returns the file, so callers can later check or read the same path.
     */
    static File write(File dir, String name, String text) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    /**
     * Runs every task already due on the main looper; tasks delayed into the future stay queued,
     * which is what later() is for.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the password on the calculator and starts the screen it opens. */
    MainActivity openVault() {
        // setup() takes the calculator through create, start and resume, so its buttons are live
        // before the digits are pressed.
        CalculatorActivity calc = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        for (int id : new int[] { R.id.char1, R.id.char3, R.id.char5, R.id.char7 })
            calc.findViewById(id).performClick();
        // Pops the intent the calculator started once the password matched; Robolectric does not
        // start it on its own.
        Intent next = shadowOf(calc).getNextStartedActivity();
        // Building with the popped intent hands the vault any extras the calculator set; idling
        // afterwards lets its first folder listing post its results.
        MainActivity vault = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return vault;
    }

    /**
     * Reads names from the static list the vault fills, in its order, which the tests take as the
     * order of rows in the list and grid.
     */
    static ArrayList<String> names() {
        ArrayList<String> n = new ArrayList<String>();
        for (FileItem i : MainActivity.items) n.add(i.name);
        return n;
    }

    /**
     * Returns -1 when the name is not listed.
     */
    static int pos(String name) {
        return names().indexOf(name);
    }

    static void click(AdapterView<?> view, int position) {
        // Clicks with no row view and an id equal to the position; the idle lets the folder load
        // or activity start that the click posts finish.
        view.performItemClick(null, position, position);
        idle();
    }

    /**
     * Expects folders first by default, grid mode stored in "isGrid", sorting through the sort
     * popup, a folder opened by a grid click and back handled first as leaving the folder, then as
     * a double press to exit.
     */
    @Test
    public void browsesTheVaultSortsSwitchesViewAndGoesBackToTheCalculator() throws Exception {
        new File(root, "Trips").mkdirs();
        write(root, "a.jpg", "x");
        write(root, "b.txt", "note");
        MainActivity vault = openVault();
        assertEquals(root.getAbsolutePath(), AppConfig.currentPath);
        // With default sorting the one folder comes before the two files.
        assertEquals("Trips", names().get(0));
        assertEquals(3, vault.listView.getAdapter().getCount());

        vault.findViewById(R.id.grid_style).performClick();
        assertTrue(prefs.getBoolean("isGrid", false));
        assertEquals(3, vault.gridView.getAdapter().getCount());

        // Choosing files first stores foldersFirst=false and moves Trips from index 0 to the last
        // of the three places, index 2.
        vault.findViewById(R.id.rlSort).performClick();
        vault.sortPopup.getContentView().findViewById(R.id.radioFiles).performClick();
        assertEquals("Trips", names().get(2));
        assertFalse(prefs.getBoolean("foldersFirst", true));
        // Snapshot of the order before newest-first is chosen; the two files at positions 0 and 1
        // are expected to swap, so Trips stays at index 2.
        ArrayList<String> before = names();
        vault.findViewById(R.id.rlSort).performClick();
        vault.sortPopup.getContentView().findViewById(R.id.radioNew).performClick();
        assertTrue(prefs.getBoolean("isNewFirst", false));
        assertEquals(before.get(0), names().get(1));
        assertEquals(before.get(1), names().get(0));

        // Position 2 is Trips after the sorts above. Entering it makes it the current path, and
        // since it is empty the item list drops to zero.
        click(vault.gridView, 2);
        assertEquals(new File(root, "Trips").getAbsolutePath(), AppConfig.currentPath);
        assertEquals(0, MainActivity.items.size());
        // Inside a subfolder, back returns to the parent and reloads its three items instead of
        // leaving the vault.
        vault.onBackPressed();
        idle();
        assertEquals(root.getAbsolutePath(), AppConfig.currentPath);
        assertEquals(3, MainActivity.items.size());

        // At the vault's root the first back press only shows a toast; the second starts the
        // calculator and finishes the vault.
        vault.onBackPressed();
        assertEquals("back twice to exit", ShadowToast.getTextOfLatestToast());
        vault.onBackPressed();
        assertEquals(CalculatorActivity.class.getName(),
                shadowOf(vault).getNextStartedActivity().getComponent().getClassName());
        assertTrue(vault.isFinishing());
    }

    static String alertMessage() {
        // Reads the message of the most recent AlertDialog; with no alert shown yet
        // getLatestAlertDialog returns null and this call throws.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * The add button opens the import screen for a result; from there a folder is created under
     * the current path and a new note is opened in the editor.
     */
    @Test
    public void addsAFolderAndANoteThroughTheImportScreen() throws Exception {
        MainActivity vault = openVault();
        vault.findViewById(R.id.add_btn).performClick();
        ShadowActivity.IntentForResult add = shadowOf(vault).getNextStartedActivityForResult();
        assertEquals(98794, add.requestCode);
        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class, add.intent).setup().get();

        importer.findViewById(R.id.btnFolder).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rlCreate).performClick();
        // Pressing create with an empty name is refused with a toast and nothing is made.
        assertEquals("Enter Some name first.", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.editText1)).setText("Holiday");
        // The folder is made in the vault's current path, root, and the importer sets RESULT_OK
        // for the vault.
        dialog.findViewById(R.id.rlCreate).performClick();
        assertTrue(new File(root, "Holiday").isDirectory());
        assertEquals(Activity.RESULT_OK, shadowOf(importer).getResultCode());

        // A second importer from the same intent, so the note path starts from a fresh screen.
        importer = Robolectric.buildActivity(ImportActivity.class, add.intent).setup().get();
        importer.findViewById(R.id.btnNote).performClick();
        Intent note = shadowOf(importer).getNextStartedActivity();
        assertEquals(ViewNoteActivity.class.getName(), note.getComponent().getClassName());
        // A new note is started with "isnew" set and a filePath whose file already exists before
        // the editor opens.
        assertTrue(note.getBooleanExtra("isnew", false));
        assertTrue(new File(note.getStringExtra("filePath")).exists());

        // receiveResult finds the request code Robolectric recorded for this same intent object,
        // so add.intent must be passed; the vault then reloads and lists the new folder.
        shadowOf(vault).receiveResult(add.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(names().contains("Holiday"));
    }

    /**
     * Clicking an image opens the image viewer, a video opens the video player by path, and a text
     * file opens the note editor; the editor's save rules are checked, including naming the file
     * from its text.
     */
    @Test
    public void opensImagesVideosAndNotes() throws Exception {
        write(root, "a.jpg", "x");
        write(root, "b.mp4", "x");
        write(root, "c.jpg", "x");
        File note = write(root, "d.txt", "old");
        MainActivity vault = openVault();
        // a.jpg's next image in the list's order
        String other = names().indexOf("c.jpg") > names().indexOf("a.jpg") ? "c.jpg" : null;

        click(vault.listView, pos("a.jpg"));
        Intent image = shadowOf(vault).getNextStartedActivity();
        assertEquals("a.jpg", image.getStringExtra("name"));
        ViewImageActivity viewer = Robolectric.buildActivity(ViewImageActivity.class, image).setup().get();
        assertEquals("a.jpg", viewer.nameView.getText().toString());
        // Whichever of Next or Prev points toward c.jpg in the list's order is pressed first, and
        // the other one is pressed next, so the viewer should show c.jpg and then return to a.jpg.
        viewer.findViewById(other != null ? R.id.btnNext : R.id.btnPrev).performClick();
        assertEquals("c.jpg", viewer.nameView.getText().toString());
        viewer.findViewById(other != null ? R.id.btnPrev : R.id.btnNext).performClick();
        assertEquals("a.jpg", viewer.nameView.getText().toString());

        click(vault.listView, pos("b.mp4"));
        Intent video = shadowOf(vault).getNextStartedActivity();
        // Videos go to the video activity with the absolute path as the "videoPath" extra, not a
        // URI.
        assertEquals(VideoViewNEWActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(new File(root, "b.mp4").getAbsolutePath(), video.getStringExtra("videoPath"));

        click(vault.listView, pos("d.txt"));
        // Notes open for a result with request code 423, unlike images and videos, which are
        // started without one.
        ShadowActivity.IntentForResult open = shadowOf(vault).getNextStartedActivityForResult();
        assertEquals(423, open.requestCode);
        ViewNoteActivity editor = Robolectric.buildActivity(ViewNoteActivity.class, open.intent).setup().get();
        EditText text = (EditText) editor.findViewById(R.id.etText);
        assertEquals("old", text.getText().toString().trim());
        // Saving an empty note shows an alert and keeps the editor open.
        text.setText("");
        editor.findViewById(R.id.rlBtnSave).performClick();
        assertEquals("Can not create empty notes", alertMessage());
        assertFalse(editor.isFinishing());
        // Saving "Milk" writes it to Milk.txt and removes the old d.txt, so an existing note is
        // stored under a name taken from its text.
        text.setText("Milk");
        editor.findViewById(R.id.rlBtnSave).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("Milk", new String(java.nio.file.Files.readAllBytes(new File(root, "Milk.txt").toPath())));
        assertFalse(note.exists());

        // Shopping.txt already exists. Saving "Shopping day" into e.txt is expected to leave e.txt
        // holding the new text and Shopping.txt untouched.
        File shopping = write(root, "Shopping.txt", "Shopping list"), day = write(root, "e.txt", "");
        // putExtra changes open.intent itself, so the later editors built from it see the newest
        // filePath.
        editor = Robolectric.buildActivity(ViewNoteActivity.class, open.intent.putExtra("filePath", day.getPath())).setup().get();
        ((EditText) editor.findViewById(R.id.etText)).setText("Shopping day");
        editor.findViewById(R.id.rlBtnSave).performClick();
        assertEquals("Shopping day", new String(java.nio.file.Files.readAllBytes(day.toPath())));
        assertEquals("Shopping list", new String(java.nio.file.Files.readAllBytes(shopping.toPath())));

        // a note whose folder is gone can't be written
        editor = Robolectric.buildActivity(ViewNoteActivity.class,
                open.intent.putExtra("filePath", new File(root, "gone/f.txt").getPath())).setup().get();
        ((EditText) editor.findViewById(R.id.etText)).setText("Eggs");
        // The folder "gone" never exists, so writing fails; the editor reports it in an alert and
        // stays open.
        editor.findViewById(R.id.rlBtnSave).performClick();
        assertEquals("Can not save the note", alertMessage());
        assertFalse(editor.isFinishing());
    }

    /** Lifts a finger on the row's selection overlay, which toggles the item. */
    static void toggle(MainActivity vault, int position) {
        // Builds a fresh row through the adapter rather than using one on screen, then sends only
        // an ACTION_UP at (0,0); the arguments are downTime, eventTime, action, x, y and
        // metaState.
        View row = vault.adapter.getView(position, null, vault.listView);
        row.findViewById(R.id.ll_main).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    static void later() {
        // Moves the main looper's clock two seconds ahead and runs what comes due, for toasts and
        // reloads the vault posts with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Expects a long press to enter selection mode, then covers moving a selection into a folder,
     * restoring one to outside storage and deleting one with confirmation.
     */
    @Test
    public void selectionMovesRestoresAndDeletes() throws Exception {
        File box = new File(root, "Box");
        box.mkdirs();
        write(root, "a.jpg", "a");
        write(root, "b.jpg", "b");
        write(root, "c.jpg", "c");
        MainActivity vault = openVault();

        // The long press both enters selection mode and, as the toast after one toggle shows,
        // selects a.jpg, so the toggle below clears it.
        vault.listView.getOnItemLongClickListener().onItemLongClick(vault.listView, null, pos("a.jpg"), 0);
        assertTrue(vault.inSelectionMode);
        toggle(vault, pos("a.jpg"));
        vault.findViewById(R.id.rlMove).performClick();
        // The empty-selection toast only appears after the delay, hence later() rather than
        // idle().
        later();
        assertEquals("Select atleast one item", ShadowToast.getTextOfLatestToast());
        // Selects a.jpg again; now the move screen opens for result with request code 9510.
        toggle(vault, pos("a.jpg"));
        vault.findViewById(R.id.rlMove).performClick();
        ShadowActivity.IntentForResult move = shadowOf(vault).getNextStartedActivityForResult();
        assertEquals(9510, move.requestCode);
        MoveFileActivity mover = Robolectric.buildActivity(MoveFileActivity.class, move.intent).setup().get();
        idle();
        // Box is the only folder and is listed first, so position 0 enters it; the move button
        // then moves the selection there.
        mover.onItemClick(null, null, 0, 0); // Box, the only folder, is listed first
        idle();
        mover.findViewById(R.id.rlMove).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(mover).getResultCode());
        assertTrue(new File(box, "a.jpg").exists());
        // The move result ends selection mode and reloads, so a.jpg is no longer listed.
        shadowOf(vault).receiveResult(move.intent, Activity.RESULT_OK, null);
        idle();
        assertFalse(vault.inSelectionMode);
        assertFalse(names().contains("a.jpg"));

        vault.listView.getOnItemLongClickListener().onItemLongClick(vault.listView, null, pos("b.jpg"), 0);
        vault.findViewById(R.id.rlRestore).performClick();
        // The restore dialog lists target folders; the first one is taken.
        ListView targets = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvDirs);
        targets.performItemClick(null, 0, 0);
        idle();
        // The restore target is AppConfig.restorePath when the vault set it, otherwise a folder
        // named after the app in external storage.
        File restored = new File(AppConfig.restorePath == null
                ? Environment.getExternalStorageDirectory() + "/" + vault.getString(R.string.app_name) : AppConfig.restorePath, "b.jpg");
        assertTrue(restored.exists());
        assertFalse(new File(root, "b.jpg").exists());
        assertEquals("Files are restored", ShadowToast.getTextOfLatestToast());

        vault.listView.getOnItemLongClickListener().onItemLongClick(vault.listView, null, pos("c.jpg"), 0);
        vault.findViewById(R.id.rlDelete).performClick();
        // Delete asks for confirmation first; after it only Box remains.
        ShadowDialog.getLatestDialog().findViewById(R.id.rlConfirm).performClick();
        idle();
        assertFalse(new File(root, "c.jpg").exists());
        assertEquals(java.util.Arrays.asList("Box"), names());
    }

    /**
     * Started in grid mode, the list takes a long press; a layout while a delete or a folder's
     * load is under way finds the rows the list was told of.
     */
    @Test
    public void listFromGridTakesLongPressAndKeepsInStepWhileDeletingOrOpeningAFolder() throws Exception {
        // Starting in grid mode and switching to the list covers the list's listeners being set
        // after a switch as well as at startup.
        new File(root, "Trips").mkdirs();
        write(root, "a.jpg", "a");
        write(root, "b.jpg", "b");
        prefs.edit().putBoolean("isGrid", true).commit();
        MainActivity vault = openVault();
        vault.findViewById(R.id.list_style).performClick();
        vault.listView.getOnItemLongClickListener().onItemLongClick(vault.listView, null, pos("a.jpg"), 0);
        assertTrue(vault.inSelectionMode);
        vault.findViewById(R.id.rlDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rlConfirm).performClick();
        // Laying out before idle() means the delete is still under way. ListView throws when its
        // adapter's count changed without a change notice, so this checks that the adapter's rows
        // and the list stay in step.
        vault.listView.layout(0, 0, 300, 300);
        idle();
        // Two rows remain: Trips and b.jpg.
        assertEquals(2, vault.listView.getAdapter().getCount());
        // Opening Trips and laying out again before idle covers the same check while a folder
        // loads.
        vault.listView.performItemClick(null, pos("Trips"), 0);
        vault.listView.layout(0, 0, 310, 310);
        idle();
        assertEquals(new File(root, "Trips").getAbsolutePath(), AppConfig.currentPath);
    }

    /** Opens the row's item menu and taps one of its entries. */
    static void menu(MainActivity vault, String name, int entry) {
        // Clicks the row's popup button and then an entry inside the newest PopupWindow the
        // application has shown.
        vault.adapter.getView(pos(name), null, vault.listView).findViewById(R.id.iv_popup).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(entry).performClick();
    }

    /**
     * Share copies the file to outside storage, sends it through a chooser with a content URI and
     * schedules a cleanup; rename, move, restore and delete are then driven from each row's menu.
     */
    @Test
    public void itemMenuSharesRenamesMovesRestoresAndDeletes() throws Exception {
        write(root, "a.jpg", "a");
        write(root, "b.jpg", "b");
        write(root, "c.jpg", "c");
        write(root, "d.jpg", "d");
        MainActivity vault = openVault();

        menu(vault, "a.jpg", R.id.item_share);
        // Share asks for confirmation first; the positive button goes ahead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The shared copy goes under the package's folder in external storage in a ".noMedia"
        // subfolder.
        File copy = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + vault.getPackageName() + "/.noMedia/a.jpg");
        assertTrue(copy.exists());
        Intent chooser = shadowOf(vault).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The stream URI's authority is the package name plus ".provider", so the file is handed
        // out through a content provider rather than a file path.
        assertEquals(vault.getPackageName() + ".provider",
                ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        AlarmManager alarms = (AlarmManager) vault.getSystemService(Context.ALARM_SERVICE);
        // The share sets an alarm whose PendingIntent starts ClearCacheService; running that
        // service with startId 1 deletes the shared copy.
        Intent cleanup = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(ClearCacheService.class.getName(), cleanup.getComponent().getClassName());
        Robolectric.buildService(ClearCacheService.class, cleanup).create().startCommand(0, 1);
        assertFalse(copy.exists());

        menu(vault, "b.jpg", R.id.item_rename);
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText newName = (EditText) rename.findViewById(R.id.editText1);
        // The rename box is prefilled with the name minus its extension, and the extension is kept
        // on rename: "b" for b.jpg, so "c" clashes with c.jpg and "bee" becomes bee.jpg.
        assertEquals("b", newName.getText().toString());
        newName.setText("");
        // An empty name is refused with an alert, unlike the folder dialog, which uses a toast.
        rename.findViewById(R.id.rlRename).performClick();
        assertEquals("Enter Some name first.", alertMessage());
        newName.setText("c");
        rename.findViewById(R.id.rlRename).performClick();
        assertEquals("Name already exists. try another name", alertMessage());
        newName.setText("bee");
        rename.findViewById(R.id.rlRename).performClick();
        assertTrue(new File(root, "bee.jpg").exists());
        assertTrue(names().contains("bee.jpg"));

        menu(vault, "bee.jpg", R.id.item_move);
        ShadowActivity.IntentForResult move = shadowOf(vault).getNextStartedActivityForResult();
        assertEquals(9510, move.requestCode);
        // Moving from the menu opens the same move screen as the selection, with request code
        // 9510, and passes the single file as "filePath".
        assertEquals(new File(root, "bee.jpg").getAbsolutePath(), move.intent.getStringExtra("filePath"));

        menu(vault, "c.jpg", R.id.item_restore);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvDirs)).performItemClick(null, 0, 0);
        idle();
        assertTrue(new File(AppConfig.restorePath, "c.jpg").exists());
        assertFalse(new File(root, "c.jpg").exists());

        menu(vault, "d.jpg", R.id.item_delete);
        // Delete from the menu goes through the same confirm dialog as a selection delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.rlConfirm).performClick();
        idle();
        assertFalse(new File(root, "d.jpg").exists());
        assertFalse(names().contains("d.jpg"));
    }

    /**
     * A name with no dot is prefilled whole and renamed without an extension. A folder rename that
     * the file system refuses leaves the folder and its row in place.
     */
    @Test
    public void renameKeepsAFolderWhoseRenameFailsAndNamesWithoutADot() throws Exception {
        new File(root, "a").mkdirs();
        write(root, "notes", "n");
        MainActivity vault = openVault();
        menu(vault, "notes", R.id.item_rename);
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText newName = (EditText) rename.findViewById(R.id.editText1);
        assertEquals("notes", newName.getText().toString());
        newName.setText("memo");
        rename.findViewById(R.id.rlRename).performClick();
        assertTrue(new File(root, "memo").exists());

        menu(vault, "a", R.id.item_rename);
        rename = ShadowDialog.getLatestDialog();
        newName = (EditText) rename.findViewById(R.id.editText1);
        // "Summer/Winter" would need a folder Summer, which does not exist, so the rename fails.
        newName.setText("Summer/Winter"); // no folder Summer to rename into
        rename.findViewById(R.id.rlRename).performClick();
        assertEquals("Can not rename. try another name", alertMessage());
        assertTrue(new File(root, "a").isDirectory());
        assertTrue(names().contains("a"));
        newName.setText("b");
        rename.findViewById(R.id.rlRename).performClick();
        // After a successful rename the item's path in the static list follows the new name.
        assertEquals(new File(root, "b").getAbsolutePath(), MainActivity.items.get(pos("b")).path);
    }

    /**
     * Moving onto an existing name is refused without overwriting anything. A second tap made
     * before a folder's listing shows does not change the target, and a folder removed from disk
     * lists as empty.
     */
    @Test
    public void moveKeepsAFileOfTheSameNameAndBearsQuickTapsAndAGoneFolder() throws Exception {
        File box = new File(root, "Box");
        write(box, "a.jpg", "old");
        write(root, "a.jpg", "new");
        MainActivity vault = openVault();
        menu(vault, "a.jpg", R.id.item_move);
        MoveFileActivity mover = Robolectric.buildActivity(MoveFileActivity.class,
                shadowOf(vault).getNextStartedActivityForResult().intent).setup().get();
        idle();
        // Two taps in a row with no idle between: the second tap, at position 1, lands before
        // Box's own listing replaces the root's.
        mover.onItemClick(null, null, 0, 0); // Box, listed first
        mover.onItemClick(null, null, 1, 0); // a.jpg, tapped before Box's listing shows
        idle();
        mover.findViewById(R.id.rlMove).performClick();
        // The move is refused with the clash alert, so both files stay: Box still holds "old" and
        // root still holds a.jpg.
        assertEquals("Name already exists in this folder. try another folder.", alertMessage());
        assertEquals("old", new String(java.nio.file.Files.readAllBytes(new File(box, "a.jpg").toPath())));
        assertTrue(new File(root, "a.jpg").exists());

        // Back goes up to root; Box is then removed from disk while it is still listed at position
        // 0.
        mover.onBackPressed();
        idle();
        new File(box, "a.jpg").delete();
        box.delete();
        // Opening the deleted folder gives an empty list rather than an error.
        mover.onItemClick(null, null, 0, 0);
        idle();
        assertEquals(0, mover.listView.getAdapter().getCount());
    }

    /**
     * With "isNew" set, opening the vault starts the intruder screen. That screen clears the flag
     * and shows an empty message until a photo exists in IntruderSelfie under root.
     */
    @Test
    public void intruderPhotosOpenWhenFlaggedAndClearTheFlag() throws Exception {
        prefs.edit().putBoolean("isNew", true).commit();
        MainActivity vault = openVault();
        Intent intruders = shadowOf(vault).getNextStartedActivity();
        assertEquals(AppIntruderActivity.class.getName(), intruders.getComponent().getClassName());
        AppIntruderActivity empty = Robolectric.buildActivity(AppIntruderActivity.class, intruders).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tvNoIntruder).getVisibility());
        assertFalse(prefs.getBoolean("isNew", true));

        // A photo in root's IntruderSelfie folder is enough for the grid to show one cell and the
        // empty message to hide.
        write(new File(root, "IntruderSelfie"), "1.jpg", "x");
        AppIntruderActivity shown = Robolectric.buildActivity(AppIntruderActivity.class, intruders).setup().get();
        assertEquals(1, ((GridView) shown.findViewById(R.id.gridIntruder)).getAdapter().getCount());
        assertEquals(View.GONE, shown.findViewById(R.id.tvNoIntruder).getVisibility());
    }

    static void faceDown(Activity activity) {
        // Only listeners that registered for the default accelerometer receive the event, so the
        // test must add that sensor before the activity resumes.
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        SensorEvent event = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                new float[] { 0f, 0f, -9.5f }).build();
        shadowOf(sensors).sendSensorEventToListeners(event);
    }

    /**
     * With "faceDown" on, selectedPos 0 sends the user to the home screen and selectedPos 2 opens
     * the stored "URL_Name" in a view intent.
     */
    @Test
    public void turningThePhoneFaceDownGoesHomeOrOpensTheChosenSite() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Robolectric has no accelerometer by default, so one is added; without it
        // getDefaultSensor returns null and nothing listens.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        prefs.edit().putBoolean("faceDown", true).putInt("selectedPos", 0).commit();
        MainActivity vault = openVault();
        faceDown(vault);
        Intent home = shadowOf(vault).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        prefs.edit().putInt("selectedPos", 2).putString("URL_Name", "http://example.com").commit();
        // This vault is built with no intent from the calculator, and the face-down action is
        // still expected.
        vault = Robolectric.buildActivity(MainActivity.class).setup().get();
        faceDown(vault);
        Intent site = shadowOf(vault).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://example.com", site.getDataString());
    }

    static void stopAndWait(org.robolectric.android.controller.ActivityController<?> controller) throws Exception {
        // Pauses and stops the activity, waits one and a half seconds of real time and then runs
        // whatever has been posted to the main looper by then.
        controller.pause().stop();
        Thread.sleep(1500);
        idle();
    }

    /**
     * After a stop the vault stays open when no other app is in the foreground. It finishes
     * quietly when another app's process is foreground, and when the screen is off it finishes and
     * starts the calculator.
     */
    @Test
    public void afterStopTheVaultClosesWhenAnotherAppIsInFrontOrTheScreenGoesOff() throws Exception {
        CalculatorActivity calc = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        for (int id : new int[] { R.id.char1, R.id.char3, R.id.char5, R.id.char7 })
            calc.findViewById(id).performClick();
        Intent open = shadowOf(calc).getNextStartedActivity();

        org.robolectric.android.controller.ActivityController<MainActivity> own =
                Robolectric.buildActivity(MainActivity.class, open).setup();
        stopAndWait(own);
        // No processes are set, so no other app is in front and the screen is on: the vault stays.
        assertFalse(own.get().isFinishing());

        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // A fake process with pid 1 marked foreground stands for another app in front.
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo("other.app", 1, new String[] { "other.app" });
        other.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(am).setProcesses(java.util.Collections.singletonList(other));
        org.robolectric.android.controller.ActivityController<MainActivity> away =
                Robolectric.buildActivity(MainActivity.class, open).setup();
        stopAndWait(away);
        assertTrue(away.get().isFinishing());
        // Leaving for another app closes the vault without starting the calculator.
        assertEquals(null, shadowOf(away.get()).getNextStartedActivity());

        PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        // The screen going off is simulated through the power manager; the other app's process is
        // still set from the step above.
        shadowOf(power).setIsInteractive(false);
        org.robolectric.android.controller.ActivityController<MainActivity> dark =
                Robolectric.buildActivity(MainActivity.class, open).setup();
        stopAndWait(dark);
        assertTrue(dark.get().isFinishing());
        Intent back = shadowOf(dark.get()).getNextStartedActivity();
        assertEquals(CalculatorActivity.class.getName(), back.getComponent().getClassName());
    }

    /** The phone's address book: one contact, Ann (id 7) with the number 555; inserts (refused while denied) and deletes are kept. */
    public static class AddressBook extends ContentProvider {
        /**
         * Values passed to insert, in call order; tests read it to see whether a contact was
         * written back.
         */
        final ArrayList<ContentValues> inserted = new ArrayList<ContentValues>();
        /**
         * The first selection argument of each delete, i.e. the contact id removed.
         */
        final ArrayList<String> deleted = new ArrayList<String>();
        /**
         * When true, insert throws a SecurityException, as a write without contact permission
         * would.
         */
        boolean denied;

        @Override public boolean onCreate() { return true; }
        /**
         * The row must match the caller's projection in length, since MatrixCursor rejects rows of
         * another size. Queries on a path starting with "/contacts" get the id and name row; any
         * other query gets the number row only when its first argument is "7".
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(projection);
            if (uri.getPath().startsWith("/contacts")) rows.addRow(new Object[] { "7", "Ann" });
            else if ("7".equals(args[0])) rows.addRow(new Object[] { 2, "555" });
            return rows;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            if (denied) throw new SecurityException("WRITE_CONTACTS");
            inserted.add(values);
            // Returns the URI with the running count appended, e.g. "/1" for the first insert.
            return Uri.withAppendedPath(uri, "" + inserted.size());
        }
        @Override public int delete(Uri uri, String selection, String[] args) {
            deleted.add(args[0]);
            return 1;
        }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    static Dialog tapContact(ContactsActivity screen, int position) {
        // Taps the row and idles so the details dialog it posts is shown before it is fetched.
        screen.listView.performItemClick(null, position, 0);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Picking a contact hides it by deleting it from the phone's book and listing it in the vault.
     * Unhiding writes it back and drops it, unless the write is refused; deleting drops it without
     * writing back.
     */
    @Test
    public void hidesAContactFromTheAddressBookAndUnhidesOrDeletesIt() throws Exception {
        AddressBook book = new AddressBook();
        // Registers the fake book under the contacts authority, so every contacts query, insert
        // and delete goes to it.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, book);
        MainActivity vault = openVault();
        vault.findViewById(R.id.add_btn).performClick();
        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class,
                shadowOf(vault).getNextStartedActivityForResult().intent).setup().get();
        importer.findViewById(R.id.btnContacts).performClick();
        ContactsActivity screen = Robolectric.buildActivity(ContactsActivity.class,
                shadowOf(importer).getNextStartedActivity()).setup().get();
        assertEquals(0, screen.listView.getAdapter().getCount());

        // The same contact id 7 is picked twice; each pick deletes it from the book, and both
        // copies are listed.
        for (int i = 0; i < 2; i++) {
            screen.findViewById(R.id.btnAddContact).performClick();
            ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
            shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        }
        assertEquals(java.util.Arrays.asList("7", "7"), book.deleted);
        assertEquals(2, screen.listView.getAdapter().getCount());
        assertEquals("Ann", screen.listView.getAdapter().getItem(0));

        Dialog sheet = tapContact(screen, 0);
        assertEquals("555", ((TextView) sheet.findViewById(R.id.txt_contact_number_details)).getText().toString());
        // The message button starts an "sms:" URI built from the shown number.
        sheet.findViewById(R.id.img_contact_number_message).performClick();
        assertEquals("sms:555", shadowOf(screen).getNextStartedActivity().getDataString());
        // With inserts refused, unhide leaves both rows listed rather than dropping a contact it
        // could not write back.
        book.denied = true;
        sheet.findViewById(R.id.btn_unhide_contact).performClick();
        idle();
        assertEquals(2, screen.listView.getAdapter().getCount());
        book.denied = false;
        sheet = tapContact(screen, 0);
        // Unhiding once writes name and number back and removes one row.
        sheet.findViewById(R.id.btn_unhide_contact).performClick();
        idle();
        assertEquals(1, screen.listView.getAdapter().getCount());
        assertTrue(book.inserted.toString().contains("Ann"));
        assertTrue(book.inserted.toString().contains("555"));

        int before = book.inserted.size();
        // Delete removes the hidden contact without writing it back to the book.
        tapContact(screen, 0).findViewById(R.id.btn_delete_contact).performClick();
        idle();
        assertEquals(0, screen.listView.getAdapter().getCount());
        assertEquals(before, book.inserted.size());
    }

    /** A document picker's provider: names one file of external storage by content URI. */
    public static class PickedFile extends ContentProvider {
        /**
         * Set by the test before the provider is queried; query reads it directly.
         */
        static File file;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the projection and always returns the same three columns: display name, size as
         * text and the file's absolute path.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[] { "_display_name", "_size", "_data" });
            rows.addRow(new Object[] { file.getName(), "" + file.length(), file.getAbsolutePath() });
            return rows;
        }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Audio import copies the picked file into the app's private audio folder and deletes the
     * original.
     */
    @Test
    public void audioVaultCopiesThePickedFileInAndDeletesTheOriginal() throws Exception {
        PickedFile.file = write(new File(Environment.getExternalStorageDirectory(), "Music"), "song.mp3", "la la la");
        // Registers the provider under "picked.files", the authority of the URI handed back as the
        // picked file.
        Robolectric.setupContentProvider(PickedFile.class, "picked.files");
        MainActivity vault = openVault();
        vault.findViewById(R.id.add_btn).performClick();
        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class,
                shadowOf(vault).getNextStartedActivityForResult().intent).setup().get();
        importer.findViewById(R.id.btnAudio).performClick();
        Intent audio = shadowOf(importer).getNextStartedActivity();
        assertEquals("Audio", audio.getStringExtra("Type"));
        CalcVaultActivity screen = Robolectric.buildActivity(CalcVaultActivity.class, audio).setup().get();
        assertEquals(0, screen.gridView.getAdapter().getCount());

        screen.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // The floating button asks for a file of any audio type.
        assertEquals("audio/*", pick.intent.getType());
        Uri picked = Uri.parse("content://picked.files/song");
        // the picked file's bytes (a ParcelFileDescriptor stream can't be closed on this JVM)
        shadowOf(screen.getContentResolver()).registerInputStream(picked, new java.io.FileInputStream(PickedFile.file));
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        // The copy keeps its display name and lands under the audio_dir string plus "/audio"
        // inside the files dir.
        File hidden = new File(screen.getFilesDir(), screen.getString(R.string.audio_dir) + "/audio/song.mp3");
        assertEquals("la la la", new String(java.nio.file.Files.readAllBytes(hidden.toPath())));
        // The original is removed from the path the provider gives in its "_data" column.
        assertFalse(PickedFile.file.exists());
        assertEquals(1, screen.gridView.getAdapter().getCount());
    }

    /**
     * An empty vault shows the add-files text, a new note left with back leaves no file, and
     * moving into the folder the file already sits in is refused.
     */
    @Test
    public void emptyVaultUnsavedNewNoteAndMoveToTheSameFolder() throws Exception {
        MainActivity vault = openVault();
        assertEquals(vault.getString(R.string.add_files_string), vault.emptyText.getText().toString());

        vault.findViewById(R.id.add_btn).performClick();
        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class,
                shadowOf(vault).getNextStartedActivityForResult().intent).setup().get();
        importer.findViewById(R.id.btnNote).performClick();
        Intent newNote = shadowOf(importer).getNextStartedActivity();
        ViewNoteActivity editor = Robolectric.buildActivity(ViewNoteActivity.class, newNote).setup().get();
        // Leaving a new note without saving removes the file that was created for it.
        editor.onBackPressed();
        assertFalse(new File(newNote.getStringExtra("filePath")).exists());

        write(root, "a.jpg", "a");
        // A fresh import intent with RESULT_OK makes the vault reload so a.jpg is listed.
        shadowOf(vault).receiveResult(new Intent(vault, ImportActivity.class), Activity.RESULT_OK, null);
        idle();
        menu(vault, "a.jpg", R.id.item_move);
        MoveFileActivity mover = Robolectric.buildActivity(MoveFileActivity.class,
                shadowOf(vault).getNextStartedActivityForResult().intent).setup().get();
        idle();
        // No folder is chosen, so the target is still the file's own folder and the move is
        // refused with the alert.
        mover.findViewById(R.id.rlMove).performClick();
        assertEquals("Source and Destination is same.Please select another folder.", alertMessage());
        assertFalse(mover.isFinishing());
        assertTrue(new File(root, "a.jpg").exists());
    }

    /**
     * When another app comes to the front, the image and video viewers close on stop, while the
     * contacts screen stays because it launched the contact picker itself. With the screen off,
     * the contacts screen, the importer and the vault all close and the calculator starts.
     */
    @Test
    public void viewersAndHiddenContactsCloseOnLeaving() throws Exception {
        write(root, "a.jpg", "x");
        write(root, "b.mp4", "x");
        MainActivity vault = openVault();
        click(vault.listView, pos("a.jpg"));
        org.robolectric.android.controller.ActivityController<?> image =
                Robolectric.buildActivity(ViewImageActivity.class, shadowOf(vault).getNextStartedActivity()).setup();
        click(vault.listView, pos("b.mp4"));
        org.robolectric.android.controller.ActivityController<?> video =
                Robolectric.buildActivity(VideoViewNEWActivity.class, shadowOf(vault).getNextStartedActivity()).setup();
        vault.findViewById(R.id.add_btn).performClick();
        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class,
                shadowOf(vault).getNextStartedActivityForResult().intent).setup().get();
        importer.findViewById(R.id.btnContacts).performClick();
        org.robolectric.android.controller.ActivityController<ContactsActivity> contacts =
                Robolectric.buildActivity(ContactsActivity.class, shadowOf(importer).getNextStartedActivity()).setup();

        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo("other.app", 1, new String[] { "other.app" });
        other.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(am).setProcesses(java.util.Collections.singletonList(other));
        // Starting the contact picker just before stopping is what lets the contacts screen stay
        // open even with another app in front.
        contacts.get().findViewById(R.id.btnAddContact).performClick();
        assertEquals(Intent.ACTION_PICK, shadowOf(contacts.get()).getNextStartedActivity().getAction());
        image.pause().stop();
        video.pause().stop();
        stopAndWait(contacts);
        assertTrue(image.get().isFinishing());
        assertTrue(video.get().isFinishing());
        assertFalse(contacts.get().isFinishing());

        shadowOf((PowerManager) vault.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        // Restart and resume first, then stop with the screen off.
        stopAndWait(contacts.restart().resume());
        assertTrue(contacts.get().isFinishing());
        assertTrue(importer.isFinishing());
        assertTrue(vault.isFinishing());
        assertEquals(CalculatorActivity.class.getName(),
                shadowOf(contacts.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The importer finishes and sends the vault RESULT_OK only when the new note is saved;
     * cancelling leaves it open with RESULT_CANCELED.
     */
    @Test
    public void aNewNoteReturnsToTheVaultOnlyWhenSaved() throws Exception {
        MainActivity vault = openVault();
        vault.findViewById(R.id.add_btn).performClick();
        ShadowActivity.IntentForResult add = shadowOf(vault).getNextStartedActivityForResult();
        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class, add.intent).setup().get();

        importer.findViewById(R.id.btnNote).performClick();
        ShadowActivity.IntentForResult note = shadowOf(importer).getNextStartedActivityForResult();
        ViewNoteActivity editor = Robolectric.buildActivity(ViewNoteActivity.class, note.intent).setup().get();
        editor.findViewById(R.id.rlBtnCancel).performClick();
        // The editor's result code is handed back to the importer by hand, since Robolectric does
        // not pass it between activities.
        shadowOf(importer).receiveResult(note.intent, shadowOf(editor).getResultCode(), null);
        assertFalse(importer.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(importer).getResultCode());

        importer.findViewById(R.id.btnNote).performClick();
        note = shadowOf(importer).getNextStartedActivityForResult();
        editor = Robolectric.buildActivity(ViewNoteActivity.class, note.intent).setup().get();
        ((EditText) editor.findViewById(R.id.etText)).setText("Milk");
        editor.findViewById(R.id.rlBtnSave).performClick();
        shadowOf(importer).receiveResult(note.intent, shadowOf(editor).getResultCode(), null);
        assertTrue(importer.isFinishing());
        shadowOf(vault).receiveResult(add.intent, shadowOf(importer).getResultCode(), null);
        // The "File Added" toast is posted with a delay, hence later().
        later();
        assertEquals("File Added", ShadowToast.getTextOfLatestToast());
        // The saved note is named from its text, "Milk" giving Milk.txt, and is the only item.
        assertEquals(java.util.Arrays.asList("Milk.txt"), names());
    }

    /**
     * Lays the window out at 720 by 1280 and expects the add and app-lock buttons' container to
     * sit flush with its parent's bottom-right corner, with both buttons below the header.
     */
    @Test
    public void addAndAppLockSitBottomRightBelowTheHeader() throws Exception {
        MainActivity vault = openVault();
        View screen = vault.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        View buttons = vault.findViewById(R.id.rl_addBtn);
        View content = (View) buttons.getParent();
        // Bottom and right equal to the parent's height and width mean the container touches its
        // parent's bottom and right edges.
        assertEquals(content.getHeight(), buttons.getBottom());
        assertEquals(content.getWidth(), buttons.getRight());
        // both buttons below the header, so Sort, Grid, Info, Settings and Calc stay uncovered
        for (int id : new int[] { R.id.add_btn, R.id.btn_applock })
            assertTrue(vault.findViewById(id).getTop() + buttons.getTop() >= vault.findViewById(R.id.header).getBottom());
    }
}
