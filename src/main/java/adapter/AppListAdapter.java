/*
 * Supplies an AdapterView with one row per installed app: each row is inflated once from
 * row_app_picker, then recycled through convertView, and shows the icon and label that the given
 * PackageManager loads for the ApplicationInfo at that position. The list is held by reference, so
 * count, item and row all read it live, and positions double as item ids.
 */
package adapter;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import evsatec.gallery.vault.R;
import solneto.applock.AppLockUtils;

/**
 * The apps of SettingActivity's face-down app picker (dialog app_layout): one row per app with its
 * icon and label. getItem returns the ApplicationInfo.
 */
public class AppListAdapter extends BaseAdapter {
    private final Activity activity;
    private final List<ApplicationInfo> apps;
    private final PackageManager packageManager;

    public AppListAdapter(Activity activity, List<ApplicationInfo> apps, PackageManager packageManager) {
        this.activity = activity;
        this.apps = apps;
        this.packageManager = packageManager;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public ApplicationInfo getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a fresh row is inflated; a recycled row keeps its views, and both the icon and the
        // label are overwritten below, so no earlier app shows through.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.row_app_picker, parent, false);
        }
        ApplicationInfo app = apps.get(position);
        ((ImageView) convertView.findViewById(R.id.app_picker_icon)).setImageDrawable(app.loadIcon(packageManager));
        TextView name = (TextView) convertView.findViewById(R.id.app_picker_name);
        name.setText(app.loadLabel(packageManager));
        name.setTypeface(AppLockUtils.typeface);
        return convertView;
    }
}
