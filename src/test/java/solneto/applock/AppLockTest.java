package solneto.applock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import evsatec.applock.lockpattern.LockPatternActivity;
import evsatec.gallery.vault.R;

import solneto.appinfo.AppItem;

import java.util.ArrayList;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Draws a pattern on the 3x3 grid of the pattern screen: dots 0..8, row by row. */
    static void draw(Activity patternScreen, int... dots) {
        View grid = patternScreen.findViewById(R.id.lock_pattern_view);
        float cell = Math.min(grid.getWidth(), grid.getHeight()) / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            float x = (grid.getWidth() - 3 * cell) / 2 + (dots[i] % 3 + 0.5f) * cell;
            float y = (grid.getHeight() - 3 * cell) / 2 + (dots[i] / 3 + 0.5f) * cell;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
            if (i == dots.length - 1) {
                grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    @Test
    public void firstOpeningAsksForAPatternDrawnTwice() {
        ListApplicationActivity list = Robolectric.buildActivity(ListApplicationActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, request.intent.getAction());

        LockPatternActivity create = Robolectric.buildActivity(LockPatternActivity.class, request.intent).setup().get();
        draw(create, 0, 1, 2, 5);
        assertFalse(create.isFinishing());
        draw(create, 0, 1, 2, 5);
        assertTrue(create.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());

        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertFalse(prefs.getBoolean("passSet", true));
        assertTrue(prefs.getBoolean("isPattern", false));
        assertFalse(list.isFinishing());
    }

    @Test
    public void aShortOrUnmatchedPatternIsNotSaved() {
        Intent createIntent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, RuntimeEnvironment.getApplication(), LockPatternActivity.class);
        LockPatternActivity create = Robolectric.buildActivity(LockPatternActivity.class, createIntent).setup().get();
        TextView message = create.findViewById(R.id.lock_pattern_message);
        draw(create, 0, 1, 2);
        assertEquals(create.getString(R.string.lock_pattern_too_short), message.getText().toString());
        draw(create, 0, 1, 2, 5);
        draw(create, 0, 3, 6, 7);
        assertEquals(create.getString(R.string.lock_pattern_mismatch), message.getText().toString());
        // After a mismatch both drawings are asked for again
        draw(create, 0, 3, 6, 7);
        assertFalse(create.isFinishing());
        draw(create, 0, 3, 6, 7);
        assertTrue(create.isFinishing());
    }

    /** Makes a launchable app known to the package manager. */
    static void installApp(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = label;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    /** The list screen with a lock already set, its apps loaded and its rows laid out. */
    static ListApplicationActivity openList() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("passSet", false).commit();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable command) {
                command.run();
            }
        });
        ListApplicationActivity list = Robolectric.buildActivity(ListApplicationActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    static void tap(ListApplicationActivity list, int position) {
        ListView listView = list.findViewById(R.id.listView1);
        listView.performItemClick(listView.getChildAt(position), position, position);
    }

    static int lockIcon(ListApplicationActivity list, int position) {
        ListView listView = list.findViewById(R.id.listView1);
        return shadowOf(((ImageView) listView.getChildAt(position).findViewById(R.id.applist_item_image)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theListShowsTheAppsAndATapLocksOrUnlocksThem() {
        installApp("com.example.zeta", "Zeta");
        installApp("com.example.alpha", "Alpha");
        installApp("com.example.mail", "Mail");
        new AppLockManager(RuntimeEnvironment.getApplication()).setLocked("com.example.zeta", 1);
        ListApplicationActivity list = openList();
        assertEquals(View.GONE, list.findViewById(R.id.textView2).getVisibility());

        ListView listView = list.findViewById(R.id.listView1);
        String[] order = new String[listView.getCount()];
        for (int i = 0; i < order.length; i++) {
            order[i] = ((AppItem) listView.getItemAtPosition(i)).packageName;
        }
        // Headers, Wi-Fi, Bluetooth, then the locked app ahead of the others by title
        assertArrayEquals(new String[]{"", "com.wifi", "com.bt", "", "com.example.zeta", "com.example.alpha", "com.example.mail"}, order);
        assertEquals(R.drawable.app_lock, lockIcon(list, 4));
        assertEquals(R.drawable.app_unlock, lockIcon(list, 5));

        // The first tap asks to bind the accessibility service
        tap(list, 5);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("BIND ACCESSIBILITY SERVICE", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(list).getNextStartedActivity().getAction());
        assertTrue(prefs.getBoolean("firstitemclick", false));
        assertFalse(new AppLockManager(list).getLockedPackages().contains("com.example.alpha"));

        tap(list, 5);
        tap(list, 4);
        tap(list, 1);
        assertEquals(R.drawable.app_lock, lockIcon(list, 5));
        assertEquals(R.drawable.app_unlock, lockIcon(list, 4));
        assertTrue(prefs.getBoolean("wifiLock", false));
        ArrayList<String> locked = new AppLockManager(list).getLockedPackages();
        assertTrue(locked.contains("com.example.alpha"));
        assertTrue(locked.contains("com.wifi"));
        assertFalse(locked.contains("com.example.zeta"));
    }

    @Test
    public void cancellingThePatternClosesTheList() {
        ListApplicationActivity list = Robolectric.buildActivity(ListApplicationActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        LockPatternActivity create = Robolectric.buildActivity(LockPatternActivity.class, request.intent).setup().get();
        create.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(create).getResultCode());

        shadowOf(list).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Must Create a pattern for your app lock", ShadowToast.getTextOfLatestToast());
        assertTrue(list.isFinishing());
        assertTrue(prefs.getBoolean("passSet", true));
    }
}
