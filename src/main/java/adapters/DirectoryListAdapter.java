/*
 * Shows folder labels in the stock one-line platform row while handing out the matching path as
 * the item. Names and paths are parallel lists, so they must share one order, and there must be at
 * least as many paths as names.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import solneto.applock.AppLockUtils;

/** The folders a restore can go to: one row per folder label. */
public class DirectoryListAdapter extends BaseAdapter {

    private final ArrayList<String> names;
    private final ArrayList<String> paths;
    private final Context context;

    public DirectoryListAdapter(ArrayList<String> names, ArrayList<String> paths, Context context) {
        this.names = names;
        this.paths = paths;
        this.context = context;
    }

    @Override
    public int getCount() {
        return names.size();
    }

    /**
     * The row shows names.get(position), but the item is the path at the same index; a paths list
     * shorter than names throws here.
     */
    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        TextView label = (TextView) convertView.findViewById(android.R.id.text1);
        label.setText(names.get(position));
        label.setTypeface(AppLockUtils.typeface);
        return convertView;
    }
}
