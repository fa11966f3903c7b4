/*
 * Supplies grid cells for an array of files. The cell layout and thumbnail are chosen by a media
 * type string: image, video, audio or anything else. getView inflates or reuses a cell, loads its
 * picture with Glide, and shows a flag overlay for positions held in selectedItems. The selection
 * methods change that sparse array and call notifyDataSetChanged so that visible cells redraw
 * their flags.
 */
package evsatec.gallery.vault;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.FileDescriptorBitmapDecoder;
import com.bumptech.glide.load.resource.bitmap.VideoBitmapDecoder;

import java.io.File;

import solneto.applock.AppLockUtils;

public class GalleryAdapter extends BaseAdapter {


    /**
     * Kept as given. getCount and getView index it directly, so it must be non-null.
     */
    private File files[];
    /**
     * Compared case-insensitively in getView. It is only set in the constructor, so every cell of
     * one adapter uses the same branch.
     */
    private String mediaType;
    private Context context;
    /**
     * Holds only selected positions, each mapped to true. Deselecting removes the key, so size()
     * equals the number of selected cells.
     */
    private SparseBooleanArray selectedItems=new SparseBooleanArray();

    public GalleryAdapter(Context context, File files[], String mediaType) {
        this.context = context;
        this.files = files;
        this.mediaType=mediaType;

    }

    /**
     * Returns the lower-case text after the last dot, cut at the first '%' or '/'. For example,
     * "a/b.JPG?x=1" drops the query and gives "jpg", "dir.v2/file" gives "v2", and text with no
     * dot gives null.
     */
    private String getFileExtension(String url) {
        if (url.indexOf("?") > -1) {
            url = url.substring(0, url.indexOf("?"));
        }
        if (url.lastIndexOf(".") == -1) {
            return null;
        } else {
            String ext = url.substring(url.lastIndexOf(".") + 1);
            if (ext.indexOf("%") > -1) {
                ext = ext.substring(0, ext.indexOf("%"));
            }
            if (ext.indexOf("/") > -1) {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            return ext.toLowerCase();

        }
    }

    @Override
    public int getCount() {
        return files.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled cell keeps the layout it was first inflated with. This holds because
        // mediaType never changes for a given adapter.
        if (convertView == null) {

            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new ViewHolder();
            if(mediaType.equalsIgnoreCase("image"))
            {
                // Image and video cells share gridview_item, while audio and all other types use
                // gridview_item_file.
                convertView = layoutInflater.inflate(R.layout.gridview_item, null);
            }
            else if(mediaType.equalsIgnoreCase("video")){
                convertView = layoutInflater.inflate(R.layout.gridview_item, null);

            }
            else if(mediaType.equalsIgnoreCase("audio")){
                convertView = layoutInflater.inflate(R.layout.gridview_item_file, null);
            }
            else{
                convertView = layoutInflater.inflate(R.layout.gridview_item_file, null);

            }


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if(mediaType.equalsIgnoreCase("image"))
        {
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.img_gridview_item);
            holder.videoPlayIcon=(ImageView)convertView.findViewById(R.id.img_gridview_item_video_play);
            Glide.with(context).load(files[position].getPath()).centerCrop().crossFade().into(holder.thumbnail);

        }
        else if(mediaType.equalsIgnoreCase("video")){
            holder.thumbnail=(ImageView)convertView.findViewById(R.id.img_gridview_item);
            holder.videoPlayIcon=(ImageView)convertView.findViewById(R.id.img_gridview_item_video_play);
            holder.videoPlayIcon.setVisibility(View.VISIBLE);
         // Decodes a frame of the video into a 100 by 100 centre-cropped bitmap.
         Glide.with(context).load(files[position].getPath())
                        .asBitmap()
                        .centerCrop()
                        .override(100,100)
                        .videoDecoder(new FileDescriptorBitmapDecoder(new VideoBitmapDecoder(2000000), Glide.get(context).getBitmapPool(), DecodeFormat.PREFER_ARGB_8888))
                        .into(holder.thumbnail);
        }
        else if(mediaType.equalsIgnoreCase("audio")){
            holder.thumbnail=(ImageView)convertView.findViewById(R.id.img_gridview_item);
            holder.titleView = (TextView) convertView.findViewById(R.id.txt_gridview_item_title);
            // The title is the text after the last '/'. For example, "/music/song.mp3" shows
            // "song.mp3"; a path with no '/' gives lastIndexOf -1, and -1 + 1 = 0 shows the whole
            // path.
            holder.titleView.setText(files[position].getPath().substring(files[position].getPath().lastIndexOf("/") + 1));
            Glide.with(context).load(R.drawable.ic_filetype_music).centerCrop().crossFade().into(holder.thumbnail);
        }
        else{
            holder.thumbnail=(ImageView)convertView.findViewById(R.id.img_gridview_item);
            holder.titleView = (TextView) convertView.findViewById(R.id.txt_gridview_item_title);
            holder.titleView.setText(files[position].getPath().substring(files[position].getPath().lastIndexOf("/") + 1));
            holder.thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
            boolean knownExtension = false;
            String path = files[position].getPath();
            for (int i = 0; i < AppLockUtils.fileExtensions.length; i++) {
                if (AppLockUtils.fileExtensions[i].equals(getFileExtension(path))) {
                    knownExtension = true;
                    break;
                }

            }
            Glide.with(context).load(R.drawable.ic_filetype_other).centerCrop().crossFade().into(holder.thumbnail);
        }
        holder.flagLayout=(RelativeLayout)convertView.findViewById(R.id.lout_item_flag);
        // A position that was never selected reads false from the sparse array, so its flag stays
        // hidden.
        holder.flagLayout.setVisibility(selectedItems.get(position) ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    private static class ViewHolder {
        ImageView thumbnail;
        TextView titleView;
        ImageView videoPlayIcon;
        RelativeLayout flagLayout;
    }


    /**
     * Deselecting deletes the key instead of storing false, which keeps getSelectedCount exact.
     */
    private void setItemSelected(int position, boolean isSelected){
        if(isSelected){
            selectedItems.put(position,true);
        }
        else{
            selectedItems.delete(position);
        }
        notifyDataSetChanged();
    }

    public int getSelectedCount(){
        return selectedItems.size();
    }

    public void toggleSelection(int position){
        // An unselected position reads false, so the first toggle selects it and the next one
        // removes it.
        this.setItemSelected(position,!selectedItems.get(position));
    }

    public SparseBooleanArray getSelectedItems(){
        // Returns the live array. clearSelection swaps in a new one, so a reference held from
        // before that call stops reflecting changes.
        return selectedItems;
    }

    public void clearSelection(){
        // The new empty array, followed by a refresh, hides every flag.
        selectedItems=new SparseBooleanArray();
        notifyDataSetChanged();
    }

}
