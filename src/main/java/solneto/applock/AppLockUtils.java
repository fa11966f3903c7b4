package solneto.applock;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Static helpers and shared state of the whole app: the app font, night mode, the package in
 * front, screen and call state, bitmap decoding, and the broadcast actions of the lock service.
 */
public class AppLockUtils {

    public static final String ACTION_REFRESH_LIST = "evsatec.gallery.vault.ACTION_REFRESH_LIST";
    public static final String ACTION_STOP_SERVICE = "evsatec.gallery.vault.ACTION_STOP_SERVICE";
    public static final String ACTION_UNLOCK_PACKAGE = "evsatec.gallery.vault.ACTION_UNLOCK_PACKAGE";

    /** Document extensions, lower case and without the dot, as GalleryAdapter compares them. */
    public static String[] fileExtensions = {"pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx",
            "txt", "rtf", "csv", "odt", "ods", "odp"};

    public static Typeface typeface;
    public static boolean isNightMode;
    public static int screenWidth, screenHeight;
    public static int themeColor;
    /** The launcher alias in use, 1..6. */
    public static int launcherIconType;

    public static void loadNightMode(Context context) {
        isNightMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isNightMode", false);
    }

    public static void applyNightMode(Context context, boolean nightMode) {
        isNightMode = nightMode;
    }

    public static void applyNightMode(View overlay) {
        overlay.setVisibility(isNightMode ? View.VISIBLE : View.GONE);
    }

    /** True while a call rings or is off-hook. */
    public static boolean isCallActive(TelephonyManager telephonyManager) {
        return telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    @SuppressWarnings("deprecation")
    public static boolean isScreenOn(PowerManager powerManager) {
        if (Build.VERSION.SDK_INT >= 20) {
            return powerManager.isInteractive();
        }
        return powerManager.isScreenOn();
    }

    /** The package in front; never null, "" when unknown. */
    public static String getForegroundPackage(Context context) {
        String pkg = null;
        if (Build.VERSION.SDK_INT >= 21) {
            pkg = getForegroundPackage((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE), context);
        }
        if (pkg == null) {
            pkg = getRunningPackage(context);
        }
        return pkg == null ? "" : pkg;
    }

    /**
     * The package in front from usage stats (the newest used in the last 10 s), or from the
     * activity manager where there is no UsageStatsManager; null when unknown.
     */
    public static String getForegroundPackage(UsageStatsManager usageStatsManager, Context context) {
        if (usageStatsManager == null || Build.VERSION.SDK_INT < 21) {
            return getRunningPackage(context);
        }
        long now = System.currentTimeMillis();
        List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 10000, now);
        String pkg = null;
        long newest = 0;
        if (stats != null) {
            for (UsageStats s : stats) {
                if (s.getLastTimeUsed() > newest) {
                    newest = s.getLastTimeUsed();
                    pkg = s.getPackageName();
                }
            }
        }
        return pkg;
    }

    /** Top task below API 21; from API 21 only this app's own processes are listed. */
    @SuppressWarnings("deprecation")
    private static String getRunningPackage(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT < 21) {
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null) {
                return tasks.get(0).topActivity.getPackageName();
            }
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo p : processes) {
                if (p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && p.pkgList != null && p.pkgList.length > 0) {
                    return p.pkgList[0];
                }
            }
        }
        return null;
    }

    public static void launchApp(Context context, PackageManager packageManager, String pkg) {
        Intent intent = pkg == null ? null : packageManager.getLaunchIntentForPackage(pkg);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /** Opens url in an app that views it; no address, or no app that can view it, opens nothing. */
    public static void viewUrl(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
        }
    }

    /** True when this app's WindowChangeDetectingService is an enabled accessibility service. */
    public static boolean isAccessibilityEnabled(Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null) {
            return false;
        }
        ComponentName own = new ComponentName(context, WindowChangeDetectingService.class);
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(enabled);
        for (String s : splitter) {
            if (own.equals(ComponentName.unflattenFromString(s))) {
                return true;
            }
        }
        return false;
    }

    /** Decodes an asset scaled down to about w x h; null on failure. */
    public static Bitmap loadAssetBitmap(Context context, String assetPath, int w, int h) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = context.getAssets().open(assetPath);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inSampleSize = sampleSize(options, w, h);
            options.inJustDecodeBounds = false;
            in = context.getAssets().open(assetPath);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }

    /** Decodes a file scaled down to about w x h; null on failure. */
    public static Bitmap loadFileBitmap(String path, int w, int h) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options, w, h);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static int sampleSize(BitmapFactory.Options options, int w, int h) {
        int sample = 1;
        if (w > 0 && h > 0) {
            while (options.outWidth / (sample * 2) >= w && options.outHeight / (sample * 2) >= h) {
                sample *= 2;
            }
        }
        return sample;
    }

    public static float dpToPx(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** A text size (sp) scaled to the screen width, 320 dp wide being 1:1. */
    public static float scaleTextSize(float size, Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return size * (dm.widthPixels / dm.density) / 320f;
    }

    public static void scanMediaFile(Context context, File file, String mimeType) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{mimeType}, null);
    }

    /** Runs the task once after the delay on a timer of its own, whose thread ends with the task. */
    public static void scheduleOnce(final TimerTask task, long delay) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    timer.cancel();
                }
            }
        }, delay);
    }
}
