/*
 * Shows the images of one MediaStore album in a selectable grid and hands the chosen file paths
 * back to the caller as an activity result. onCreate sizes the header thumbnail, then starts
 * LoadImagesTask, which queries MediaStore off the UI thread and afterwards fills the header and
 * installs ImageGridAdapter, the object the select-all, clear and confirm buttons act on. When the
 * faceDown preference is on, an accelerometer listener runs a stored action once the device lies
 * face down. The listener is active while the screen is resumed and removed in onStop, which also
 * schedules SecurityCheckTask to decide whether to close the vault screens.
 */
package evsatec.multiImage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import evsatec.common.config.AppConfig;
import evsatec.gallery.vault.CalculatorActivity;
import evsatec.gallery.vault.ImportActivity;
import evsatec.gallery.vault.MainActivity;
import evsatec.gallery.vault.R;

import solneto.applock.AppLockUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.TimerTask;

public class NewImagePhotoActivity extends Activity implements View.OnClickListener, selection.SelectionListener {
	/**
	 * Face-down action read from the selectedPos preference: 0 opens the home screen, 1 launches
	 * the stored package and 2 opens the stored URL; any other value does nothing.
	 */
	public int selectedAction;
	SharedPreferences prefs;
	Sensor sensor;
	/**
	 * Set on the first face-down reading and not cleared in this class, so the action runs at most
	 * once per activity instance.
	 */
	boolean triggered;
	String url;
	private SensorEventListener sensorListener = new FaceDownListener();
	SensorManager sensorManager;
	ImageView albumThumb;
	TextView albumNameView;
	TextView countView;
	TextView selectedCountView;
	PowerManager powerManager;
	TelephonyManager telephonyManager;

	/**
	 * Stays null until LoadImagesTask finishes with at least one image, which is why onClick
	 * checks it first.
	 */
	ImageGridAdapter adapter;
	private GridView gridView = null;

	/**
	 * Queries MediaStore for images in the bucket named albumName, newest first. The DATA column is
	 * read as the file path. Any exception is swallowed, so callers get an empty or partly filled
	 * list, never null.
	 */
	private ArrayList<ImageItem> loadImages(String albumName) {
		ArrayList<ImageItem> files = new ArrayList<ImageItem>();
		try (Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?", new String[] { albumName },
					MediaStore.Images.Media.DATE_TAKEN + " DESC")) {
			// The count check guards the do-while, which reads the first row before it tests
			// moveToNext.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					String absolutePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					files.add(new ImageItem(absolutePath, true, new File(absolutePath).getName(), true));
				}

