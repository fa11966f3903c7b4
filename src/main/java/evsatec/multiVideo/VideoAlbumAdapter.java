/*
 * Lists albums and videos in one list, where an enabled item shows the thumbnail at its own path,
 * with a mask overlay when it can be selected. Any other item is treated as a folder: its caption
 * gives the number of videos MediaStore reports under that folder name, and its thumbnail is the
 * newest of those videos. Each row's toggle button writes its checked state back into the item's
 * selected flag. Row views are looked up again in every getView call and kept in the shared fields
 * checkBox, thumbnail and maskView, which hold the views of the row bound last. firstVideoPath
 * likewise carries the result of countVideos over to the folder thumbnail load.
 */
package evsatec.multiVideo;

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

import evsatec.common.config.AppConfig;
import evsatec.gallery.vault.R;
import evsatec.multiImage.ImageItem;

import java.util.List;

@SuppressLint("NewApi")
public class VideoAlbumAdapter extends BaseAdapter {

    List<ImageItem> items;
    LayoutInflater inflater;
    int screenWidth, screenHeight;
    int checkBoxVisibility = View.GONE;
    ToggleButton checkBox;
    RelativeLayout.LayoutParams thumbLayoutParams;
    Context context;
    /**
     * Written by countVideos and read straight after it in getView, so it only holds for the
     * folder just counted.
     */
    String firstVideoPath;
    ImageView maskView, thumbnail;

    public VideoAlbumAdapter(Context context, List<ImageItem> items) {
        this.items = items;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.context = context;

        this.screenWidth = AppConfig.screenWidth;
        this.screenHeight = AppConfig.screenHeight;

        // Thumbnail size is scaled from the screen width on a base of 720. Below 330 it is 120 by
        // 125 scaled (320 gives 53 by 55); below 490 it is a square of width*130/720; otherwise it
        // is width*150/720 (720 gives 150).
        if (screenWidth < 330) {
            thumbLayoutParams = new RelativeLayout.LayoutParams(screenWidth * 120 / 720, screenWidth * 125 / 720);
        } else if (screenWidth < 490) {
            thumbLayoutParams = new RelativeLayout.LayoutParams(screenWidth * 130 / 720, screenWidth * 130 / 720);
        } else {
            thumbLayoutParams = new RelativeLayout.LayoutParams(screenWidth * 150 / 720, screenWidth * 150 / 720);
        }

        thumbLayoutParams.setMargins(2, 2, 2, 2);
    }

    // Counts the videos in the folder and remembers the newest one's path for the thumbnail.
    private int countVideos(String folderName) {

        // Reset first, so that an empty folder or a failed query doesn't leave the previous
        // folder's path for the thumbnail.
        firstVideoPath = null;
        try {
            // Matches videos whose bucket_display_name equals the folder name, newest date taken
            // first, so the first row is the cover.
            final Cursor cursor = context.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                    "bucket_display_name = ?", new String[]{folderName},
                    MediaStore.Video.Media.DATE_TAKEN + " DESC");

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // The DATA column is read as the path; firstVideoPath stays null when the folder has
                // no rows, so no other folder's cover is shown.
                firstVideoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                int count = cursor.getCount();
                cursor.close();
                return count;
            } else {
                cursor.close();
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On failure no videos are counted.
            return 0;
        }

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The button's tag holds the row position set in getView, and the checked state is copied into
     * that item.
     */
    class ItemCheckListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            items.get((Integer) buttonView.getTag()).setSelected(isChecked);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView countView, title;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.raw_item_album, null);
        }
        title = (TextView) convertView.findViewById(R.id.textView1);
        countView = (TextView) convertView.findViewById(R.id.textView2);
        // Views are found again on every bind because no holder is kept. The listener is replaced
        // before setChecked below, so any callback reaches this row's item.
        checkBox = (ToggleButton) convertView.findViewById(R.id.toggleButton1);
        checkBox.setVisibility(checkBoxVisibility);
        checkBox.setOnCheckedChangeListener(new ItemCheckListener());

        String name = items.get(position).fileName;
        // Names longer than nine characters are cut to nine followed by two dots; for example,
        // Screenrecords becomes Screenrec..
        if (name.length() > 9)
            name = name.substring(0, 9) + "..";

        title.setText(name);

        thumbnail = (ImageView) convertView.findViewById(R.id.imageButton1);
        maskView = (ImageView) convertView.findViewById(R.id.iv_mask);
        thumbnail.setLayoutParams(thumbLayoutParams);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        maskView.setVisibility(View.GONE);

        if (items.get(position).enabled) {

            if (items.get(position).canSelect) {
                // The mask, hidden above on every bind, is shown only for selectable items.
                maskView.setVisibility(View.VISIBLE);
            }
            // Clears any video count that a recycled folder row left in this view.
            countView.setText(null);

            Glide.with(context).load(items.get(position).path).
                    placeholder(R.drawable.error_video)
                    .error(R.drawable.error_video).into(thumbnail);

        } else {

            title.setVisibility(View.VISIBLE);
            // The MediaStore query runs on every bind of a folder row. It has to come before the
            // Glide load below, because it sets firstVideoPath.
            countView.setText(countVideos(items.get(position).fileName) + " Video(s)");

            Glide.with(context).
                    load(firstVideoPath).placeholder(R.drawable.error_video)
                    .error(R.drawable.error_video).into(thumbnail);

        }

        // The tag is set before setChecked, so the change callback, if it fires, indexes this row
        // and only stores the item's own value back.
        checkBox.setTag(position);
        checkBox.setChecked(items.get(position).selected);

        return convertView;
    }
}
