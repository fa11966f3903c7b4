/*
 * Lets the user pick a folder inside the vault and move one file, or a list of files, into it.
 * Browsing runs through ListDirectoriesTask. Each tap on a folder, and each back press, changes
 * currentPath and relists it off the main thread. onPostExecute then puts a new adapter over the
 * shared static files list. The Move button uses the intent's "filePaths" list when it is
 * non-empty and otherwise the single "filePath" extra, renames those files into currentPath and
 * returns RESULT_OK, while Cancel and backing out of the vault root return RESULT_CANCELED. On
 * pause a SecurityCheckTask is scheduled that can close this screen and MainActivity.
 */
package evsatec.gallery.vault;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.gallery.GalleryAdapter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import evsatec.common.config.AppConfig;
import solneto.applock.AppDialogs;
import solneto.applock.AppLockUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.TimerTask;

public class MoveFileActivity extends Activity implements OnItemClickListener {

	/**
	 * Static, so the list is shared by every instance. A listing replaces it before its adapter is
	 * set, so onItemClick takes the item from the adapter that is shown.
	 */
	public static ArrayList<FileItem> files = new ArrayList<FileItem>();
	GalleryAdapter adapter;
	ListView listView;
	/**
	 * Browsing starts at the vault root. Back presses walk up with getParent, and a null here (the
	 * parent of the filesystem root) makes onBackPressed finish with an error toast.
	 */
	String currentPath = AppConfig.lockPath;
	PowerManager powerManager;
	TelephonyManager telephonyManager;
	TextView statusText;
	String filePath;
	ArrayList<String> filePaths = new ArrayList<String>();
    /**
     * A folder with this name, compared case-insensitively after trimming, counts as the vault
     * root, so backing out of it closes the screen instead of going up. It matches the fallback
     * folder that doInBackground lists when currentPath is unusable.
     */
    private String vaultFolderName="locker1762";
	private void loadFiles() {
		new ListDirectoriesTask().execute();
	}

	@Override
	public  void onBackPressed()
	{		
		if(currentPath!=null){
		File file = new File(currentPath);

		if(file.getName().trim().equalsIgnoreCase(vaultFolderName)){
			setResult(RESULT_CANCELED);
			finish();
			return;
		}else{
			// Goes up one level and relists. For example, /v/locker1762/trips becomes
			// /v/locker1762, and the next back press then ends the screen.
			currentPath = file.getParent();
			loadFiles();
		}
		}else{
			 Toast.makeText(getApplicationContext(), "Error. try again", Toast.LENGTH_LONG).show();
			 setResult(RESULT_CANCELED);
			 finish();
			 return;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_move_file);

	
		// Ad loading is wrapped so that any exception there does not stop the rest of the screen
		// from being set up.
		try{
		AdRequest adRequest = new AdRequest.Builder().build();
		AdView mAdView = (AdView) findViewById(R.id.adView);
		mAdView.loadAd(adRequest);
		}catch(Exception e){
		
		}
		findViewById(R.id.rl_header_content).setBackgroundColor(getResources().getColor(R.color.toolbar_color_unselected));
		AppLockUtils.applyNightMode(findViewById(R.id.viewNightMode));
		
		statusText = (TextView) findViewById(R.id.textView2);
		powerManager=(PowerManager) getSystemService(POWER_SERVICE);
	    telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		
		
		// execute runs onPreExecute at once on this thread, and it needs statusText, which is why
		// statusText is assigned above. onPostExecute needs listView, but it is posted to the main
		// thread and so runs only after onCreate has returned.
		loadFiles();
		listView = (ListView) findViewById(R.id.listView1);
		listView.setOnItemClickListener(this);

		findViewById(R.id.rlCancel).setOnClickListener(new CancelClickListener());
		findViewById(R.id.rlMove).setOnClickListener(new MoveClickListener());
		
		filePath=getIntent().getStringExtra("filePath");
		// If the list extra holds any path, the Move button ignores the single filePath. A missing
		// list becomes empty so that size() can be called on it.
		filePaths=getIntent().getStringArrayListExtra("filePaths");
		
		if(filePaths==null){
			filePaths=new ArrayList<String>();
		}
		
		((TextView)findViewById(R.id.textView1)).setTypeface(AppLockUtils.typeface);
		((TextView)findViewById(R.id.textView2)).setTypeface(AppLockUtils.typeface);
	}
	
