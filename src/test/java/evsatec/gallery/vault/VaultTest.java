package evsatec.gallery.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import evsatec.common.config.AppConfig;

/** The vault (issue 7), opened from the calculator by typing the password. */
@RunWith(RobolectricTestRunner.class)
public class VaultTest {

    private SharedPreferences prefs;
    private File root;

    @Before
    public void returningUser() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("AppIntro", true).putBoolean("isFirstTime", false).putString("mpass", "1357")
                .putBoolean("showHinttNew", false).commit();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppConfig.currentPath = null;
        AppConfig.restorePath = null;
        MainActivity.items = new ArrayList<FileItem>();
        root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "locker1762");
        root.mkdirs();
    }

    @After
    public void restoreExecutor() {
        ShadowPausedAsyncTask.reset();
    }

    static File write(File dir, String name, String text) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the password on the calculator and starts the screen it opens. */
    MainActivity openVault() {
        CalculatorActivity calc = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        for (int id : new int[] { R.id.char1, R.id.char3, R.id.char5, R.id.char7 })
            calc.findViewById(id).performClick();
        Intent next = shadowOf(calc).getNextStartedActivity();
        MainActivity vault = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return vault;
    }

    static ArrayList<String> names() {
        ArrayList<String> n = new ArrayList<String>();
        for (FileItem i : MainActivity.items) n.add(i.name);
        return n;
    }

    static void click(AdapterView<?> view, int position) {
        view.performItemClick(null, position, position);
        idle();
    }

    @Test
    public void browsesTheVaultSortsSwitchesViewAndGoesBackToTheCalculator() throws Exception {
        new File(root, "Trips").mkdirs();
        write(root, "a.jpg", "x");
        write(root, "b.txt", "note");
        MainActivity vault = openVault();
        assertEquals(root.getAbsolutePath(), AppConfig.currentPath);
        assertEquals("Trips", names().get(0));
        assertEquals(3, vault.listView.getAdapter().getCount());

        vault.findViewById(R.id.grid_style).performClick();
        assertTrue(prefs.getBoolean("isGrid", false));
        assertEquals(3, vault.gridView.getAdapter().getCount());

        vault.findViewById(R.id.rlSort).performClick();
        vault.sortPopup.getContentView().findViewById(R.id.radioFiles).performClick();
        assertEquals("Trips", names().get(2));
        assertFalse(prefs.getBoolean("foldersFirst", true));
        ArrayList<String> before = names();
        vault.findViewById(R.id.rlSort).performClick();
        vault.sortPopup.getContentView().findViewById(R.id.radioNew).performClick();
        assertTrue(prefs.getBoolean("isNewFirst", false));
        assertEquals(before.get(0), names().get(1));
        assertEquals(before.get(1), names().get(0));

        click(vault.gridView, 2);
        assertEquals(new File(root, "Trips").getAbsolutePath(), AppConfig.currentPath);
        assertEquals(0, MainActivity.items.size());
        vault.onBackPressed();
        idle();
        assertEquals(root.getAbsolutePath(), AppConfig.currentPath);
        assertEquals(3, MainActivity.items.size());

        vault.onBackPressed();
        assertEquals("back twice to exit", ShadowToast.getTextOfLatestToast());
        vault.onBackPressed();
        assertEquals(CalculatorActivity.class.getName(),
                shadowOf(vault).getNextStartedActivity().getComponent().getClassName());
        assertTrue(vault.isFinishing());
    }
}
