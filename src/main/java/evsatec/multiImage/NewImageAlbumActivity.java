/*
 * Lists the device's image albums in a grid and passes a selection result back through. loadAlbums
 * groups MediaStore rows by bucket name and keeps the newest file of each as its cover. Tapping an
 * album starts NewImagePhotoActivity for a result, and an OK result is forwarded unchanged to this
 * screen's caller before it closes. onCreate also sets the static screen-size and orientation
 * flags for other code to read.
 */
package evsatec.multiImage;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import evsatec.gallery.vault.R;

/**
 * The device's image albums (MediaStore buckets) through AlbumAdapter. An album opens
 * NewImagePhotoActivity; the paths it returns are handed back to the importer.
 */
public class NewImageAlbumActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Reset on each creation, so it points at the newest instance.
	 */
	public static NewImageAlbumActivity instance;
	public static boolean tabletMode, largeScreen, isPortrait, isLandscape;
	ArrayList<ImageItem> albums;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		Configuration config = getResources().getConfiguration();
		// Masks the size class out of screenLayout: an xlarge screen sets tabletMode, a large one
		// sets largeScreen, and any other size sets neither.
		int size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		tabletMode = size == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		largeScreen = size == Configuration.SCREENLAYOUT_SIZE_LARGE;
		isPortrait = config.orientation == Configuration.ORIENTATION_PORTRAIT;
		isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
		setContentView(R.layout.activity_album_list);
		((TextView) findViewById(R.id.tvAlbumTitle)).setText("Image albums");
		albums = loadAlbums(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		GridView grid = (GridView) findViewById(R.id.gridAlbums);
		grid.setAdapter(new AlbumAdapter(this, albums, false));
		grid.setOnItemClickListener(this);
	}

	/** One disabled ImageItem per bucket: its newest file's path and the bucket's name. */
	public static ArrayList<ImageItem> loadAlbums(Activity activity, Uri uri) {
		// Keeps insertion order, so albums come out ordered by their newest file, newest album
		// first.
		LinkedHashMap<String, String> buckets = new LinkedHashMap<String, String>();
		Cursor cursor = activity.getContentResolver().query(uri,
				new String[] { "bucket_display_name", MediaStore.MediaColumns.DATA }, null, null,
				MediaStore.MediaColumns.DATE_ADDED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Rows with no bucket name are skipped, and later rows of a bucket already seen
				// are ignored.
				if (cursor.getString(0) != null && !buckets.containsKey(cursor.getString(0)))
					buckets.put(cursor.getString(0), cursor.getString(1));
			}
			cursor.close();
		}
		ArrayList<ImageItem> albums = new ArrayList<ImageItem>();
		for (String bucket : buckets.keySet())
			albums.add(new ImageItem(buckets.get(bucket), false, bucket, false));
		return albums;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivityForResult(new Intent(this, NewImagePhotoActivity.class)
				.putExtra("albumName", albums.get(position).fileName), 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick leaves the album list open for another choice.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
