/*
 * Shows the photos in the IntruderSelfie folder under AppConfig.lockPath as a grid of square
 * thumbnails, or the empty message when the folder has none. Each grid cell is an ImageView
 * created in the adapter, with no layout resource, and recycled through convertView.
 */
package evsatec.gallery.vault;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import evsatec.common.config.AppConfig;
import solneto.applock.AppLockUtils;

/** The intruder photos kept in the vault's IntruderSelfie folder; opening it clears pref isNew. */
public class AppIntruderActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_intruder);
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isNew", false).commit();
		File[] photos = new File(AppConfig.lockPath, "IntruderSelfie").listFiles();
		TextView empty = (TextView) findViewById(R.id.tvNoIntruder);
		empty.setTypeface(AppLockUtils.typeface);
		// listFiles returns null when the folder does not exist or cannot be listed, so both null
		// and an empty folder show the empty message.
		if (photos == null || photos.length == 0) {
			empty.setVisibility(View.VISIBLE);
			return;
		}
		// Each cell is a square a third of the screen width, and the same size is passed to
		// loadFileBitmap for decoding.
		final int size = getResources().getDisplayMetrics().widthPixels / 3;
		((GridView) findViewById(R.id.gridIntruder)).setAdapter(new ArrayAdapter<File>(this, 0, photos) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView view = convertView == null ? new ImageView(getContext()) : (ImageView) convertView;
				view.setLayoutParams(new GridView.LayoutParams(size, size));
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
				view.setImageBitmap(AppLockUtils.loadFileBitmap(getItem(position).getAbsolutePath(), size, size));
				return view;
			}
		});
	}
}
