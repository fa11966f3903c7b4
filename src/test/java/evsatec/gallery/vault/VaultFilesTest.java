package evsatec.gallery.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;

/** The audio/file vault (issue 7, job 6): an item's bottom sheet and the multi-selection. */
@RunWith(RobolectricTestRunner.class)
public class VaultFilesTest {

    private final VaultTest vaultTest = new VaultTest();
    private File files;

    @Before
    public void threeHiddenFiles() throws Exception {
        forgetProviderRoots();
        vaultTest.returningUser();
        files = new File(RuntimeEnvironment.getApplication().getFilesDir(), "CalculatorVault/file");
        for (String name : new String[] { "a.txt", "b.txt", "c.txt" })
            VaultTest.write(files, name, name);
    }

    @After
    public void restoreExecutor() throws Exception {
        ShadowPausedAsyncTask.reset();
        forgetProviderRoots();
    }

    /** FileProvider keeps its roots per authority across tests, though each test has its own dirs. */
    static void forgetProviderRoots() throws Exception {
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Calculator, vault, `+`, Files: the file vault. */
    CalcVaultActivity fileVault() {
        MainActivity vault = vaultTest.openVault();
        vault.findViewById(R.id.add_btn).performClick();
        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class,
                shadowOf(vault).getNextStartedActivityForResult().intent).setup().get();
        importer.findViewById(R.id.btnFiles).performClick();
        return Robolectric.buildActivity(CalcVaultActivity.class, shadowOf(importer).getNextStartedActivity()).setup().get();
    }

    /** Taps the item, then the sheet's entry (open, share, delete, unhide); returns the item's file. */
    static File sheet(CalcVaultActivity screen, int position, int entry) {
        File file = screen.vaultFiles[position];
        screen.gridView.performItemClick(null, position, position);
        GridView items = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_gridview);
        items.performItemClick(null, entry, entry);
        VaultTest.idle();
        return file;
    }

    static File unhidden(String name) {
        return new File(Environment.getExternalStorageDirectory(), "CalculatorVault/file/" + name);
    }

    @Test
    public void itemSheetOpensSharesDeletesAndUnhides() throws Exception {
        CalcVaultActivity screen = fileVault();
        assertEquals(3, screen.gridView.getAdapter().getCount());

        File opened = sheet(screen, 0, 0);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(screen.getPackageName() + ".provider", open.getData().getAuthority());
        assertEquals("text/plain", open.getType());
        assertTrue(opened.exists());

        sheet(screen, 0, 1);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(open.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));

        File deleted = sheet(screen, 1, 2);
        assertFalse(deleted.exists());
        assertEquals(2, screen.gridView.getAdapter().getCount());

        File hidden = sheet(screen, 0, 3);
        assertFalse(hidden.exists());
        assertTrue(unhidden(hidden.getName()).exists());
        assertEquals(1, screen.gridView.getAdapter().getCount());
    }

    @Test
    public void longPressSelectsSeveralToShareUnhideAndDelete() throws Exception {
        CalcVaultActivity screen = fileVault();
        screen.gridView.getOnItemLongClickListener().onItemLongClick(screen.gridView, null, 0, 0);
        screen.gridView.performItemClick(null, 2, 2);
        assertEquals("2 selected", screen.actionMode.getTitle().toString());
        screen.actionMode.getMenu().performIdentifierAction(R.id.menu_share, 0);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        assertEquals(null, screen.actionMode);
        assertEquals(0, screen.adapter.getSelectedCount());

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
        assertEquals(0, files.list().length);
        assertEquals(0, screen.gridView.getAdapter().getCount());
    }
}
