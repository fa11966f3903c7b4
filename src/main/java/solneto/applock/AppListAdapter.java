package solneto.applock;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import solneto.applock.AppListAdapter.BackgroundItem;

import evsatec.gallery.vault.R;

import java.util.ArrayList;

/**
 * Grid adapter showing one thumbnail per AppItem, with a download frame visible for items that
 * have not been downloaded yet.
 */
public class AppListAdapter extends BaseAdapter
{

	private LayoutInflater inflater = null;
	private Activity activity;
	private ArrayList<BackgroundItem> items;

	public AppListAdapter(Activity a, ArrayList<BackgroundItem> items, String catName)
	{
		activity = a;
		this.items = items;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		return position;
	}

	class ViewHolder
	{
		ImageView thumbnail;
		FrameLayout downloadFrame;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.raw_item_bg, null);

			holder = new ViewHolder();
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.iv1);

			holder.downloadFrame = (FrameLayout) convertView.findViewById(R.id.flDownload);
			// The height is kept at a 320:800 ratio of the screen width; for example, a 1080-pixel
			// width gives a height of 432.
			holder.thumbnail.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, AppLockUtils.screenWidth * 320
					/ 800));
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();
		BackgroundItem item = (BackgroundItem) getItem(position);
		// path is the local file once the item is downloaded; otherwise the remote URL.
		Glide.with(activity).load(item.path).into(holder.thumbnail);
		holder.downloadFrame.setVisibility(item.isLocal ? View.GONE : View.VISIBLE);

		return convertView;
	}

	/**
	 * One lock-screen background tile: the image's path (an asset URL, a local file or a remote
	 * URL), its thumbnail URL (null for local tiles) and whether the image is already on the device.
	 */
	public static class BackgroundItem
	{
		public String path;
		public String thumbnail;
		public boolean isLocal;

		public BackgroundItem(String path, String thumbnail, boolean isLocal)
		{
			this.path = path;
			this.thumbnail = thumbnail;
			this.isLocal = isLocal;
		}
	}

}
