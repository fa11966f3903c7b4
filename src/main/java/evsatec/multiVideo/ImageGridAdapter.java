/*
 * Shows image items as square thumbnails in a grid, each with a toggle button that marks the item
 * as selected. Alongside each item's own selected flag, the adapter keeps a running selectedCount
 * and an allSelected flag. Every count change is reported to the SelectionListener, whether it
 * comes from clearSelection, toggleSelectAll or a click on one item. totalCount is refreshed only
 * by getCount, so toggleSelectAll relies on the grid having counted the list first.
 * getSelectedPaths collects the paths of items whose selection is set.
 */
package evsatec.multiVideo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;

import evsatec.common.config.AppConfig;
import evsatec.gallery.vault.R;
import evsatec.multiImage.ImageItem;
import selection.SelectionListener;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class ImageGridAdapter extends BaseAdapter {

    SelectionListener listener;
    List<ImageItem> items;
    LayoutInflater inflater;
    int screenWidth, screenHeight;
    /**
     * Applied to every row's toggle button on each bind. It is GONE until setCheckBoxVisibility
     * changes it, and rows already on screen only pick up a new value when they are bound again.
     */
    int checkBoxVisibility = View.GONE;
    LinearLayout.LayoutParams thumbLayoutParams;
    Context context;
    boolean allSelected;
    /**
     * Kept in step with the items' flags by the selection methods below. totalCount is the item
     * count last returned by getCount.
     */
    int totalCount, selectedCount;

    public ImageGridAdapter(Context context, List<ImageItem> items,
                            SelectionListener listener) {
        this.items = items;
        this.listener = listener;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.context = context;
        this.screenWidth = AppConfig.screenWidth;
        this.screenHeight = AppConfig.screenHeight;

        // Thumbnails are square and scale with the screen width. Below 490 pixels the side is
        // width*140/480, otherwise width*150/480; for example, a width of 480 gives 140 and 720
        // gives 225.
        if (screenWidth < 330) {
            thumbLayoutParams = new LinearLayout.LayoutParams(screenWidth * 140 / 480, screenWidth * 140 / 480);
        } else if (screenWidth < 490) {
            thumbLayoutParams = new LinearLayout.LayoutParams(screenWidth * 140 / 480, screenWidth * 140 / 480);
        } else {
            thumbLayoutParams = new LinearLayout.LayoutParams(screenWidth * 150 / 480, screenWidth * 150 / 480);
        }

        thumbLayoutParams.setMargins(2, 2, 2, 2);

    }

    /**
     * Clears every flag and resets both counters, then tells the listener and redraws so that
     * every toggle button shows unchecked.
     */
    public void clearSelection() {
        for (ImageItem item : items) {
            item.selected = false;
        }

        allSelected = false;
        selectedCount = 0;
        listener.updateSelectedCount(selectedCount);
        notifyDataSetChanged();
    }

    public void setCheckBoxVisibility(int visibility) {
        this.checkBoxVisibility = visibility;
    }

    /**
     * Flips between all and none: every item gets the new flag, and the count jumps to totalCount
     * or to 0. A partly selected grid therefore becomes fully selected on the first call.
     */
    public void toggleSelectAll() {
        allSelected = !allSelected;
        for (ImageItem item : items) {
            item.selected = allSelected;
        }
        selectedCount = allSelected ? totalCount : 0;
        listener.updateSelectedCount(selectedCount);
        notifyDataSetChanged();
    }

    public ArrayList<String> getSelectedPaths() {
        ArrayList<String> selectedList = new ArrayList<String>();
        for (ImageItem item : items) {
            if (item.isSelected()) {
                selectedList.add(item.path);
            }
        }
        return selectedList;
    }

    @Override
    public int getCount() {
        totalCount = items.size();
        return totalCount;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class ViewHolder {
        ImageView thumbnail;
        ToggleButton checkBox;
    }

    /**
     * Bound to each row's toggle button, whose tag holds the row position written in getView. The
     * count moves by one per click instead of being recomputed; for example, with 5 items and 4
     * selected, clicking the unselected one gives 5 and sets allSelected.
     */
    class ItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int position = (Integer) view.getTag();
            boolean newStatus = !items.get(position).selected;

            items.get(position).setSelected(newStatus);
            selectedCount = newStatus ? selectedCount + 1 : selectedCount - 1;
            listener.updateSelectedCount(selectedCount);
            allSelected = selectedCount == totalCount;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A new row is inflated and its views are cached in a ViewHolder stored as the row's tag.
        // Recycled rows reuse that holder along with its click listener.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.raw_item_image, null);
            holder = new ViewHolder();
            holder.checkBox = (ToggleButton) convertView.findViewById(R.id.toggleButton1);
            holder.checkBox.setOnClickListener(new ItemClickListener());
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.imageButton1);
            holder.thumbnail.setLayoutParams(thumbLayoutParams);
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.checkBox.setVisibility(checkBoxVisibility);

        // Disabled items load nothing; a recycled view drops the previous row's thumbnail.
        if (items.get(position).enabled) {

            Glide.with(context).load(items.get(position).path).
                    placeholder(R.drawable.error_video)
                    .error(R.drawable.error_video).into(holder.thumbnail);

        } else
            Glide.clear(holder.thumbnail);

        // Rewritten on every bind, because a recycled button would otherwise keep another row's
        // position and checked state.
        holder.checkBox.setTag(position);
        holder.checkBox.setChecked(items.get(position).selected);
        return convertView;
    }
}
