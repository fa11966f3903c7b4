/*
 * Shows the contents of a vault folder in app-private storage as a grid or a list, and lets the
 * user open items, move between folders, sort, delete, move, and restore items to an outside
 * folder. loadFiles scans AppConfig.currentPath on a worker thread into the static items list,
 * then builds a new GalleryAdapter over that list. The delete and restore tasks change files on a
 * worker thread. Only in onPostExecute do they remove the affected entries from items and notify
 * the adapter. A long click switches the header to a selection toolbar; exitSelectionMode switches
 * it back. onStop schedules a check that closes the activity when a call is active, another app is
 * in front, or the screen is off.
 */
package evsatec.gallery.vault;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.google.android.gms.ads.AdView;

import adapters.DirectoryListAdapter;
import app.gallery.GalleryAdapter;

import evsatec.ads.AdHelper;
import evsatec.common.config.AppConfig;
import evsatec.custom.progressbar.NumberProgressBar;

import solneto.applock.AppDialogs;
import solneto.applock.AppLockUtils;
import solneto.applock.ListApplicationActivity;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TimerTask;

/**
 * The activity is the click listener for every header button and the item click and long-click
 * listener for both the grid and the list, so one set of handlers serves whichever view is
 * showing.
 */
@SuppressLint("NewApi")
public class MainActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Set in onCreate to the most recently created activity. It is used as a Context for
	 * animations in loadFiles and onBackPressed, for the hint dialog, and for the fallback banner
	 * ad.
	 */
	public static MainActivity instance;
	/**
	 * header is the normal toolbar and headerEdit is the selection toolbar; they swap in
	 * enter/exitSelectionMode. adContainer is made visible only once an ad reports it has loaded.
	 */
	RelativeLayout addHeader, adContainer, header, headerEdit;
	
	GridView gridView;
	ListView listView;
	ImageButton addButton, applockButton;
	GalleryAdapter adapter;
	TextView emptyText;

	/**
	 * gridMode picks which view loadFiles binds and is saved as "isGrid". animateChange is true
	 * when a folder is opened and false when going up. inSelectionMode decides whether back leaves
	 * selection or navigates.
	 */
	boolean gridMode, animateChange, inSelectionMode;
	FrameLayout listContainer, gridContainer;

	/**
	 * Static, so every GalleryAdapter built here and the tasks below work on the same list object.
	 * loadFiles replaces it, SortCheckedListener reorders it in place, and the tasks remove
	 * entries from it.
	 */
	public static ArrayList<FileItem> items = new ArrayList<FileItem>();
	/**
	 * Filled with the same entries as items in loadFiles, and cleared together with items in
	 * onActivityResult.
	 */
	ArrayList<FileItem> visibleItems = new ArrayList<FileItem>();
	PopupWindow sortPopup;
	AdHelper adHelper;
	
	/**
	 * Registered in onCreate only when the "faceDown" preference is on. onResume registers it
	 * again and onStop unregisters it.
	 */
	private SensorEventListener sensorListener = new FaceDownListener();
	Sensor sensor;
	SensorManager sensorManager;

	/**
	 * foldersFirst and newestFirst come from preferences; scanFolder and SortCheckedListener read
	 * them. backPressedOnce is true only during the two-second window after a first back press at
	 * the root.
	 */
	boolean foldersFirst, newestFirst, backPressedOnce, navigatingUp;
	PowerManager powerManager;
	
	int appUseCount;
	String urlName;
	/**
	 * 0 sends the user home, 1 launches a stored package, 2 opens a stored URL; the value is read
	 * from the "selectedPos" preference.
	 */
	public int faceDownAction;
	/**
	 * Nothing in this class sets it back to false, so the face-down action runs at most once per
	 * activity instance.
	 */
	boolean faceDownTriggered = false;
	
	/**
	 * Name of the vault root under getFilesDir(). When the current folder has this name, the
	 * app-lock button is shown, and back starts the exit prompt instead of going up.
	 */
	private String lockFolderName = "locker1762";
	RadioGroup.OnCheckedChangeListener sortListener = new SortCheckedListener();
	/**
	 * Deletes every child depth first, so each subfolder is already empty when its own delete
	 * runs; the caller deletes folderPath itself. folderPath must be a readable directory, because
	 * the listFiles result is iterated with no null check.
	 */
	private void deleteRecursively(File folderPath) {
		for(File f : folderPath.listFiles()) {
			if(f.isDirectory()) deleteRecursively(f);
			f.delete();
		}
	}
	
	/**
	 * Only ever shows the hint and never hides it. That is enough here because every caller runs
	 * right after removing entries, so the count can only have dropped.
	 */
	private void updateEmptyView() {
		if(adapter.getCount() < 1) {
			emptyText.setVisibility(View.VISIBLE); 
			emptyText.setText(getResources().getString(R.string.add_files_string));
		}
	}
	TelephonyManager telephonyManager;
	/**
	 * The first press sets the flag, shows a toast, and posts a reset 2000 ms later. A second
	 * press inside that window opens CalculatorActivity and calls the superclass back handling,
	 * which goes past this class's override and ends this screen.
	 */
	private void handleBackExit() {
		if (backPressedOnce == true) {
			startActivity(new Intent(getApplicationContext(),
					CalculatorActivity.class));
			super.onBackPressed();
		} else {
			backPressedOnce = true;
			Toast.makeText(this, "back twice to exit", Toast.LENGTH_SHORT)
					.show();
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					backPressedOnce = false;

				}
			}, 2000);
		}
	}
	/**
	 * A negative touchedItemPos enters selection mode with nothing selected. Otherwise the touched
	 * item starts out selected.
	 */
	private void enterSelectionMode(int touchedItemPos) {
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.toolbar_color_selected_dark));
		}
		headerEdit.setVisibility(View.VISIBLE);
		// The add and app-lock buttons scale away. The app-lock button is animated only when it is
		// visible, so a hidden button never flashes on screen.
		addButton.startAnimation(AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.btn_scaledown_and_go));
		Animation an = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.btn_scaledown_and_go);
		if (applockButton.getVisibility() == View.VISIBLE)
			applockButton.startAnimation(an);
		Animation anHeader = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.header_animation);
		// header and addHeader are set to GONE only when the slide-out ends, so the animation can
		// actually be seen before they vanish.
		anHeader.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				header.setVisibility(View.GONE);
				addHeader.setVisibility(View.GONE);
			}
		});
		header.startAnimation(anHeader);
		
		headerEdit.startAnimation(AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.header_edit_animation));
		// The selection overlay and the first selection are set on the adapter, and
		// notifyDataSetChanged redraws every row with them.
		adapter.setOverlayVisibility(View.VISIBLE);
		if(touchedItemPos >= 0)
			adapter.selectItem(touchedItemPos);
		adapter.notifyDataSetChanged();
		inSelectionMode = true;
	}
	/**
	 * Runs in three steps. onPreExecute (UI thread) fixes the path and shows a loading text.
	 * doInBackground scans the folder. onPostExecute (UI thread) binds a brand-new adapter to the
	 * visible view. Each call replaces the previous adapter object.
	 */
	private void loadFiles() {
		new AsyncTask<Void, Void, Void>() {
			
			// Lists the folder twice: once for subfolders and once for files. Each group is
			// reversed when newestFirst is set, so "newest" means the reverse of listFiles order.
			// For children [a/, b.jpg, c/, d.txt] with foldersFirst set, the result is [a, c,
			// b.jpg, d.txt], or [c, a, d.txt, b.jpg] when newestFirst is also set.
			private ArrayList<FileItem> scanFolder(String currentPath) {
				ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
				// listFiles gives null for a path that is not a readable directory, and the loop
				// below would then throw. onPreExecute and onCreate make sure the root exists.
				File[] children = new File(currentPath).listFiles();
				ArrayList<FileItem> folders = new ArrayList<FileItem>();
				
				for (File f : children) {
					if (f.isDirectory()) {
						String folderName = f.getAbsolutePath();
						// Keeps the text after the last slash. For example, ".../locker1762/Trips"
						// gives "Trips".
						folderName = folderName.substring( folderName.lastIndexOf("/") + 1, folderName.length());
						folders.add(new FileItem(f.getAbsolutePath(), false, folderName, false, AppConfig.TYPE_FOLDER));

					}
				}
				if(newestFirst && !folders.isEmpty())
					Collections.reverse(folders);
				ArrayList<FileItem> files = new ArrayList<FileItem>();
				boolean isMedia;
				for(File f : children) {
					if(!f.isDirectory()) {
						String path = f.getAbsolutePath();
						isMedia = false;
						String fileName = f.getName();
						int type = AppConfig.TYPE_IMAGE;
						// The match is a substring test on the whole path, not the extension, and
						// the checks run in order. So ".../jpg_stuff/notes.txt" becomes an image,
						// because "jpg" appears before "txt" is ever tested. A file matching no
						// list keeps TYPE_IMAGE with isMedia false.
						if(path.contains("jpg") || path.contains("jpeg") || path.contains("JPG") 
								|| path.contains("JPEG") || path.contains("PNG")  || path.contains("png") 
								|| path.contains("gif")) {
							isMedia = true;
							type = AppConfig.TYPE_IMAGE;
						}
						else if(path.contains("mp4") || path.contains("3gp") || path.contains("avi") 
								|| path.contains("wmv")|| path.contains("mkv")) {
							isMedia = true;
							type = AppConfig.TYPE_VIDEO;
						}
						else if(path.contains("txt")) {
							type = AppConfig.TYPE_TEXT;
						}
						files.add(new FileItem(path, true, fileName, isMedia, type));
					}
				}
				if(newestFirst && !files.isEmpty())
					Collections.reverse(files);
				if(foldersFirst) {
					fileItems.addAll(folders);
					fileItems.addAll(files);
				}
				else {
					fileItems.addAll(files);
					fileItems.addAll(folders);
				}
				return fileItems;
			}

			@Override
			protected Void doInBackground(Void... params) {
				// items is reassigned here, on the worker thread. The adapter built in
				// onPostExecute picks up the new list.
				items = scanFolder(AppConfig.currentPath);
				visibleItems.clear();
				for (FileItem item : items)
					visibleItems.add(item);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// GalleryAdapter.layoutRes is a static field. It is set before each new adapter is
				// created, so the grid and list get their own row layouts.
				if (gridMode) {
					GalleryAdapter.layoutRes = R.layout.raw_item_grid;
					adapter = new GalleryAdapter(MainActivity.this, items,false);
					gridView.setVisibility(View.VISIBLE);
					gridView.setAdapter(adapter);
					gridView.setOnItemClickListener(MainActivity.this);
					gridView.setOnItemLongClickListener(MainActivity.this);
					// The activitychange animation plays only after opening a folder. Going up
					// uses the exit animation in onBackPressed instead.
					if (animateChange)
						gridView.startAnimation(AnimationUtils.loadAnimation(
								instance, R.anim.activitychange));
				} 
				else {
					GalleryAdapter.layoutRes = R.layout.raw_item_list;
					adapter = new GalleryAdapter(MainActivity.this, items,false);
					listView.setVisibility(View.VISIBLE);
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(MainActivity.this);
					listView.setOnItemLongClickListener(MainActivity.this);
					if (animateChange)
						listView.startAnimation(AnimationUtils.loadAnimation(
								instance, R.anim.activitychange));
				}
				
				// The empty text set in onPreExecute is replaced by the real result: hidden when
				// entries exist, or the add-files hint when the folder is empty.
				if (items.size() > 0) 
					emptyText.setVisibility(View.GONE);
				else {
					emptyText.setVisibility(View.VISIBLE);
					emptyText.setText(getResources().getString(R.string.add_files_string));
				}
					
				super.onPostExecute(result);
			}

			@Override
			protected void onPreExecute() {
				
				emptyText.setVisibility(View.VISIBLE);
				emptyText.setText("Loading data...");
				emptyText.setTypeface(AppLockUtils.typeface);
				// A missing path, or one shorter than five characters, falls back to the vault
				// root, so doInBackground always has a folder to scan.
				if(AppConfig.currentPath == null || AppConfig.currentPath.length()<5) {
					AppConfig.currentPath = getFilesDir() + "/" + lockFolderName;
				}
				// The app-lock button shows only while the current folder's name equals
				// lockFolderName, which means only at the root.
				applockButton.setVisibility(new File(AppConfig.currentPath).getName().equals(lockFolderName) ? View.VISIBLE : View.GONE);
				super.onPreExecute();
			}
		}.execute();
	}

	/**
	 * Puts the normal status bar color back, clears every selection, and slides the selection
	 * toolbar out. The toolbar is set to GONE only when its animation ends. header is made visible
	 * right away so its slide-in can play.
	 */
	private void exitSelectionMode() {
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
		}
		inSelectionMode = false;
		adapter.setOverlayVisibility(View.GONE);
		adapter.clearSelection();
		adapter.notifyDataSetChanged();
		addHeader.setVisibility(View.VISIBLE);
		addButton.startAnimation(AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.btn_scaleup_and_come));
		if (applockButton.getVisibility() == View.VISIBLE)
			applockButton.startAnimation(AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.btn_scaleup_and_come));
		Animation an = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.rev_header_animation);
		an.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				headerEdit.setVisibility(View.GONE);
			}
		});
		headerEdit.startAnimation(an);
		header.setVisibility(View.VISIBLE);
		header.startAnimation(AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.rev_header_edit_animation));

	}
	/**
	 * Watches the accelerometer's z axis. A reading between -10 and -9 counts as face down, and a
	 * reading between 9 and 10 counts as face up. For example, z = -9.6 runs the chosen action
	 * once, while z = 9.7 or z = -5 does nothing.
	 */
	class FaceDownListener implements SensorEventListener {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}

		@Override
		public void onSensorChanged(SensorEvent evt) {
		    // Any exception is caught and dropped, for example when no activity can handle the
		    // intent that was built.
		    try {
		    float z = evt.values[2];
		    
		    // a z value close to -9.8 means the screen is facing down
		    if(!(z > 9.0 && z < 10.0)) {
		    	 if(z>-10.0 && z<-9.0) {
		    		 if(!faceDownTriggered) {
		    			 faceDownTriggered = true;
		    			 // Action 1 launches the package saved under "Package_Name", action 2
		    			 // views the URL saved under "URL_Name", and action 0 starts the home
		    			 // screen.
		    			 if(faceDownAction == 1) {
		    				 AppLockUtils.launchApp(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));
		    			 }
		    			 if(faceDownAction == 2) {
		    				 urlName = prefs.getString("URL_Name", null);
		    				 startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlName)));
		    			 }
		    			 if(faceDownAction == 0) {
		    				 Intent intent = new Intent(Intent.ACTION_MAIN);
		    				 intent.addCategory(Intent.CATEGORY_HOME);
		    				 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    				 startActivity(intent);
		    			 }
		    		 }
		    	 }
		    }
		    }catch(Exception e) {}
		}
		
	}	
	/**
	 * Builds a new popup on every call. The radio buttons are checked from the current flags
	 * before the listener is attached, so that setup does not fire a re-sort.
	 */
	private void showSortPopup() {
		sortPopup = new PopupWindow(this);
		View layout = getLayoutInflater().inflate(R.layout.sort_popup, null);
		RadioButton newFirst = (RadioButton) layout
				.findViewById(R.id.radioNew);
		RadioButton oldFirst = (RadioButton) layout
				.findViewById(R.id.radioOld);
		RadioButton folderFirst = (RadioButton) layout.findViewById(R.id.radioFolders);
		RadioButton fileFirst = (RadioButton) layout.findViewById(R.id.radioFiles);
		if (newestFirst)
			newFirst.setChecked(true);
		else
			oldFirst.setChecked(true);
		if(foldersFirst)
			folderFirst.setChecked(true);
		else
			fileFirst.setChecked(true);
		RadioGroup foldersGroup = (RadioGroup) layout.findViewById(R.id.radioGroup2);
		RadioGroup creationGroup = (RadioGroup) layout
				.findViewById(R.id.radioGroup1);
		creationGroup.setOnCheckedChangeListener(sortListener);
		foldersGroup.setOnCheckedChangeListener(sortListener);
		sortPopup.setContentView(layout);
		sortPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Together with setOutsideTouchable, giving the popup a background lets a touch outside it
		// close it.
		sortPopup.setBackgroundDrawable(new BitmapDrawable());
		sortPopup.setOutsideTouchable(true);
		sortPopup.setFocusable(true);
		sortPopup.setWidth((int) AppLockUtils.dpToPx(150f, this));
		// Opens under the sort button, moved 10 px right and 50 dp up so it overlaps the button.
		sortPopup.showAsDropDown(findViewById(R.id.rlSort), 10, -(int) AppLockUtils.dpToPx(50f, this));
	}

	/**
	 * Deletes one item on a worker thread while a dialog that cannot be dismissed is shown. Only
	 * after that does it remove the item from items on the UI thread. The entry is removed by
	 * object, not by position.
	 */
	public class DeleteFileTask extends AsyncTask<Void, Void, Void> {
		
		FileItem item;
		ProgressDialog dialog;
		public DeleteFileTask(FileItem item) {
			this.item = item;
		}
		@Override
		protected Void doInBackground(Void... params) {
			File fileToBeDeleted = new File(item.path);
			if (fileToBeDeleted.isDirectory())
				deleteRecursively(fileToBeDeleted);
			// For a folder, its contents are deleted first, because File.delete can remove only an
			// empty folder.
			fileToBeDeleted.delete();
			return null;
		}

		@Override
		protected void onCancelled(Void result) {
			super.onCancelled(result);
		}

		@Override
		protected void onPostExecute(Void result) {

			// If dismissing the dialog fails, the failure is ignored, so the list update below
			// still runs.
			try {
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
			} catch (Exception ex) {
			}
			items.remove(item);
			adapter.notifyDataSetChanged();
			updateEmptyView();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(MainActivity.this);
			dialog.setTitle("Please wait...");
			dialog.setMessage("It takes a while, depending on file size");
			dialog.setCancelable(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.show();

			super.onPreExecute();
		}

	}

	/**
	 * Deletes each selected item in turn and publishes progress after each one. For example, with
	 * three items the dialog max is 3 and the bar moves 1, 2, 3, whatever the sizes of the items.
	 */
	class DeleteFilesTask extends AsyncTask<Void, Integer, Void> {
		ArrayList<FileItem> targets;
		public DeleteFilesTask(ArrayList<FileItem> targetFiles) {
			this.targets = targetFiles;
		}

		ProgressDialog dialog;
		@Override
		protected Void doInBackground(Void... params) {
			int counter = 0;
			for (FileItem f : targets) {
				File fileToBeDeleted = new File(f.path);
				if (fileToBeDeleted.isDirectory())
					deleteRecursively(fileToBeDeleted);
				fileToBeDeleted.delete();
				counter++;
				publishProgress(counter);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
			} catch (Exception e) {
			}
			// items is the static list shared with the adapter, so it is changed only here, on
			// the UI thread, right before the adapter is told.
			items.removeAll(targets);
			// Selection mode ends before notifyDataSetChanged, so the redraw shows the rows
			// without the overlay.
			exitSelectionMode();
			adapter.notifyDataSetChanged();
			updateEmptyView();
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			dialog.setProgress(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(MainActivity.this);
			dialog.setTitle("Please wait...");
			dialog.setMessage("It takes a while, depending on file size");
			dialog.setCancelable(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.show();
			// The maximum equals the number of top-level items, which matches the counter
			// published in doInBackground.
			dialog.setMax(targets.size());
			super.onPreExecute();
		}

	}
	
	class ShowHintRunnable implements Runnable {

		@Override
		public void run() {
			// Posted one second after onCreate, when the first-run or tenth-use condition holds.
			LockSetup.showHintDialog(MainActivity.instance, prefsEditor);
		}
		
	}
	
	/**
	 * Shows the info dialog two seconds after returning from an import.
	 */
	void showDelayedDialog() {
		Handler barHandler = new Handler();
		barHandler.postDelayed(new Runnable() {
			public void run() {
				LockSetup.showInfoDialog(MainActivity.this, prefsEditor);
			}
		}, 2000);
	}

	/**
	 * Starts a single-item delete for the entry at this position in items. The position must be
	 * valid for the current list.
	 */
	public void deleteItem(int position) {
		new DeleteFileTask(items.get(position)).execute();
	}

	/**
	 * Starts a single-item restore for the entry at this position in items. RestoreFileTask counts
	 * the files on the calling thread in its constructor.
	 */
	public void restoreItem(int position) {
		new RestoreFileTask(items.get(position)).execute();
	}

	/**
	 * Removes the exported entry and redraws the list. The toast appears one second later through
	 * showToast.
	 */
	public void onItemExported(FileItem item) {
		items.remove(item);
		adapter.notifyDataSetChanged();
		showToast("File Exported");
	}

	public void onItemDeleted(FileItem item) {
		items.remove(item);
		adapter.notifyDataSetChanged();
		showToast("File Deleted");
	}

	/**
	 * Delays every toast by 1000 ms, so it shows after any screen change that was started at the
	 * same moment.
	 */
	public void showToast(String message) {
		new Handler().postDelayed(new ShowToastRunnable(message), 1000);
	}

	/**
	 * Inserts the folder at index 0, ahead of any sort order, and marks it as a folder so clicking
	 * it opens it.
	 */
	public void addIntruderFolder(String path) {
		items.add(0, new FileItem(path, false, "IntruderSelfie", false, AppConfig.TYPE_FOLDER));
		adapter.notifyDataSetChanged();
	}

	class ShowToastRunnable implements Runnable {
		private final String msg;
		ShowToastRunnable(String message) {
			this.msg = message;
		}
		@Override
		public void run() {
			Toast.makeText(MainActivity.this, msg,
					Toast.LENGTH_LONG).show();
			
		}
	}
	/**
	 * Adds an AdMob banner to adLayout. adSize 0 gives a smart banner, 1 a standard banner, and 2
	 * a medium rectangle; any other value leaves the size unset. Any exception is swallowed, so a
	 * failure to set up the ad shows no ad. It is called with 1 when the Facebook banner reports
	 * an error.
	 */
	public void loadBannerAd(Context context, RelativeLayout adLayout,  int adSize) {
		try {
            AdView adView = new AdView(context);
            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
            if (adSize == 0)
                adView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
            else if (adSize == 1) {
                adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
            }
            else if (adSize == 2) {
                adView.setAdSize(com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE);
            }
            adView.setAdUnitId(context.getString(R.string.banner));
                    RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
           adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
           adView.setLayoutParams(adParams);
           adLayout.addView(adView);
            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            
            @Override
            public void onAdLoaded() {
            	// Makes the adContainer field visible, whatever layout was passed in, once the ad
            	// has loaded.
            	adContainer.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }


        });
            adView.loadAd(adRequest);
        } catch (Exception e)
        {


    }
	}
	/**
	 * Moves one item, a file or a whole folder, out of the vault to AppConfig.restorePath on a
	 * worker thread. After that it removes the item from items, redraws the list, and resets
	 * restorePath to the default external folder.
	 */
	class RestoreFileTask extends AsyncTask<Void, String, File> {

		
		
		ProgressDialog progressDialog;
		FileItem item;
		int fileCount;

		public RestoreFileTask(FileItem item) {
			this.item = item;
			countFiles(new File(item.path));
		}

		/**
		 * Counts every entry, files and folders alike, recursively. For example, a folder with two
		 * files and a subfolder holding one file gives 4. A folder that cannot be read adds
		 * nothing.
		 */
		private void countFiles(File dir) {
			File[] files = dir.listFiles();
			if(files != null) {
			for (int i = 0; i < files.length; i++) {
				fileCount++;
				File f = files[i];
				if (f.isDirectory())
					countFiles(f);
			}
		}
		}
		/**
		 * Moves every file, and handles each subfolder first before deleting it. A subfolder whose
		 * files could not all be moved stays, because delete fails on a folder that is not empty.
		 */
		private void moveDirectoryContents(File dir) {
			for (File f : dir.listFiles()) {
				if (f.isDirectory()) {
					moveDirectoryContents(f);
					f.delete();
				} else
					moveFile(f);
			}
		}

		String mimeType;
		/**
		 * The target path swaps the AppConfig.currentPath prefix for restorePath. So
		 * <currentPath>/x/b.jpg lands at <restorePath>/x/b.jpg, and the layout of folders below
		 * the current folder is kept. Missing parent folders are created first.
		 */
		private void moveFile(File file) {
			String currentFilePath = file.getAbsolutePath();
			String fileName = file.getName().toLowerCase();
			// Takes the lowercased text after the last dot. "IMG.JPG" gives "jpg". A name with no
			// dot gives the whole name, because lastIndexOf returns -1.
			String fileNameExtension = fileName.substring( fileName.lastIndexOf(".") + 1, fileName.length());
			mimeType = "";
			if(fileNameExtension.equals("jpg") || fileNameExtension.equals("jpeg") || 
					fileNameExtension.equals("png")|| fileNameExtension.equals("gif")) {
				mimeType = "image/*";
			}
			else if(fileNameExtension.equals("mp4") || fileNameExtension.equals("3gp") || 
					fileNameExtension.equals("avi") || fileNameExtension.equals("mkv") || fileNameExtension.equals("wmv")) {
				  mimeType = "video/*";
			}
			else if(fileNameExtension.equals("txt")) {
				// text files get no media type
			}
			File destinationFile = new File(currentFilePath.replace(AppConfig.currentPath, AppConfig.restorePath));
			if(!destinationFile.getParentFile().exists()) {
				destinationFile.getParentFile().mkdirs();
			}
			// A rename is tried first, which is fast on the same storage volume. If it fails, for
			// example when moving across volumes, the data is copied and then the source is
			// deleted.
			if (!file.renameTo(destinationFile)) {
				try (InputStream in = new FileInputStream(file);
						OutputStream out = new FileOutputStream(destinationFile)) {
					byte[] buf = new byte[1024];
					long totalWritten = 0;
					int availableBytes = in.available();
					int len;
					while ((len = in.read(buf)) != -1) {
						totalWritten += len;
						// Progress is the percentage of bytes written against available() at the
						// start. For a 5000-byte file, the first 1024 bytes give 20 and the last
						// chunk gives 100. An empty file never enters the loop, so the division by
						// zero is never reached.
						int progress = (int) ((totalWritten * 100) / availableBytes);
						publishProgress(progress + "");
						out.write(buf, 0, len);
					}
					out.flush();
					out.close();
					in.close();
					// If a plain delete fails, forceDelete is tried; if that throws, the catch
					// below tries a library move.
					if (!file.delete())
						FileUtils.forceDelete(file);
					if(mimeType.length()> 2) {
						AppLockUtils.scanMediaFile(getApplicationContext(), destinationFile, mimeType);
					}
					
				} catch (Exception ex) {
					try {
						FileUtils.moveFile(file, destinationFile);
						if(mimeType.length()> 2) {
							AppLockUtils.scanMediaFile(getApplicationContext(), destinationFile, mimeType);
						}
					} catch (IOException ioEx) {
						runOnUiThread(new ShowExportErrorRunnable());
					}
				}
			}
		}

		@Override
		protected File doInBackground(Void... params) {
			// A non-empty folder is emptied first and then deleted. An empty folder is just
			// deleted.
			File f = new File(item.path);
			if (!f.isDirectory())
				moveFile(f);
			else {
				if (f.list().length > 0) {
					moveDirectoryContents(f);
				}
				f.delete();
			}
			
			return f;
		}
		@Override
		protected void onPostExecute(File result) {
			try {
				// Puts restorePath back to the default folder in external storage, so the next
				// restore does not reuse a folder chosen for this one.
				AppConfig.restorePath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name);
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			} catch (Exception ex) {
			}
			items.remove(item);
			adapter.notifyDataSetChanged();
			updateEmptyView();
			Toast.makeText(MainActivity.this, "File restored", Toast.LENGTH_LONG)
					.show();
			super.onPostExecute(result);
		}
		@Override
		protected void onPreExecute() {
			// On API 21 and higher the dialog uses the Material light alert theme.
			progressDialog = Build.VERSION.SDK_INT >= 21 ? new ProgressDialog(MainActivity.this,
					android.R.style.Theme_Material_Light_Dialog_Alert)
					: new ProgressDialog(MainActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.setTitle("Restoring ...");
			progressDialog.setMessage("please do not press home button or Lock the screen.");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// The percentage was published as a String, so it is parsed back to an int here.
			progressDialog.setProgress(Integer.parseInt(values[0]));
			super.onProgressUpdate(values);
		}

		class ShowExportErrorRunnable implements Runnable {

			@Override
			public void run() {
				Toast.makeText(
						getApplicationContext(),
						"Exception,File Export Failed..",
						Toast.LENGTH_LONG).show();
			}
		
		}
	}
	/**
	 * Restores every selected item while showing an "i/n" counter and a bar for the file being
	 * copied. currentIndex starts at 1 and rises after each top-level item. lastProgress is set to
	 * -1 before each file, so that file's first update always gets through.
	 */
	class RestoreFilesTask extends AsyncTask<Void, Integer, Void> {

		ArrayList<FileItem> targets;
		ProgressDialog progressDialog;
		TextView counterText;
		NumberProgressBar progressBar;
		int currentIndex = 1, totalCount, lastProgress = -1;
		public RestoreFilesTask(ArrayList<FileItem> targets) {
			this.targets = targets;
		}

		String mimeType;
		/**
		 * Works like RestoreFileTask.moveFile, but publishes an Integer. The destination is again
		 * found by swapping the currentPath prefix for restorePath.
		 */
		private void restoreFile(File file) {
			String currentFilePath = file.getAbsolutePath();
			String fileName = file.getName().toLowerCase();
			String fileNameExtension = fileName.substring( fileName.lastIndexOf(".") + 1, fileName.length());
			mimeType = "";
			if(fileNameExtension.equals("jpg") || fileNameExtension.equals("jpeg") || 
					fileNameExtension.equals("png")|| fileNameExtension.equals("gif")) {
				mimeType = "image/*";
			}
			else if(fileNameExtension.equals("mp4") || fileNameExtension.equals("3gp") || 
					fileNameExtension.equals("avi") || fileNameExtension.equals("mkv") || fileNameExtension.equals("wmv")) {
				  mimeType = "video/*";
			}
			else if(fileNameExtension.equals("txt")) {
				// text files get no media type
			}
			File destinationFile = new File(currentFilePath.replace(AppConfig.currentPath, AppConfig.restorePath));
			if(!destinationFile.getParentFile().exists()) {
				destinationFile.getParentFile().mkdirs();
			}
			if (!file.renameTo(destinationFile)) {
				try (InputStream in = new FileInputStream(file);
						OutputStream out = new FileOutputStream(destinationFile)) {
					byte[] buf = new byte[1024];
					long totalWritten = 0;
					int availableBytes = in.available();
					int len;
					while ((len = in.read(buf)) != -1) {
						totalWritten += len;
						int progress = (int) ((totalWritten * 100) / availableBytes);
						publishProgress(progress);
						out.write(buf, 0, len);
					}
					out.flush();
					out.close();
					in.close();
					if (!file.delete())
						FileUtils.forceDelete(file);
					if(mimeType.length()> 2) {
						AppLockUtils.scanMediaFile(getApplicationContext(), destinationFile, mimeType);
					}
					
				} catch (Exception ex) {
					try {
						FileUtils.moveFile(file, destinationFile);
						if(mimeType.length()> 2) {
							AppLockUtils.scanMediaFile(getApplicationContext(), destinationFile, mimeType);
						}
					} catch (IOException ioEx) {
						runOnUiThread(new ShowExportErrorRunnable());
					}
				}
			}
		}

		/**
		 * Sets lastProgress to -1 and publishes 0 before each file. Without that, the bar, which
		 * only moves forward, would stay at the previous file's 100.
		 */
		private void restoreDirectory(File dir) {
			for (File f : dir.listFiles()) {
				if (f.isDirectory()) {
					restoreDirectory(f);
					f.delete();
				} else {
					lastProgress = -1;
					publishProgress(0);
					restoreFile(f);
				}
			}
		}
		@Override
		protected Void doInBackground(Void... params) {
			for(FileItem item : targets) {
				File f = new File(item.path);
				// The label change must run on the UI thread, so it is posted from this worker
				// loop before the item is restored.
				runOnUiThread(new ShowProgressRunnable(f));
				if (!f.isDirectory())
					restoreFile(f);
				else {
					if (f.list().length > 0) {
						restoreDirectory(f);
					}
					f.delete();
				}
				lastProgress = -1;
				publishProgress(0);
				currentIndex++;
			}
			return null;
		}

		/**
		 * Removes the restored entries and then calls onBackPressed. That call leaves selection
		 * mode when it is on; when it is off, it goes up a folder or starts the exit prompt
		 * instead.
		 */
		@Override
		protected void onPostExecute(Void result) {
			try {
				AppConfig.restorePath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name);
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			} catch (Exception ex) {
			}
			items.removeAll(targets);
			adapter.notifyDataSetChanged();
			updateEmptyView();
			onBackPressed();
			Toast.makeText(MainActivity.this, "Files are restored", Toast.LENGTH_LONG)
					.show();
			super.onPostExecute(result);
		}
		@Override
		protected void onPreExecute() {
			// The dialog is shown first and only then gets the custom layout. After that the views
			// inside it are looked up, and the counter starts at "1/n".
			progressDialog = new ProgressDialog(MainActivity.this);
			View v = getLayoutInflater().inflate(R.layout.progress_dialog, null);
			progressDialog.show();
			progressDialog.setContentView(v);
			progressDialog.setCancelable(false);
			progressBar = (NumberProgressBar) v.findViewById(R.id.progressBar1);
			TextView labelText = (TextView) v.findViewById(R.id.textView2);
			((TextView)v.findViewById(R.id.tvTitle)).setText("Unhiding..");
			counterText = (TextView) v.findViewById(R.id.tvCount);
			totalCount = targets.size();
			counterText.setText(currentIndex + "/" + totalCount);
			counterText.setTypeface(AppLockUtils.typeface);
			labelText.setTypeface(AppLockUtils.typeface);
			labelText.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.textslidedown));
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The bar only moves forward. For example, if lastProgress is 40, an update of 35 is
			// ignored. After a reset to -1, an update of 0 passes because 0 - (-1) = 1 > 0.
			if(values[0] - lastProgress > 0) {
				progressBar.setProgress(values[0]);
				lastProgress = values[0];
			}
			super.onProgressUpdate(values);
		}

		class ShowExportErrorRunnable implements Runnable {

			@Override
			public void run() {
				Toast.makeText(
						getApplicationContext(),
						"Exception,File Export Failed..",
						Toast.LENGTH_LONG).show();
			}
		
		}
		