	class CancelClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			setResult(RESULT_CANCELED);
			finish();
		}
		
	}
	class MoveClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {

			// A file whose name is already in the folder is not moved, so nothing is overwritten.
			// In multi-file mode, files that could not be moved are named in a toast, and the
			// result is RESULT_OK so the vault lists what moved. In single-file mode, the file's
			// own folder, a taken name or a false from renameTo keeps the screen open and shows a
			// message.
			if(filePaths.size()>0){
				// Gets one newline-prefixed name per file that did not move, so the toast shows
				// each name on its own line.
				String notMoved="";
				for(String path:filePaths){
					File file= new File(path);
					// The target keeps the source file's name: moving /a/x.jpg with currentPath
					// /v/trips gives /v/trips/x.jpg.
					File target=new File(currentPath + "/" +file.getName());
		     		// renameTo only moves within one filesystem. It returns false, leaving the
		     		// file where it was, when the move fails.
					if(target.exists() || !file.renameTo(target))
						notMoved+="\n"+file.getName();
				}
				if(notMoved.length()>0)
					Toast.makeText(getApplicationContext(), "Not moved:"+notMoved, Toast.LENGTH_LONG).show();
				setResult(RESULT_OK);
			finish();
			}else{
				File file= new File(filePath);
				File target=new File(currentPath + "/" +file.getName());
			// Both move branches first require that the destination differs from the file's
			// current folder, compared as File objects, so a file is never renamed onto itself.
			if(!new File(currentPath).equals(file.getParentFile()) && target.exists()){
				AppDialogs.showMessage(MoveFileActivity.this, "Name already exists in this folder. try another folder.");
			}else if(!new File(currentPath).equals(file.getParentFile()) && file.renameTo(target)){
				setResult(RESULT_OK);
				finish();
			}else{
				AppDialogs.showMessage(MoveFileActivity.this, "Source and Destination is same.Please select another folder.");
			}
			}
			
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		FileItem file = (FileItem) adapter.getItem(position);
		// Tapping a file only shows a hint, and tapping a folder descends into it and relists.
		if(file.isFile){
			try{
			 Toast.makeText(getApplicationContext(), "Select Directory or Paste here", Toast.LENGTH_LONG).show();
			}catch(Exception e){
				
			}
			
			return;
		}
		currentPath = file.path;
		loadFiles();
	}

	/**
	 * Lists currentPath on a background thread into the static files list and then shows it with a
	 * fresh GalleryAdapter. The loading message set in onPreExecute is hidden, or replaced by an
	 * empty-folder prompt, once the list arrives.
	 */
	class ListDirectoriesTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Folders are listed first, then files, each in the order listFiles returns. A path that
		 * is not a readable directory lists nothing.
		 */
		private ArrayList<FileItem> listEntries(String path) {
			ArrayList<FileItem> result = new ArrayList<FileItem>();
			File dir = new File(path);
			File[] entries = dir.listFiles();
			if (entries == null)
				return result;
			for (File entry : entries) {
				if (entry.isDirectory()) {
					// The display name is the text after the last slash of the absolute path, so
					// /v/trips gives trips.
					result.add(new FileItem(entry.getAbsolutePath(), false,
							entry.getAbsolutePath().substring(
									entry.getAbsolutePath().lastIndexOf("/") + 1,
									entry.getAbsolutePath().length()),
									false,AppConfig.TYPE_FOLDER));
				}
			}

			for (File entry : entries) {
				if (!entry.isDirectory()) {
					int type = AppConfig.TYPE_IMAGE;
					boolean isMedia = false;
					// Checks whether the full path contains each extension string, testing images
					// first, then videos, then text. For example, clip.mp4 becomes TYPE_VIDEO with
					// isMedia true, while a file matching none of them keeps TYPE_IMAGE with
					// isMedia false.
					if (entry.getAbsolutePath().contains("jpg")
							|| entry.getAbsolutePath().contains("jpeg")
							|| entry.getAbsolutePath().contains("JPG")
							|| entry.getAbsolutePath().contains("JPEG")
							|| entry.getAbsolutePath().contains("PNG")
							|| entry.getAbsolutePath().contains("png")
							|| entry.getAbsolutePath().contains("gif")) {
						type = AppConfig.TYPE_IMAGE;
						isMedia = true;
					} else if (entry.getAbsolutePath().contains("mp4")
							|| entry.getAbsolutePath().contains("3gp")
							|| entry.getAbsolutePath().contains("avi")
							|| entry.getAbsolutePath().contains("mkv")) {
						type = AppConfig.TYPE_VIDEO;
						isMedia = true;
					} else if (entry.getAbsolutePath().contains("txt")) {
						type = AppConfig.TYPE_TEXT;
						isMedia = false;
					}
					String filePath = entry.getAbsolutePath();
					result.add(new FileItem(filePath,
							true,
							filePath.substring(filePath.lastIndexOf("/") + 1,
									filePath.length()), isMedia
							, type));
				}
			}
			return result;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// A null or one-character currentPath, such as "/", falls back to the vault folder
			// under the app's private files directory.
			files = listEntries((currentPath != null && currentPath.length() > 1) ? currentPath
					:  getFilesDir()+"/locker1762");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// layoutRes is a static on GalleryAdapter, and it is set here so the list row layout
			// is in place before this adapter is built.
			GalleryAdapter.layoutRes = R.layout.raw_item_list;
			adapter = new GalleryAdapter(MoveFileActivity.this, files,true);
			listView.setVisibility(View.VISIBLE);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(MoveFileActivity.this);
			statusText.setVisibility(View.GONE);
			// An empty folder shows "Move Here...", since moving into it is still allowed.
			if (adapter.getCount() < 1) {
				Log.d("sure", "list empty");
				statusText.setVisibility(View.VISIBLE);
				statusText.setText("Move Here...");
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			statusText.setVisibility(View.VISIBLE);
			statusText.setText("Loading Directories...");
			super.onPreExecute();
		}
	}
	
	
	class SecurityCheckTask extends TimerTask{

		@Override
		public void run() {
			try{
			// If a call is in progress or another app is in the foreground, both this screen and
			// MainActivity close. If the screen is off, CalculatorActivity is opened before both
			// close.
			if(AppLockUtils.isCallActive(telephonyManager) || !AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())){
				MainActivity.instance.finish();
					finish();
			}
			if(!AppLockUtils.isScreenOn(powerManager)){
				startActivity(new Intent(getApplicationContext(), CalculatorActivity.class));
				MainActivity.instance.finish();
				finish();
			}
			}catch(Exception e){
				
			}
		}
		
	}
	@Override
	protected void onPause()
	{
		if(telephonyManager!=null){
		// A new SecurityCheckTask is handed to AppLockUtils.scheduleOnce with 1000 as its delay
		// argument every time the screen pauses.
		AppLockUtils.scheduleOnce(new SecurityCheckTask(), 1000);
		}
		overridePendingTransition(android.R.anim.fade_in, R.anim.slidedown);
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		overridePendingTransition(R.anim.slideup, android.R.anim.fade_out);
		super.onResume();
	}
	
	@Override
	public void onStart() {
	super.onStart();
	}

	@Override
	public void onStop() {
	super.onStop();
	}
}
