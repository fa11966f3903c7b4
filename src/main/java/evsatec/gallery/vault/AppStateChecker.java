/*
 * Holds three independent groups of static helpers. getPath turns a picked Uri into a file path by
 * dispatching on the document provider authority, the Uri scheme and the media type, querying the
 * _data column where needed. isActive reads pref hideappicon, and autoStartComponent maps the
 * device manufacturer to a settings component that isAutostartNeeded tests for and enableAutoStart
 * launches.
 */
package evsatec.gallery.vault;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/** File paths of picked Uris, the dial-code gate, and the makers' auto-start settings. */
public class AppStateChecker {

    /** The file path of a file:// or content:// Uri (documents included); null when unknown. */
    public static String getPath(Context context, Uri uri) {
        // Document Uris exist only from API 19; older devices and plain Uris take the scheme
        // branches below.
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String[] split = docId.split(":");
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                // Only the primary volume is resolved; any other volume id falls through to the
                // final null.
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                // Some download ids carry the path itself after "raw:", e.g.
                // "raw:/storage/emulated/0/Download/a.pdf" gives
                // "/storage/emulated/0/Download/a.pdf".
                if (docId.startsWith("raw:")) {
                    return docId.substring(4);
                }
                // Otherwise the id must be numeric; Long.valueOf throws NumberFormatException on
                // any other form, and getPath does not catch it.
                Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                return getDataColumn(context, contentUri, null, null);
            } else if ("com.android.providers.media.documents".equals(authority)) {
                Uri contentUri = null;
                // Media document ids look like "image:42": the type picks the table and the number
                // becomes the _id selection. Any other type returns null.
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                if (contentUri != null) {
                    return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Content Uris that are not documents are queried directly for their _data column.
            return getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        // Only _data is requested; a provider without that column makes getColumnIndexOrThrow
        // throw.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            // An empty result gives null, and the finally closes the cursor on every path,
            // including a throw.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow("_data")) : null;
        } finally {
            cursor.close();
        }
    }

    /** The dial code works while the app icon is hidden. */
    public static boolean isActive(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("hideappicon", false);
    }

    /** True on makers whose system stops apps that have no auto-start permission. */
    public static boolean isAutostartNeeded() {
        return autoStartComponent() != null;
    }

    /** Opens this maker's auto-start settings; does nothing elsewhere. */
    public static void enableAutoStart(Context context) {
        ComponentName component = autoStartComponent();
        if (component == null) {
            return;
        }
        try {
            // NEW_TASK lets a non-activity context start the screen. If the component is missing
            // on this firmware, the ActivityNotFoundException is swallowed and nothing opens.
            context.startActivity(new Intent().setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
        }
    }

    private static ComponentName autoStartComponent() {
        // The manufacturer is compared in lowercase, and a null value becomes the empty string,
        // which matches no branch. Each known maker maps to one fixed component; any other maker
        // gives null.
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        if (maker.equals("xiaomi")) {
            return new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        } else if (maker.equals("oppo")) {
            return new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity");
        } else if (maker.equals("vivo")) {
            return new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
        } else if (maker.equals("letv")) {
            return new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity");
        } else if (maker.equals("honor") || maker.equals("huawei")) {
            return new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        } else if (maker.equals("asus")) {
            return new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity");
        }
        return null;
    }
}