/**
 * Writes "index/total" to the counter, plus a "(directory)" line when the item is a folder.
 * currentIndex is read when the runnable runs on the UI thread.
 */
class ShowProgressRunnable implements Runnable {
			
			private final File file;
			ShowProgressRunnable(File f) {
				this.file = f;
			}
			@Override
			public void run() {
				if(file.isDirectory())
					counterText.setText(currentIndex + "/" +totalCount + "\n(directory)");
				else
					counterText.setText(currentIndex + "/" +totalCount);
			}
	}
		
	}
	/**
	 * Sends each header and toolbar click to its own case by view id. Import, move, and note
	 * viewing run as activities with results, and onActivityResult reloads the folder.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// Request code 98794 marks an import, and onActivityResult reloads the folder for it.
		case R.id.add_btn:
			startActivityForResult(new Intent(getApplicationContext(),ImportActivity.class), 98794);
			break;
		case R.id.btn_applock:
			startActivity(new Intent(instance, ListApplicationActivity.class));
			break;

		case R.id.grid_style:
			// Switches to grid mode without rescanning: it saves the choice and builds a new
			// adapter over the same items. The list toggle is shown so the user can switch back,
			// and this grid toggle is hidden.
			gridMode = true;
			prefsEditor.putBoolean("isGrid", gridMode);
			prefsEditor.commit();
			GalleryAdapter.layoutRes = R.layout.raw_item_grid;
			GalleryAdapter.inflating = false;
			listContainer.setVisibility(View.VISIBLE);
			gridContainer.setVisibility(View.GONE);
			adapter = new GalleryAdapter(MainActivity.this,
					items, false);
			gridView.setAdapter(adapter);
			gridView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			break;
		case R.id.list_style:
			// The mirror of the grid case. It saves list mode, binds a new list adapter over
			// items, and shows the grid toggle.
			gridMode = false;
			prefsEditor.putBoolean("isGrid", gridMode);
			prefsEditor.commit();
			GalleryAdapter.layoutRes = R.layout.raw_item_list;
			GalleryAdapter.inflating = false;
			listContainer.setVisibility(View.GONE);
			gridContainer.setVisibility(View.VISIBLE);
			adapter = new GalleryAdapter(MainActivity.this,
					items, false);
			listView.setAdapter(adapter);
			listView.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
			break;

		case R.id.rlSetting:
			Intent intent = new Intent(getApplicationContext(),
					SettingActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.activitychange,
					android.R.anim.fade_out);
			break;
		case R.id.rlCalc:
			finish();
			overridePendingTransition(R.anim.shrink_to_middle,
					R.anim.grow_from_middle);
			break;
		case R.id.rlSort:
			showSortPopup();
			break;
		case R.id.rlCancel:
			exitSelectionMode();
			break;
		case R.id.rlRestore:
			// Offers the default internal folder and, when a second storage volume is present,
			// that volume's root.
			if(AppConfig.restorePath == null)
				AppConfig.restorePath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name);
			ArrayList<String> choosableFolders = new ArrayList<String>(); 
			ArrayList<String> choosablePaths = new ArrayList<String>();
			choosableFolders.add("Calculator folder (internal memory)");
			choosablePaths.add(AppConfig.restorePath);
			File[] paths = ContextCompat.getExternalFilesDirs(getApplicationContext(),"Calculator");
			if(paths != null && paths.length >1) {
				File secondaryPath = new File(paths[1], "");
				// Cuts the app-specific part from the second volume's files path. For example,
				// /storage/X/Android/data/<package>/files/Calculator becomes
				// /storage/X/Calculator. If the package name is still in the result, the cut did
				// not match and that option is skipped.
				String replaced = secondaryPath.getAbsolutePath().replace("/Android/data/" + getPackageName() + "/files", "");
				if(!replaced.contains(getPackageName())) {
					choosableFolders.add("Calculator folder (external sdcard)");
					choosablePaths.add(replaced);
				}
			}
			final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
			View dView = getLayoutInflater().inflate(R.layout.dialog_restore_chooser, null);
			((TextView)dView.findViewById(R.id.textView1)).setTypeface(AppLockUtils.typeface);
			ListView list = ((ListView)dView.findViewById(R.id.lvDirs));
			list.setAdapter(new DirectoryListAdapter(choosableFolders, choosablePaths, getApplicationContext()));
			// The clicked position indexes choosablePaths, which runs in step with the labels
			// given to the adapter.
			list.setOnItemClickListener(new RestoreFolderClickListener(dialog, choosablePaths));
			dialog.setContentView(dView);
			dialog.show();
			
			break;
		case R.id.rlMove:
			// Passes the selected paths to MoveFileActivity under request code 9510. With nothing
			// selected, it shows a toast instead.
			ArrayList<String> selected = adapter.getSelectedPaths();
			if (selected.size() > 0) {
				Intent moveIntent = new Intent(getApplicationContext(),
						MoveFileActivity.class);
				moveIntent.putExtra("filePaths", selected);
				startActivityForResult(moveIntent,
						9510);
			} else
				showToast("Select atleast one item");
			break;
		case R.id.rlDelete:
			Dialog d = new Dialog(this, R.style.CustomDialogTheme);
			View layout = getLayoutInflater().inflate(R.layout.delete_dialog, null);
			((TextView)layout.findViewById(R.id.textView1)).setTypeface(AppLockUtils.typeface);
			((TextView)layout.findViewById(R.id.tv_dialogText)).setTypeface(AppLockUtils.typeface);
			d.setContentView(layout);
			// The real delete starts only from the confirm button. Cancel just closes the dialog.
			layout.findViewById(R.id.rlConfirm).setOnClickListener(new ConfirmDeleteClickListener(d));
			layout.findViewById(R.id.rlCancel).setOnClickListener(new DismissClickListener(d));
			d.show();
			break;
		case R.id.rlInfo:
			LockSetup.showInfoDialog(this, prefsEditor);
			break;
		}
	}
	/**
	 * Only RESULT_OK results for the three known request codes lead on to the reload below. Any
	 * other result or code returns at once.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK)
			return;
		switch (requestCode) {
		case 98794:
			if (prefs.getInt("addCount", 0) < 2)
				showDelayedDialog();
			int count = prefs.getInt("rateCount", 0);
			boolean neverRate = prefs.getBoolean("neverRate", false);
			// rateCount is read before it is incremented. The rate dialog therefore appears on the
			// sixth and ninth successful import, when the stored value is 5 or 8, unless
			// "neverRate" is set.
			if ((count == 5 || prefs.getInt("rateCount", 0) == 8) && !neverRate)
				LockSetup.showRateDialog(instance, prefs);
			prefsEditor.putInt("rateCount", count + 1);
			prefsEditor.commit();
			items.clear();
			visibleItems.clear();
			showToast("File Added");
			break;
			
		case 9510:
			// A move started from the selection toolbar, so selection mode ends before the reload.
			exitSelectionMode();
			items.clear();
			visibleItems.clear();
			showToast("File(s) Moved");
			break;

		// Code 423 is the result of the note viewer opened from onItemClick.
		case 423: 
			items.clear();
			visibleItems.clear();
			
			break;

		default:
			return;
		}
		// Each handled request clears the lists first, so loadFiles rescans the current folder
		// from scratch; the adapter is told of the emptied lists meanwhile.
		if (adapter != null)
			adapter.notifyDataSetChanged();
		loadFiles();
	}
	/**
	 * Back first leaves selection mode. At the vault root it goes to the two-press exit. Anywhere
	 * else it moves currentPath to the parent folder and reloads.
	 */
	@Override
	public void onBackPressed() {
		if (inSelectionMode)
			exitSelectionMode();
		else {
		File f = new File(AppConfig.currentPath);
		if (f.getName().trim().equalsIgnoreCase(lockFolderName)) {
			handleBackExit();
		} else {
			// currentPath changes before the exit animation starts. loadFiles, run from
			// ReloadOnAnimationEnd, then scans the parent folder.
			AppConfig.currentPath = f.getParent();
			animateChange = false;
			navigatingUp = true;
			Animation exitAnim = AnimationUtils.loadAnimation(instance, R.anim.exit);
			exitAnim.setAnimationListener(new ReloadOnAnimationEnd());
			// With no items on screen there is nothing to animate out, so the reload starts at
			// once.
			if (items.size() > 0) {
				if (gridMode)
					gridView.startAnimation(exitAnim);
				else
					listView.startAnimation(exitAnim);
			} else
				loadFiles();
			}
		}
	}

	/**
	 * Waits until the exit animation has finished before reloading, so the old contents leave the
	 * screen before the new ones are bound.
	 */
	class ReloadOnAnimationEnd implements Animation.AnimationListener {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			loadFiles();
		}

	}

	/**
	 * Re-sorts the entries already in memory without rescanning. onCheckedChanged fires only when
	 * the choice changes, so each newest/oldest change reverses both groups once. For example,
	 * [F1, F2, a, b] with New chosen becomes [F2, F1, b, a]. Choosing Files then gives [b, a, F2,
	 * F1].
	 */
	class SortCheckedListener implements RadioGroup.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedButtonId) {
			
			switch(checkedButtonId) {
			case R.id.radioFiles:
				foldersFirst = false;
				break;
			case R.id.radioFolders:
				foldersFirst = true;
				break;
			case R.id.radioNew:
				newestFirst = true;
				break;
			case R.id.radioOld:
				newestFirst = false;
				break;
			}
			ArrayList<FileItem> foldersList = new ArrayList<FileItem>();
			ArrayList<FileItem> filesList = new ArrayList<FileItem>();
			// Folders are stored with isFile=false and files with isFile=true (see scanFolder), so
			// the isFile flag is what splits the two groups here.
			for(FileItem item : items) {
				if(item.isFile)
					filesList.add(item);
				else
					foldersList.add(item);
			}
			// A folders/files choice only swaps which group goes first. A newest/oldest choice
			// reverses the order within each group.
			if(checkedButtonId == R.id.radioNew || checkedButtonId == R.id.radioOld) {
				if(!foldersList.isEmpty())
					Collections.reverse(foldersList);
				if(!filesList.isEmpty())
					Collections.reverse(filesList);
			}
			
			// items is cleared and refilled in place, not replaced, because the adapter holds this
			// same list object.
			items.clear();
			if(foldersFirst) {
				items.addAll(foldersList);
				items.addAll(filesList);
			}
			else {
				items.addAll(filesList);
				items.addAll(foldersList);
			}
			if(gridMode) {
				gridView.startAnimation(AnimationUtils.loadAnimation(
						MainActivity.this.getApplicationContext(),
						R.anim.fade_in));
			}
			else {
				listView.startAnimation(AnimationUtils.loadAnimation(
						MainActivity.this.getApplicationContext(),
						R.anim.fade_in));
			}
			adapter.notifyDataSetChanged();
			// The new order is saved, so the next scan in loadFiles uses the same flags. The popup
			// closes after any change.
			prefsEditor.putBoolean("isNewFirst", newestFirst);
			prefsEditor.putBoolean("foldersFirst", foldersFirst);
			prefsEditor.commit();
			sortPopup.dismiss();
		}
	}

	/**
	 * Closes the delete confirmation dialog without doing anything else.
	 */
	class DismissClickListener implements View.OnClickListener {
		private final Dialog d;
		DismissClickListener(Dialog dialog) {
			this.d = dialog;
		}
		@Override
		public void onClick(View v) {
			d.dismiss();
		}
	
		
		
	}
	/**
	 * Reads the selection before closing the dialog. An empty selection shows a message; otherwise
	 * every selected item is deleted in one task.
	 */
	class ConfirmDeleteClickListener implements View.OnClickListener {
		private final Dialog d;
		ConfirmDeleteClickListener(Dialog dialog) {
			this.d = dialog;
		}
		
		@Override
		public void onClick(View v) {
			ArrayList<FileItem> selectedItems = adapter.getSelectedItems();
			d.dismiss();
			
			if (selectedItems.size() < 1) {
				AppDialogs.showMessage(MainActivity.this, "No items selected to delete");
			} else {
				DeleteFilesTask deleteTask = new DeleteFilesTask(
						selectedItems);
				deleteTask.execute();

			}
			
		
			
		}
	
		
		
	}
	
	/**
	 * Sets restorePath to the chosen folder, creates it if missing, and starts the restore.
	 * Nothing is changed when no items are selected.
	 */
	class RestoreFolderClickListener implements AdapterView.OnItemClickListener {

		private final Dialog d;
		private final ArrayList<String> paths;
		
		RestoreFolderClickListener(Dialog dialog, ArrayList<String> paths) {
			this.d = dialog;
			this.paths = paths;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			d.dismiss();
			ArrayList<FileItem> selectedItems = adapter
					.getSelectedItems();
			if (selectedItems.size() < 1) {
				AppDialogs.showMessage(MainActivity.this, "No items selected to restore");
				return;
			}
			AppConfig.restorePath = paths.get(position);
			if(AppConfig.restorePath == null)
				AppConfig.restorePath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name);
			File destinationFolder = new File(AppConfig.restorePath);
			if(!destinationFolder.exists())
				destinationFolder.mkdirs();
			RestoreFilesTask exportTask = new RestoreFilesTask(
					selectedItems);
			exportTask.execute();
		}
		
	}

	SharedPreferences prefs;
	/**
	 * A single editor is shared by the whole activity. Each change is saved with commit, which
	 * writes synchronously.
	 */
	SharedPreferences.Editor prefsEditor;

	/**
	 * Reads the display mode and sort flags before any view work, because loadFiles at the end
	 * depends on them. It also makes sure the vault root exists before that first scan.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The keep-screen-on flag is cleared again in onDestroy.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		gridMode = prefs.getBoolean("isGrid", false);
		newestFirst = prefs.getBoolean("isNewFirst", false);
		foldersFirst = prefs.getBoolean("foldersFirst", true);
		prefsEditor = prefs.edit();
		
		instance = this;
		adContainer = (RelativeLayout) findViewById(R.id.rl_ad);
		try {
		com.facebook.ads.AdView adView = new com.facebook.ads.AdView(this, "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);

        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adView.setLayoutParams(adParams);
        adContainer.addView(adView);
        adView.setAdListener(new AdListener() {
        
        @Override
        public void onError(Ad ad, AdError error) {
        	adContainer.setBackgroundColor(Color.TRANSPARENT);
            // If the Facebook banner fails, a standard AdMob banner is loaded into the same
            // container with a transparent background.
            loadBannerAd(instance, adContainer, 1);
        }
        @Override
        public void onLoggingImpression(Ad ad) {
            
        }
        @Override
        public void onAdLoaded(Ad ad) {
        	adContainer.setBackgroundColor(Color.parseColor("#2A2B2B"));
        	adContainer.setVisibility(View.VISIBLE);
            
        }
        
        @Override
        public void onAdClicked(Ad ad) {
            
        }
    });
    // Request an ad
    adView.loadAd();
        } catch (Exception e)
        {


    } 

		adHelper = new AdHelper();
		nightModeView = findViewById(R.id.viewNightMode);
		AppLockUtils.applyNightMode(nightModeView);
		emptyText = (TextView)findViewById(R.id.textView2);
		emptyText.setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.textView1)).setTypeface(AppLockUtils.typeface);
		((TextView)findViewById(R.id.textView3)).setTypeface(AppLockUtils.typeface);
		appUseCount = prefs.getInt("appUse", 0);
		// The hint shows on first run, since "showHinttNew" defaults to true. It also shows when
		// the stored use count is exactly 10, unless "forgetHintNew" is set. The count goes up in
		// onDestroy.
		if(prefs.getBoolean("showHinttNew", true) || (!prefs.getBoolean("forgetHintNew", false) && appUseCount == 10)) {
			Handler barHandler = new Handler();
			barHandler.postDelayed(new ShowHintRunnable(), 1000);
		
		}
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		GalleryAdapter.inflating = false;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The screen size is saved globally in pixels.
		AppConfig.screenHeight = dm.heightPixels;
		AppConfig.screenWidth = dm.widthPixels;
		header = (RelativeLayout) findViewById(R.id.header);
		header.setBackgroundColor(getResources().getColor(R.color.toolbar_color_unselected));
		addHeader = (RelativeLayout) findViewById(R.id.rl_addBtn);
		headerEdit = (RelativeLayout) findViewById(R.id.header_edit);
		if(AppConfig.currentPath == null) {
			AppConfig.currentPath = getFilesDir() + "/" + lockFolderName;
		}
		File rootFolder = new File(AppConfig.currentPath);
		if (!rootFolder.exists()) {
			rootFolder.mkdirs();
		}
		addButton = (ImageButton) findViewById(R.id.add_btn);
		addButton.setOnClickListener(this);
		gridContainer = (FrameLayout) findViewById(R.id.grid_style);
		gridContainer.setOnClickListener(this);
		// Both views get their click and long-click listeners here, so a switch of mode needs no
		// reload; loadFiles sets them again on whichever view it binds.
		listContainer = (FrameLayout) findViewById(R.id.list_style);
		listContainer.setOnClickListener(this);
		findViewById(R.id.rlCalc).setOnClickListener(this);
		findViewById(R.id.rlSetting).setOnClickListener(this);
		findViewById(R.id.rlSort).setOnClickListener(this);
		findViewById(R.id.rlCancel).setOnClickListener(this);
		findViewById(R.id.rlRestore).setOnClickListener(this);
		findViewById(R.id.rlMove).setOnClickListener(this);
		findViewById(R.id.rlDelete).setOnClickListener(this);
		
		findViewById(R.id.rlInfo).setOnClickListener(this);
		applockButton = (ImageButton) findViewById(R.id.btn_applock);
		applockButton.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.listView1);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		gridView = (GridView) findViewById(R.id.gridView1);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
		
		
		// Only the toggle for the other mode is shown. In grid mode that is the list toggle, and
		// in list mode the grid toggle.
		if (gridMode) {
			listContainer.setVisibility(View.VISIBLE);
			gridContainer.setVisibility(View.GONE);
		} else {
			gridContainer.setVisibility(View.VISIBLE);
			listContainer.setVisibility(View.GONE);

		}
		loadFiles();
		
		// When "isNew" is set, AppIntruderActivity opens on top of this screen.
		if(prefs.getBoolean("isNew", false)) {
			startActivity(new Intent(getApplicationContext(),  AppIntruderActivity.class));
		}
		try {
	    	if(prefs.getBoolean("faceDown", false)) {
	    		faceDownAction = prefs.getInt("selectedPos", 0);
	    		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
				// Takes the first accelerometer. With none, get(0) throws, the catch below drops
				// it, and sensorManager stays null, so onResume never registers the listener.
				sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
				sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
	    	}
			} catch(Exception ex) {}
	}

	/**
	 * This overload only passes its arguments to the superclass.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState,
			PersistableBundle persistentState) {
		super.onCreate(savedInstanceState, persistentState);
	}

	/**
	 * Adds one to the saved use count, which the hint check in onCreate reads next time.
	 */
	@Override
	protected void onDestroy() {
		if(prefsEditor  != null) {
			prefsEditor.putInt("appUse", appUseCount + 1);
			prefsEditor.commit();
		}
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	/**
	 * Static, and set only when a file, not a folder, is clicked.
	 */
	static int lastClickedPosition;
	
	/**
	 * Files open a viewer chosen by type: text opens ViewNoteActivity for result 423, images open
	 * ViewImageActivity by name, and videos open the video player by path. Folders become the new
	 * current path and are loaded with the enter animation. Exceptions, such as a stale position,
	 * are swallowed.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			FileItem clickedFile = items.get(position);
			if(clickedFile.isFile) {
				lastClickedPosition = position;
				if (clickedFile.type == AppConfig.TYPE_TEXT) {
					Intent intent = new Intent(getApplicationContext(), ViewNoteActivity.class);
					intent.putExtra("filePath", clickedFile.path);
					startActivityForResult(intent, 423);
				}
				else if (clickedFile.type == AppConfig.TYPE_IMAGE) {
					Intent intent = new Intent(getApplicationContext(), ViewImageActivity.class);
					intent.putExtra("name", clickedFile.name);
					startActivity(intent);
				}
				else if (clickedFile.type == AppConfig.TYPE_VIDEO) {
					Intent intent = new Intent(getApplicationContext(), VideoViewNEWActivity.class);
					intent.putExtra("videoPath", clickedFile.path);
					startActivity(intent);
				}
				
				return;
			}
				
			// Opening a folder clears the list first, and tells the adapter, so stale entries are
			// not shown or clicked while the new folder loads.
			GalleryAdapter.inflating = false;
			items.clear();
			MainActivity.this.adapter.notifyDataSetChanged();
			AppConfig.currentPath = clickedFile.path;
			animateChange = true;
			navigatingUp = false;
			loadFiles();
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		// Returns true to consume the long press, so the normal item click does not fire as well.
		enterSelectionMode(position);
		return true;
	}
View nightModeView;
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Applies night mode again in case it changed in settings. It registers the sensor again only
	 * when onCreate set it up.
	 */
	@Override
	protected void onResume() {
		if(nightModeView != null) 
			AppLockUtils.applyNightMode(nightModeView);
		if (prefs == null)
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		try {
			if (sensorManager != null)
				sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		catch (Exception e) {
		}
		super.onResume();
	}

	
	@Override
	public void onStart() {
		super.onStart();
	}

	
	/**
	 * Unregisters the sensor and, one second later, runs LockCheckTask to decide whether the vault
	 * should close.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		try{
			if (sensorManager != null)
				sensorManager.unregisterListener(sensorListener);
		}catch(Exception ex){}
		if(telephonyManager != null) {
			AppLockUtils.scheduleOnce(new LockCheckTask(), 1000);
		
		}
	}
    /**
     * Runs on a timer thread. It finishes the activity when a call is active or another package is
     * in the foreground. If the screen is off, it also finishes and starts CalculatorActivity with
     * CLEAR_TOP, so the vault is locked.
     */
    class LockCheckTask extends TimerTask {
        @Override
        public void run() {
            try {
                if(AppLockUtils.isCallActive(telephonyManager)) {
                	MainActivity.this.finish();
                }
                else {
                	if(!AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName()))
                		MainActivity.this.finish();
                }
                if(!AppLockUtils.isScreenOn(powerManager)) {
                	MainActivity.this.finish();
                	Intent intent = new Intent(getApplicationContext(), CalculatorActivity.class);
                	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                	startActivity(intent);
                }
               
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }
}
