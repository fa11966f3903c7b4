/*
 * Binds a grid of image thumbnails with a toggle on each cell and keeps a running selection count
 * that it reports to a SelectionListener. A tap on a toggle flips that item's selected flag and
 * moves selectedCount by one. toggleSelectAll and clearSelection rewrite every item's flag, reset
 * the count and redraw the grid, and getSelectedPaths collects the selected paths. totalCount is
 * refreshed only inside getCount, so select-all relies on the grid having asked for the count
 * first.
 */
package evsatec.multiImage;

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
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import evsatec.common.config.AppConfig;
import evsatec.gallery.vault.R;

import selection.SelectionListener;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class ImageGridAdapter extends BaseAdapter
{

    List<ImageItem> items;
    LayoutInflater inflater;
    Context context;
    boolean selectionMode;
    SelectionListener selectionListener;
    /**
     * selectedCount changes by increments in ItemClickListener and resets in clearSelection and
     * toggleSelectAll; it matches the items' flags only while every change goes through those
     * paths.
     */
    int totalCount, selectedCount;
    /**
     * Decides what toggleSelectAll does next: false selects everything, and true clears
     * everything.
     */
    boolean allSelected;
    int screenWidth = AppConfig.screenWidth;
    int screenHeight = AppConfig.screenHeight;
    int checkVisibility = View.GONE;
    LinearLayout.LayoutParams thumbParams;

    public ImageGridAdapter(Context context, List<ImageItem> items, boolean selectionMode, SelectionListener
            listener)
    {

        this.items = items;
        selectionListener = listener;
        this.selectionMode = selectionMode;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        // Tablets and large screens size by height, e.g. 1280 high gives 480 px. Phones use width:
        // 160/480 below 330 wide (320 gives 106 px), 150/480 from 330 to 489 (480 gives 150 px),
        // and 160/480 from 490 on (720 gives 240 px).
        if(NewImageAlbumActivity.tabletMode||NewImageAlbumActivity.largeScreen)
            thumbParams = new LinearLayout.LayoutParams(screenHeight*180/480, screenHeight*180/480);
        else
            if(screenWidth<330) 
                thumbParams = new LinearLayout.LayoutParams(screenWidth*160/480, screenWidth*160/480);
            else
                if(screenWidth<490)
                    thumbParams = new LinearLayout.LayoutParams(screenWidth*150/480, screenWidth*150/480);
                else
                    thumbParams = new LinearLayout.LayoutParams(screenWidth*160/480, screenWidth*160/480);
    }



    public void clearSelection()
    {
        for (ImageItem item : items) {
            item.selected = false;
        }
        allSelected = false;
        selectedCount = 0;
        // The listener is called without a null check, so the constructor must be given one.
        selectionListener.updateSelectedCount(selectedCount);
        notifyDataSetChanged();
    }



    public void setCheckBoxVisibility(int visibility)
    {
        // Only stored; cells already on screen change on their next bind, e.g. after
        // notifyDataSetChanged.
        checkVisibility = visibility;
    }



    public void toggleSelectAll()
    {
        // Example: with 10 items and 3 tapped, allSelected is false, so this call selects all 10
        // and reports 10; a second call clears them and reports 0.
        allSelected = !allSelected;
        for (ImageItem item : items) {
            item.selected = allSelected;
        }
        // Uses totalCount from the last getCount call, not items.size().
        selectedCount = allSelected ? totalCount : 0;
        selectionListener.updateSelectedCount(selectedCount);
        notifyDataSetChanged();
    }



    public ArrayList<String> getSelectedPaths()
    {
        ArrayList<String> selectedList = new ArrayList<String>();
        for (ImageItem item : items) {
            if (item.isSelected())
                selectedList.add(item.path);
        }
        return selectedList;
    }



    @Override
    public int getCount()
    {
        // Records the size as a side effect for toggleSelectAll and the all-selected check in
        // ItemClickListener.
        totalCount = items.size();
        return totalCount;
    }



    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }



    @Override
    public long getItemId(int position)
    {
        return position;
    }



    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;

        // The click listener, hidden mask and thumbnail size are set only when a cell is inflated;
        // the holder kept in the tag saves the lookups on reuse.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.raw_item_image, null);
            viewHolder = new ViewHolder();
            viewHolder.checkBox = (ToggleButton) convertView.findViewById(R.id.toggleButton1);
            viewHolder.checkBox.setOnClickListener(new ItemClickListener());
            viewHolder.thumb = (ImageView) convertView.findViewById(R.id.imageButton1);
            viewHolder.maskView = (ImageView) convertView.findViewById(R.id.iv_mask);
            viewHolder.maskView.setVisibility(View.GONE);
            viewHolder.thumb.setLayoutParams(thumbParams);
            viewHolder.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Applied on every bind because the visibility may have changed after this cell was
        // inflated.
        viewHolder.checkBox.setVisibility(checkVisibility);
        Glide.with(context).load(items.get(position).path).centerCrop()
            .placeholder(R.drawable.error_image).error(R.drawable.error_image)
            .diskCacheStrategy(DiskCacheStrategy.NONE).into(viewHolder.thumb);
        // Updated on every bind so the one listener attached at inflation acts on the position the
        // cell now shows.
        viewHolder.checkBox.setTag(position);
        // Only syncs the toggle with the model; setChecked triggers no click, so the count is
        // unchanged.
        viewHolder.checkBox.setChecked(items.get(position).selected);
        return convertView;
    }

    private class ViewHolder
    {

        ImageView thumb, maskView;
        ToggleButton checkBox;
    }

    /**
     * The ToggleButton flips its own checked state on a click, and this handler flips the item
     * from its model value, so the two stay in step as long as getView synced them.
     */
    class ItemClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View view)
        {
            int position = (Integer) view.getTag();
            boolean checked = !items.get(position).selected;
            items.get(position).setSelected(checked);
            // Example: with 2 selected, tapping an unselected item makes 3, and tapping a selected
            // one makes 1.
            selectedCount = checked ? selectedCount + 1 : selectedCount - 1;
            selectionListener.updateSelectedCount(selectedCount);
            // With 4 of 4 selected this becomes true, so the next toggleSelectAll clears all
            // instead of selecting.
            allSelected = selectedCount == totalCount;
        }
    
    }

}
