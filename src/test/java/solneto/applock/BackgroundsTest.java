/*
 * Robolectric tests drive the lock-background picker, reached from the app-lock settings screen.
 * Each test opens BackGroundsActivity through the settings' themes row and taps grid tiles or the
 * gallery button. It then polls the main looper with waitFor until background work has written
 * lock_bg.jpg into the files directory, or has finished a screen. Activity results are handed back
 * by hand at each step. The online test routes plain HTTP through a local HttpServer via the JVM
 * proxy properties, so remote tiles are downloaded from files on disk.
 */
package solneto.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.edmodo.cropper.CropImageView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import evsatec.gallery.vault.CropBgActivity;
import evsatec.gallery.vault.R;
import webservice.standin.WebServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class BackgroundsTest {

    /** Runs the main looper until the condition holds (background threads post to it). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 200 rounds of 50 ms, about ten seconds. Each round first drains pending
        // main-looper messages, so callbacks posted by worker threads run before the condition is
        // checked again.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The last check turns a condition that never came true into a failed assertion instead of
        // letting the test go on.
        assertTrue(condition.call());
    }

    /** The themes row of the app-lock settings opens the background picker. */
    private static BackGroundsActivity openBackgrounds() {
        ApplockSettingActivity settings = Robolectric.buildActivity(ApplockSettingActivity.class).setup().get();
        settings.findViewById(R.id.rl_lock_themes).performClick();
        // The settings row only starts an intent, and the picker is built from that captured
        // intent so it gets the same extras a real launch would carry.
        Intent themes = shadowOf(settings).getNextStartedActivity();
        return Robolectric.buildActivity(BackGroundsActivity.class, themes).setup().get();
    }

    private static void tap(final BackGroundsActivity screen, int position) {
        GridView grid = (GridView) screen.findViewById(R.id.gridView1);
        // A null view and id 0 are passed; only the position is meant to reach the grid's item
        // listener.
        grid.performItemClick(null, position, 0);
    }

    /**
     * Wrapped as a Callable so waitFor can recheck the file after every looper round.
     */
    private static Callable<Boolean> exists(final File file) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return file.exists();
            }
        };
    }

    @Test
    public void assetTileBecomesTheLockBackground() throws Exception {
        final BackGroundsActivity screen = openBackgrounds();
        // Position 0 is a tile read straight from the bg folder of the app's assets.
        assertEquals("file:///android_asset/bg/wallpaper1.jpg", screen.backgrounds.get(0).path);
        File lockBg = new File(screen.getFilesDir(), "lock_bg.jpg");
        tap(screen, 0);
        // The file is written first and only afterwards does the screen finish and show its toast,
        // so the two waits run in this order.
        waitFor(exists(lockBg));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertEquals("Applock background changed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void galleryPictureIsCroppedFiveToEight() throws Exception {
        BackGroundsActivity screen = openBackgrounds();
        screen.findViewById(R.id.rlBtnGallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File picture = new File(screen.getCacheDir(), "holiday.png");
        // A 400 by 600 picture has a 2:3 shape, so the crop frame has to narrow it to reach 5:8.
        Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                new FileOutputStream(picture));
        // Plays the gallery returning the chosen file's URI as a successful pick.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        Intent crop = shadowOf(screen).getNextStartedActivity();
        // The picked URI has already been turned into a plain file path before the cropper is
        // launched.
        assertEquals(picture.getPath(), crop.getStringExtra("path"));
        final CropBgActivity cropper = Robolectric.buildActivity(CropBgActivity.class, crop).setup().get();
        final RelativeLayout container = (RelativeLayout) cropper.findViewById(R.id.rl_crop);
        // The crop view is added to rl_crop only after the picture loads off the main thread, so
        // the test waits for its first child.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return container.getChildCount() > 0;
            }
        });
        CropImageView cropView = (CropImageView) container.getChildAt(0);
        // Robolectric runs no layout pass on its own; measuring and laying out at the picture's
        // size gives the crop view real bounds to place its crop window in.
        cropView.measure(400, 600);
        cropView.layout(0, 0, 400, 600);
        Bitmap cropped = cropView.getCroppedImage();
        // 5:8 is 0.625; for example a 375 by 600 crop of this picture gives exactly that, and the
        // 0.02 tolerance allows for rounding of the frame edges.
        assertEquals(5.0 / 8, (double) cropped.getWidth() / cropped.getHeight(), 0.02);

        cropper.findViewById(R.id.btn_next).performClick();
        waitFor(exists(new File(screen.getFilesDir(), "lock_bg.jpg")));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return cropper.isFinishing();
            }
        });
        // The cropper's result code is passed back by hand; on it the picker shows its toast and
        // finishes.
        shadowOf(screen).receiveResult(crop, shadowOf(cropper).getResultCode(), null);
        assertEquals("Lock Background has been set", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void nextBeforeThePictureLoadsIsIgnored() {
        // An executor that drops every command keeps the cropper's loading task from ever running,
        // so no picture arrives.
        ShadowPausedAsyncTask.overrideExecutor(command -> { });
        CropBgActivity cropper = Robolectric.buildActivity(CropBgActivity.class).setup().get();
        cropper.findViewById(R.id.btn_next).performClick();
        assertFalse(cropper.isFinishing());
    }

    @Test
    public void onlineBackgroundsAreDownloadedThenApplied() throws Exception {
        HttpServer standIn = WebServiceStandIn.start(0, new File("stubs/webservice/data"));
        // With these properties the app's plain HTTP requests go to the local server, whose port
        // was chosen freely because 0 was passed.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(standIn.getAddress().getPort()));
        try {
            // A throwaway Activity only supplies the app's files directory. An empty green.png is
            // placed in BackGround there, as if it had already been downloaded.
            File downloaded = new File(Robolectric.setupActivity(Activity.class).getFilesDir(), "BackGround");
            downloaded.mkdirs();
            new FileOutputStream(new File(downloaded, "green.png")).close();

            final BackGroundsActivity screen = openBackgrounds();
            // Remote entries start after every bg asset plus one more local item, so this index is
            // the first remote tile.
            final int local = screen.getAssets().list("bg").length + 1;
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // Two remote entries are appended once the listing has arrived.
                    return screen.backgrounds.size() == local + 2;
                }
            });
            AppListAdapter.BackgroundItem blue = screen.backgrounds.get(local);
            assertFalse(blue.isLocal);
            assertTrue(blue.path.endsWith("/Background/blue.png"));

            // Tapping a remote tile starts its download instead of applying it. So both are
            // tapped, then the test waits until both entries have turned local.
            tap(screen, local);
            tap(screen, local + 1);
            final File file = new File(downloaded, "blue.png");
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return screen.backgrounds.get(local).isLocal && screen.backgrounds.get(local + 1).isLocal;
                }
            });
            assertEquals(file.getPath(), screen.backgrounds.get(local).path);
            // Checking the size proves the whole body was written, not merely that a file was
            // created.
            assertEquals(833, file.length());
            assertEquals("Select again to apply background", ShadowToast.getTextOfLatestToast());

            // A second tap on a tile that is now local applies it the way an asset tile is
            // applied.
            tap(screen, local);
            waitFor(exists(new File(screen.getFilesDir(), "lock_bg.jpg")));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            standIn.stop(0);
        }
    }
}
