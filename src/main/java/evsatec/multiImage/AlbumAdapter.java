/*
 * Binds album rows for a list or grid: each ImageItem becomes a row with a shortened title, a
 * thumbnail and a toggle whose checked state follows the item's selected flag. An item whose
 * enabled flag is false is shown as an album. getView treats its fileName as a MediaStore bucket
 * and calls countImagesInBucket, which returns the image count and leaves the newest image's path
 * in coverPath for the Glide load that follows. Other items load their own path. Thumbnail size is
 * fixed once in the constructor from the screen size and shared by every row, and
 * CheckChangeListener writes toggle changes back to the items.
 */
package evsatec.multiImage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import evsatec.gallery.vault.R;

import solneto.applock.AppLockUtils;

import evsatec.common.config.AppConfig;

import java.util.List;

@SuppressLint("NewApi")
public class AlbumAdapter extends BaseAdapter
{

    /**
     * Held by reference, not copied, so the toggle listener's writes land in the caller's items.
     */
    List<ImageItem> items;
    LayoutInflater inflater;
    Context context;
    boolean selectionMode;
    /**
     * Written by countImagesInBucket and read straight after it in getView, so those two calls
     * must stay in that order within one bind.
     */
    String coverPath;
    /**
     * Overwritten on every getView call, so this and thumbView refer only to the row bound most
     * recently, not to any fixed position.
     */
    ToggleButton checkBox;
    int screenWidth = AppConfig.screenWidth;
    int screenHeight = AppConfig.screenHeight;
    /**
     * Applied to every row's toggle in getView; the GONE default keeps toggles hidden.
     */
    int checkVisibility = View.GONE;
    RelativeLayout.LayoutParams thumbParams;
    ImageView thumbView;

    public AlbumAdapter(Context context, List<ImageItem> items, boolean selectionMode)
    {
        this.items = items;
        this.selectionMode = selectionMode;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        screenWidth = screenWidth < 1 ? 720 : screenWidth;
        screenHeight = screenHeight < 1 ? 1280 : screenHeight;
        // Tablet and large screens scale by height, e.g. 1280 gives 150 px; phones scale by width,
        // 120/720 of the width from 330 wide on, e.g. 720 wide gives 120 px, but under 330 wide
        // only 30/720, about 12 px at 300.
        if(NewImageAlbumActivity.tabletMode||NewImageAlbumActivity.largeScreen)
            thumbParams = new RelativeLayout.LayoutParams(screenHeight*150/1280, screenHeight*150/1280);
        else
            if(screenWidth<330) 
                thumbParams = new RelativeLayout.LayoutParams(screenWidth*30/720, screenWidth*30/720);
            else
                thumbParams = new RelativeLayout.LayoutParams(screenWidth*120/720, screenWidth*120/720);
        // setMargins takes raw pixels, so this is 2 px on every side whatever the density.
        thumbParams.setMargins(2, 2, 2, 2);
    }

    /**
     * Returns how many images share this bucket display name, and as a side effect sets coverPath;
     * on an empty bucket coverPath is null.
     */
    private int countImagesInBucket(String bucketName)
    {
        // Reset first so an empty bucket or a failed query leaves null instead of the cover of the
        // row bound before it.
        coverPath = null;
        try {
            // The bucket name is bound through the ? argument, not spliced into the SQL; a null
            // projection returns every column, and the DATE_TAKEN DESC order puts the newest
            // picture first.
            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " = ?", new String[]{bucketName},
                    MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
            if(cursor.getCount()>0){
                cursor.moveToFirst();
                // The DATA column is read as the cover path; it is kept in a field for the image
                // load in getView that follows the call.
                coverPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                int count = cursor.getCount();
                cursor.close();
                return count;
            }
            cursor.close();
        }
        catch(Exception e) {
            e.printStackTrace();
            // On a failed query no images are counted.
            return 0;
        }
        return 0;
    }



    @Override
    public int getCount()
    {
        return items.size();
    }



    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }



    @Override
    public long getItemId(int position)
    {
        // Position doubles as the id, so ids do not follow an item if the list is reordered.
        return position;
    }



    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View view = convertView;

        // A recycled row still shows its previous item, which is why every child view below is
        // reset on each bind.
        if (view == null)
            view = inflater.inflate(R.layout.raw_item_album, null);
        
        TextView title = (TextView) view.findViewById(R.id.textView1);
        title.setTypeface(AppLockUtils.typeface);
        TextView countView = (TextView) view.findViewById(R.id.textView2);
        countView.setTypeface(AppLockUtils.typeface);
        checkBox = (ToggleButton) view.findViewById(R.id.toggleButton1);
        checkBox.setVisibility(checkVisibility);
        // A fresh listener replaces the one left on a recycled toggle; it finds its item through
        // the tag set further down.
        checkBox.setOnCheckedChangeListener(new CheckChangeListener());
        
        
        String albumName = items.get(position).fileName;

        // Names over 12 characters are cut to 12 plus two dots, e.g. "Downloaded Pics" (15) shows
        // as "Downloaded P.."; a 12-character name is shown whole.
        if (albumName.length() > 12)
            albumName = albumName.substring(0, 12) + "..";

        title.setText(albumName);
        title.setTypeface(AppLockUtils.typeface);
        thumbView = (ImageView) view.findViewById(R.id.imageButton1);
        thumbView.setLayoutParams(thumbParams);
        thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // An album row runs a MediaStore query inside this bind each time the row is drawn.
        if (!items.get(position).enabled) {
            title.setVisibility(View.VISIBLE);
            // Must run before the Glide load below because it sets coverPath; a bucket of 5
            // pictures gives "5 Image(s)", and an empty one gives "0 Image(s)" with a null cover.
            countView.setText(countImagesInBucket(items.get(position).fileName)+" Image(s)");
            
            // Album covers skip Glide's disk cache; the error drawable stands in while loading and
            // on failure.
            Glide.with(context).load(coverPath).centerCrop()
                .placeholder(R.drawable.error_image).diskCacheStrategy(DiskCacheStrategy.NONE).error(R.drawable.error_image).into(thumbView);
        }
        else if (items.get(position).canSelect) {
            // Selectable items fade in and get no loading placeholder.
            Glide.with(context).load(items.get(position).path).centerCrop()
                .error(R.drawable.error_image).crossFade().into(thumbView);
                           
        }
        else
            Glide.with(context).load(items.get(position).path).centerCrop()
                .placeholder(R.drawable.error_image).error(R.drawable.error_image).into(thumbView);

        // The tag must be set before setChecked, because setChecked fires the listener added
        // above, which reads the tag; if the order were swapped, a recycled toggle could write
        // this item's state into the item it showed before.
        checkBox.setTag(position);
        checkBox.setChecked(items.get(position).selected);
        return view;
    }
    
    

    /**
     * Each toggle change, whether from a tap or from setChecked in getView, is copied into the
     * ImageItem at the position held in the toggle's tag.
     */
    class CheckChangeListener implements CompoundButton.OnCheckedChangeListener
    {
    
    
    
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            items.get((Integer) buttonView.getTag()).setSelected(isChecked);
        }
    
    }

}
