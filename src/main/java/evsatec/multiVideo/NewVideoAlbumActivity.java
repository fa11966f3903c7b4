/*
 * Lists the device's video albums in a grid, built by NewImageAlbumActivity.loadAlbums over the
 * video MediaStore table, and relays a chosen album's result to its caller. Tapping an album
 * starts NewVidePhotoActivity for a result. On OK the returned intent is passed up unchanged and
 * this screen closes.
 */
package evsatec.multiVideo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

import evsatec.gallery.vault.R;
import evsatec.multiImage.ImageItem;
import evsatec.multiImage.NewImageAlbumActivity;

/**
 * The device's video albums through VideoAlbumAdapter. An album opens NewVidePhotoActivity; the
 * paths it returns are handed back to the importer.
 */
public class NewVideoAlbumActivity extends Activity implements AdapterView.OnItemClickListener {

	public static NewVideoAlbumActivity instance;
	ArrayList<ImageItem> albums;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reset on each creation, so it points at the newest instance.
		instance = this;
		setContentView(R.layout.activity_album_list);
		((TextView) findViewById(R.id.tvAlbumTitle)).setText("Video albums");
		albums = NewImageAlbumActivity.loadAlbums(this, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		GridView grid = (GridView) findViewById(R.id.gridAlbums);
		grid.setAdapter(new VideoAlbumAdapter(this, albums));
		grid.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes albums directly, the same list the adapter shows.
		startActivityForResult(new Intent(this, NewVidePhotoActivity.class)
				.putExtra("albumName", albums.get(position).fileName), 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as backing out of the album, keeps this list open.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
