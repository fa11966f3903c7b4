/*
 * Builds and shows the rows of the app-lock list. The constructor starts LoadAppsTask, which works
 * off the UI thread: it reads the locked packages from AppLockManager, adds two header rows, the
 * Wi-Fi and Bluetooth pseudo rows and one row per launcher app, then sorts them all. onPostExecute
 * swaps the new list in, refreshes the view and tells the listener. Until that happens the list is
 * empty, and a listener set after loading ends is never told.
 */
package solneto.appinfo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import evsatec.gallery.vault.R;

import solneto.applock.AppLockManager;
import solneto.applock.AppLockUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rows of the app-lock list: a "Connections" header, Wi-Fi and Bluetooth (positions 1 and 2, as
 * ListApplicationActivity expects), an "Apps" header, then the launchable apps, locked ones first.
 * The types keep that order under AppItem.compareTo.
 */
public class AppListAdapter extends BaseAdapter {
    /** Pseudo packages of the Wi-Fi and Bluetooth rows, the same names WifiBluetoothReceiver uses. */
    public static final String WIFI_PACKAGE = "com.wifi";
    public static final String BT_PACKAGE = "com.bt";
    static final int TYPE_HEADER_CONNECTIONS = 4;
    static final int TYPE_WIFI = 3;
    static final int TYPE_BT = 2;
    static final int TYPE_HEADER_APPS = 1;
    static final int TYPE_APP = 0;

    /**
     * onAppsLoaded is called on the UI thread, after the loaded rows are in place.
     */
    public interface AppListAdapterListener {
        void onAppsLoaded();

        void onAdapterUpdated(boolean loading);
    }

    private final Activity activity;
    private final PackageManager packageManager;
    /**
     * Starts empty, so getCount is 0 until LoadAppsTask delivers; it is then replaced as a whole
     * rather than changed in place.
     */
    private ArrayList<AppItem> items = new ArrayList<AppItem>();
    private AppListAdapterListener listener;

    public AppListAdapter(Activity activity) {
        this.activity = activity;
        this.packageManager = activity.getPackageManager();
        // Loading starts here, so callers must set a listener before loading ends if they want
        // onAppsLoaded.
        new LoadAppsTask().execute();
    }

    public void setListener(AppListAdapterListener listener) {
        this.listener = listener;
    }

    class LoadAppsTask extends AsyncTask<Void, Void, ArrayList<AppItem>> {
        protected ArrayList<AppItem> doInBackground(Void... params) {
            // Read once per load; every row takes its lock mark from this snapshot.
            ArrayList<String> locked = new AppLockManager(AppListAdapter.this.activity).getLockedPackages();
            ArrayList<AppItem> apps = new ArrayList<AppItem>();
            apps.add(new AppItem(AppListAdapter.this.activity.getString(R.string.lock_header_connections), TYPE_HEADER_CONNECTIONS));
            apps.add(pseudoItem(R.string.lock_wifi, WIFI_PACKAGE, TYPE_WIFI, R.drawable.applist_wifi, locked));
            apps.add(pseudoItem(R.string.lock_bluetooth, BT_PACKAGE, TYPE_BT, R.drawable.applist_bluetooth, locked));
            apps.add(new AppItem(AppListAdapter.this.activity.getString(R.string.lock_header_apps), TYPE_HEADER_APPS));
            Intent launcher = new Intent(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            // Returns each activity that resolves for MAIN with the LAUNCHER category, so one app
            // can appear more than once.
            List<ResolveInfo> infos = AppListAdapter.this.packageManager.queryIntentActivities(launcher, 0);
            for (ResolveInfo info : infos) {
                // This app itself is never listed: its lock screens must stay reachable
                if (info.activityInfo.packageName.equals(AppListAdapter.this.activity.getPackageName())) {
                    continue;
                }
                AppItem item = new AppItem(info.loadLabel(AppListAdapter.this.packageManager).toString(), info.activityInfo, TYPE_APP);
                // Skips an item equal to one already in the list, as AppItem.equals judges it.
                if (apps.contains(item)) {
                    continue;
                }
                item.checked = locked.contains(item.packageName);
                item.getIcon(AppListAdapter.this.packageManager);
                apps.add(item);
            }
            // Headers, pseudo rows and apps are ordered only here, after all rows are in, by
            // AppItem.compareTo.
            Collections.sort(apps);
            return apps;
        }

        protected void onPostExecute(ArrayList<AppItem> apps) {
            // Runs on the UI thread, so the list view sees the swap and notifyDataSetChanged
            // together.
            AppListAdapter.this.items = apps;
            AppListAdapter.this.notifyDataSetChanged();
            if (AppListAdapter.this.listener != null) {
                AppListAdapter.this.listener.onAppsLoaded();
            }
        }
    }

    AppItem pseudoItem(int titleRes, String packageName, int type, int iconRes, ArrayList<String> locked) {
        // A bare PackageItemInfo that holds only the pseudo package name, so the Wi-Fi and
        // Bluetooth rows carry a package like apps do and are locked under it.
        PackageItemInfo info = new PackageItemInfo();
        info.packageName = packageName;
        AppItem item = new AppItem(this.activity.getString(titleRes), info, type);
        // A fixed drawable icon, because no installed package exists to load one from.
        item.setIconRes(this.activity, iconRes);
        // Example: if "com.wifi" is stored as 1 by AppLockManager, the Wi-Fi row shows as locked.
        item.checked = locked.contains(packageName);
        return item;
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position) {
        return this.items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, and every field below is set again so nothing carries over from the
        // previous row.
        if (convertView == null) {
            convertView = this.activity.getLayoutInflater().inflate(R.layout.raw_item_applist, parent, false);
        }
        AppItem item = this.items.get(position);
        TextView title = (TextView) convertView.findViewById(R.id.applist_item_title);
        ImageView icon = (ImageView) convertView.findViewById(R.id.applist_item_icon);
        ImageView lock = (ImageView) convertView.findViewById(R.id.applist_item_image);
        title.setTypeface(AppLockUtils.typeface);
        title.setText(item.title);
        // Header rows have no package: no icon and no lock mark
        int visibility = item.hasPackageName() ? View.VISIBLE : View.GONE;
        icon.setVisibility(visibility);
        lock.setVisibility(visibility);
        // Set for every row; on header rows the icon stays hidden.
        icon.setImageDrawable(item.getIcon(this.packageManager));
        // checked picks the closed or the open lock image.
        lock.setImageResource(item.checked ? R.drawable.app_lock : R.drawable.app_unlock);
        return convertView;
    }
}
