/*
 * Shows one vault image, scaled down by powers of two toward the display size, with its file name
 * under it. Previous and next move to the nearest image item in MainActivity.items and skip items
 * of other types. The index starts at MainActivity.lastClickedPosition, so that list and index
 * must be set before this screen opens. On stop it schedules the shared one-second vault exit
 * check.
 */
package evsatec.gallery.vault;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import evsatec.common.config.AppConfig;
import solneto.applock.AppLockUtils;

/**
 * Shows the vault image named by the extra "name" from the open folder; previous and next step
 * through the image items of MainActivity.items, starting at MainActivity.lastClickedPosition.
 */
public class ViewImageActivity extends Activity implements View.OnClickListener {

	int position;
	ImageView imageView;
	TextView nameView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_image);
		imageView = (ImageView) findViewById(R.id.imgView);
		nameView = (TextView) findViewById(R.id.tvImageName);
		findViewById(R.id.btnPrev).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		position = MainActivity.lastClickedPosition;
		show(new File(AppConfig.currentPath, getIntent().getStringExtra("name")).getAbsolutePath());
	}

	private void show(String path) {
		nameView.setText(new File(path).getName());
		nameView.setTypeface(AppLockUtils.typeface);
		imageView.setImageBitmap(AppLockUtils.loadFileBitmap(path,
				getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels));
	}

	@Override
	public void onClick(View v) {
		// Any click not on the next button counts as previous.
		int step = v.getId() == R.id.btnNext ? 1 : -1;
		// Walks outward from the neighbour and stops at either end; with no image that way nothing
		// changes. Example: at position 3, with items 4 and 5 folders and 6 an image, next shows
		// 6.
		for (int i = position + step; i >= 0 && i < MainActivity.items.size(); i += step) {
			if (MainActivity.items.get(i).type == AppConfig.TYPE_IMAGE) {
				position = i;
				show(MainActivity.items.get(i).path);
				return;
			}
		}
	}

	@Override
	protected void onStop() {
		AppLockUtils.scheduleOnce(new VaultExitCheckTask(this, false), 1000);
		super.onStop();
	}
}
