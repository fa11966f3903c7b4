/*
 * Runs the app under Robolectric as one test: it presets default preferences from the start.prefs
 * property, resolves the launcher entry, then builds up to four screens in a chain. Each screen is
 * set up, its visible texts printed, laid out at a fixed 1080 by 1920 size and drawn into a PNG;
 * the next screen is the activity it started, followed only when it finished itself.
 */
package evsatec.gallery.vault;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the launcher entry of the manifest in Robolectric (the app's
 * host here), follows the screens it opens on its own, prints the texts each shows and writes a PNG
 * of each to target/screens/. -Dstart.prefs=key=value,... presets default prefs (true/false or text).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // For start.prefs of isFirstTime=false,mpass=1357, isFirstTime is stored as the boolean
        // false and mpass as the string 1357; the split limit of 2 keeps any later = inside the
        // value.
        for (String pair : System.getProperty("start.prefs", "").split(",")) {
            String[] kv = pair.split("=", 2);
            // A pair without = is skipped, so an empty or absent property writes nothing.
            if (kv.length < 2) continue;
            if (kv[1].equals("true") || kv[1].equals("false")) editor.putBoolean(kv[0], Boolean.parseBoolean(kv[1]));
            else editor.putString(kv[0], kv[1]);
        }
        editor.commit();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // targetActivity is set when the launcher entry is an activity-alias, and the real class
        // must be built; get(0) throws if no launcher entry resolves.
        String name = entries.get(0).activityInfo.targetActivity != null
                ? entries.get(0).activityInfo.targetActivity : entries.get(0).activityInfo.name;
        Intent intent = new Intent(launcher).setClassName(RuntimeEnvironment.getApplication(), name);
        File dir = new File("target/screens");
        dir.mkdirs();
        // Stops after the fourth screen or as soon as intent is null.
        for (int screen = 1; intent != null && screen <= 4; screen++) {
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            System.out.println("== Screen " + screen + ": " + activity.getClass().getName());
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            // Native graphics mode lets the views measure, lay out and draw into a real bitmap at
            // this exact size.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(dir, "screen" + screen + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   PNG: " + png.getAbsolutePath());
            // Only a screen that finished itself leads on, to whatever it started; a null there
            // ends the loop.
            intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
        }
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