				while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return files;
	}

	@Override
	public void updateSelectedCount(int selectionCount) {
		// The activity passes itself to ImageGridAdapter as its SelectionListener; here the
		// received count is written into the header, so 3 gives "3 items(s) selected".
		selectedCountView.setText(selectionCount + " items(s) selected");
	}

	class ConfirmSelectionListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ArrayList<String> selected = adapter.getSelectedPaths();
			// An empty selection only shows a toast and keeps the screen open; otherwise the paths
			// go back under the "paths" extra with RESULT_OK and the screen closes.
			if (selected.isEmpty()) {
				Toast.makeText(NewImagePhotoActivity.this, "must select atleast One Image", Toast.LENGTH_LONG).show();
			} else {
				Intent data = new Intent();
				data.putExtra("paths", selected);
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Before the images have loaded, or when the album is empty, there is no adapter and the
		// select buttons do nothing.
		if (adapter == null)
			return;
		switch (v.getId()) {
		case R.id.rlSelectAll:
			adapter.toggleSelectAll();
			break;
		case R.id.rlDeselectAll:
			adapter.clearSelection();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_new_video_images);
		AppLockUtils.applyNightMode(findViewById(R.id.viewNightMode));
		findViewById(R.id.head).setBackgroundColor(getResources().getColor(R.color.toolbar_color_unselected));

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		gridView = (GridView) findViewById(R.id.gridview);
		albumThumb = (ImageView) findViewById(R.id.iv_albumThumb);
		int width = AppConfig.screenWidth;
		int height = AppConfig.screenHeight;
		// The thumbnail is a square a quarter of one screen side, in integer math: height is used
		// when either orientation flag is set, otherwise width, so a width of 1080 gives 1080 *
		// 120 / 480 = 270 px.
		if (NewImageAlbumActivity.isPortrait || NewImageAlbumActivity.isLandscape) {
			int orientedWidth = height * 120 / 480;
			albumThumb.setLayoutParams(new RelativeLayout.LayoutParams(orientedWidth, orientedWidth));
		} else {
			int orientedWidth = width * 120 / 480;
			albumThumb.setLayoutParams(new RelativeLayout.LayoutParams(orientedWidth, orientedWidth));

		}

		this.albumNameView = (TextView) findViewById(R.id.tv_albumName);
		this.countView = (TextView) findViewById(R.id.tv_count);
		this.selectedCountView = (TextView) findViewById(R.id.tv_selected_count);

		albumNameView.setTypeface(AppLockUtils.typeface);
		countView.setTypeface(AppLockUtils.typeface);
		selectedCountView.setTypeface(AppLockUtils.typeface);
		String albumName = getIntent().getStringExtra("albumName");
		// The album is loaded in the background; the header texts and the grid are filled only
		// when the task posts its result.
		new LoadImagesTask(albumName).execute();
		findViewById(R.id.rlGetSelected).setOnClickListener(new ConfirmSelectionListener());
		findViewById(R.id.rlSelectAll).setOnClickListener(this);
		findViewById(R.id.rlDeselectAll).setOnClickListener(this);
		// If the device lists no accelerometer, get(0) throws and the empty catch leaves the
		// listener unregistered.
		try {
			if (prefs.getBoolean("faceDown", false) == true) {
				selectedAction = prefs.getInt("selectedPos", 0);
				sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
				sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		// Drops the keep-screen-on flag that onCreate added.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		overridePendingTransition(0, R.anim.exit);
		super.onPause();
	}

	@Override
	protected void onResume() {
		try {
			// sensorManager is set only when the faceDown preference was on in onCreate, so the
			// listener removed in onStop is restored only in that case.
			if (sensorManager != null) {
				sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		} catch (Exception e) {
		}
		overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			if (sensorManager != null) {
				sensorManager.unregisterListener(sensorListener);
			}
		} catch (Exception e) {
		}
		// One second after the activity stops, SecurityCheckTask decides whether to close the
		// vault screens; its call test needs telephonyManager.
		if (telephonyManager != null) {
			AppLockUtils.scheduleOnce(new SecurityCheckTask(), 1000L);
		}
	}

	class LoadImagesTask extends AsyncTask<Void, Void, ArrayList<ImageItem>> {
		private final String albumName;

		LoadImagesTask(String albumName) {
			this.albumName = albumName;
		}

		@Override
		protected ArrayList<ImageItem> doInBackground(Void... params) {
			// Runs on a worker thread; loadImages never returns null, so showImages can call
			// size() directly.
			return loadImages(albumName);
		}

		@Override
		protected void onPostExecute(ArrayList<ImageItem> result) {
			showImages(result);
		}

		protected void showImages(ArrayList<ImageItem> result) {
			albumNameView.setText(albumName);
			countView.setText(result.size() + " Picture(s)");
			// With no images, the header, confirm button and grid are hidden, and onClick ignores
			// the select actions while the adapter is unset.
			if (result.size() < 1) {
				findViewById(R.id.tvNoImage).setVisibility(View.VISIBLE);
				findViewById(R.id.ll_header).setVisibility(View.GONE);
				findViewById(R.id.rlGetSelected).setVisibility(View.GONE);
				gridView.setVisibility(View.GONE);
			} else {
				// The newest image, first in the DATE_TAKEN DESC order, becomes the header
				// thumbnail, and error_image is shown if it fails to load.
				Glide.with(getApplicationContext()).load(result.get(0).path).asBitmap().centerCrop()
						.error(R.drawable.error_image).into(new ThumbnailTarget(albumThumb));
				// The activity is passed as the listener, so selection changes reach
				// updateSelectedCount.
				adapter = new ImageGridAdapter(NewImagePhotoActivity.this, result, false, NewImagePhotoActivity.this);
				adapter.setCheckBoxVisibility(View.VISIBLE);
				gridView.setAdapter(adapter);
			}
		}

		class ThumbnailTarget extends com.bumptech.glide.request.target.BitmapImageViewTarget {
			ThumbnailTarget(ImageView view) {
				super(view);
			}

			@Override
			protected void setResource(Bitmap thumb) {
				// Replaces the plain bitmap Glide would set with a circular drawable of the same
				// bitmap.
				RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), thumb);
				drawable.setCircular(true);
				albumThumb.setImageDrawable(drawable);
			}
		}
	}

	class SecurityCheckTask extends TimerTask {
		SecurityCheckTask() {
		}

		@Override
		public void run() {
			try {
				// If a call is active or another package is in the foreground, every open vault
				// screen is finished.
				if (AppLockUtils.isCallActive(telephonyManager)
						|| !AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) {
					MainActivity.instance.finish();
					NewImageAlbumActivity.instance.finish();
					ImportActivity.instance.finish();
					NewImagePhotoActivity.this.finish();
				}
				// A screen that is off opens CalculatorActivity and closes the same four screens;
				// this test runs even when the branch above has already fired.
				if (!AppLockUtils.isScreenOn(powerManager)) {
					startActivity(new Intent(getApplicationContext(), CalculatorActivity.class));
					MainActivity.instance.finish();
					NewImageAlbumActivity.instance.finish();
					ImportActivity.instance.finish();
					NewImagePhotoActivity.this.finish();
				}
			} catch (Exception e) {
			}
		}
	}

	class FaceDownListener implements SensorEventListener {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			try {
				// values[2] is acceleration along the axis out of the screen, and gravity is about
				// 9.8 m/s², so a reading near +9.8 means face up and near -9.8 means face down;
				// readings outside both bands are ignored.
				float z = event.values[2];
				if (z > 9.0F && z < 10.0F) {
					// face up: nothing to do
				} else if (z > -10.0F && z < -9.0F) {
					if (triggered == false) {
						triggered = true;
						if (selectedAction == 1) {
							AppLockUtils.launchApp(getApplicationContext(), getPackageManager(),
									prefs.getString("Package_Name", null));
						}
						if (selectedAction == 2) {
							url = prefs.getString("URL_Name", null);
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						}
						if (selectedAction == 0) {
							// Action 0 acts like pressing Home: the launcher is brought forward in
							// its own task.
							Intent intent = new Intent(Intent.ACTION_MAIN);
							intent.addCategory(Intent.CATEGORY_HOME);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}
}
