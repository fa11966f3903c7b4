/*
 * Lets the user pick videos from one MediaStore bucket, named by the albumName intent extra, and
 * returns their paths to the caller. onCreate starts LoadVideosTask, which queries the bucket off
 * the main thread and then fills the header and a grid adapter. The activity passes itself to that
 * adapter as its SelectionListener, and updateSelectedCount writes any count it receives into the
 * header. The select-all, deselect and done buttons go through onClick, and done finishes with
 * RESULT_OK and a paths extra. When the faceDown preference is set, an accelerometer listener runs
 * a preset action once the phone lies face down. onStop schedules a check that closes this and
 * other screens during a call, after a switch to another app or when the screen goes off.
 */
package evsatec.multiVideo;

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
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import evsatec.gallery.vault.CalculatorActivity;
import evsatec.gallery.vault.ImportActivity;
import evsatec.gallery.vault.MainActivity;
import evsatec.gallery.vault.R;

import evsatec.multiImage.ImageItem;

import solneto.applock.AppLockUtils;

import selection.SelectionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.TimerTask;

public class NewVidePhotoActivity extends Activity implements View.OnClickListener, SelectionListener
{

    private GridView gridView = null;
    ImageView albumThumb;
    TextView countView, albumNameView, selectedCountView;
    SensorManager sensorManager;
    Sensor sensor;
    /**
     * Registered in onCreate and onResume, and removed in onStop.
     */
    private SensorEventListener sensorListener = new FaceDownListener();
    /**
     * Latches the gesture; nothing in this class clears it, so the face-down action runs at most
     * once per activity instance.
     */
    boolean triggered;
    ImageGridAdapter videoAdapter;
    String targetUrl;
    /**
     * Chosen by the selectedPos preference: 0 opens the home screen, 1 launches the package in
     * Package_Name, and 2 opens the URL in URL_Name; other values do nothing.
     */
    public int selectedAction;
    SharedPreferences prefs;
    PowerManager powerManager;
    TelephonyManager telephonyManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this activity is shown; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_new_video_images);
        AppLockUtils.applyNightMode(findViewById(R.id.viewNightMode));
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        findViewById(R.id.head).setBackgroundColor(getResources().getColor(R.color.toolbar_color_unselected));
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        gridView = (GridView) findViewById(R.id.gridview);
        albumThumb = (ImageView) findViewById(R.id.iv_albumThumb);
        DisplayMetrics  metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // A quarter of the screen width, e.g. 1080 px wide gives a 270 px square.
        int size = metrics.widthPixels*120/480;
        albumThumb.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
        albumNameView = (TextView) findViewById(R.id.tv_albumName);
        albumNameView.setTypeface(AppLockUtils.typeface);
        
        TextView headTitle = (TextView) findViewById(R.id.textView1);
        headTitle.setText("Video Gallery");
        headTitle.setTypeface(AppLockUtils.typeface);
        countView = (TextView) findViewById(R.id.tv_count);
        selectedCountView = (TextView) findViewById(R.id.tv_selected_count);
        countView.setTypeface(AppLockUtils.typeface);
        selectedCountView.setTypeface(AppLockUtils.typeface);
        String albumName = getIntent().getStringExtra("albumName");
        // Until the task's onPostExecute sets an adapter, onClick ignores all three buttons.
        new LoadVideosTask(albumName).execute();

        findViewById(R.id.rlGetSelected).setOnClickListener(this);
        findViewById(R.id.rlSelectAll).setOnClickListener(this);
        findViewById(R.id.rlDeselectAll).setOnClickListener(this);
        
        
        try{
            // A sensor manager is obtained only when faceDown is set; onResume and onStop test it
            // for null, so otherwise no sensor work happens.
            if(prefs.getBoolean("faceDown", false)){
                selectedAction = prefs.getInt("selectedPos", 0);   
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                // Takes the first accelerometer listed; if there is none, get(0) throws, the catch
                // swallows the exception and no listener is registered here.
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch(Exception e){}
        
    }

    private ArrayList<ImageItem> loadVideos(String bucketName)
    {
        ArrayList<ImageItem> files = new ArrayList<ImageItem>();
        // Try-with-resources closes the cursor on every path, including the early return. The
        // Images column constants carry the same bucket and date column names the video table
        // uses, and newest videos come first.
        try (Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    null, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " = ?", new String[]{bucketName},
                    MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC")) {
            if(cursor.getCount()>0){
                cursor.moveToFirst();
                do {
                    // The DATA column is the file path; the file name becomes the item's display name.
                    String data = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    File file = new File(data);
                    files.add(new ImageItem(data, true, file.getName(), true));
                } while (cursor.moveToNext());
                return files;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        // A failed query or a null cursor ends here with an empty list, which showVideos reports
        // as "0 Video(s)".
        return files;
    }

    class LoadVideosTask extends AsyncTask<Void, Void, ArrayList<ImageItem>>
    {

        private final String albumName;

        LoadVideosTask(String albumName)
        {
            this.albumName = albumName;
        }



        @Override
        protected void onPreExecute()
        {
            // Runs on the main thread before the query, so the album name label serves as a
            // loading message until showVideos replaces it.
            albumNameView.setText("Loading Videos");
            super.onPreExecute();
        }



        protected ArrayList<ImageItem> doInBackground(Void... args)
        {
            // Runs off the main thread; UI updates wait for onPostExecute.
            return loadVideos(albumName);
        }



        protected void onPostExecute(ArrayList<ImageItem> images)
        {
            showVideos(images);
        }



        private void showVideos(ArrayList<ImageItem> images)
        {
            albumNameView.setText(albumName);
            countView.setText(images.size() + " Video(s)");
            // With no videos no adapter is set, so videoAdapter stays null and onClick ignores the
            // select and done buttons.
            if (images.size() > 0) {
                // The first item, the newest video, becomes the header thumbnail; asBitmap hands
                // VideoThumbTarget a Bitmap, and error_video shows if the load fails.
                Glide.with(getApplicationContext()).load(images.get(0).path).asBitmap().centerCrop()
                    .error(R.drawable.error_video).into(new VideoThumbTarget(albumThumb));
                videoAdapter = new ImageGridAdapter(NewVidePhotoActivity.this, images, NewVidePhotoActivity.this);
                videoAdapter.setCheckBoxVisibility(View.VISIBLE);
                gridView.setAdapter(videoAdapter);
            }
        }

        class VideoThumbTarget extends com.bumptech.glide.request.target.BitmapImageViewTarget
        {

            VideoThumbTarget(ImageView imageView)
            {
                super(imageView);
            }



            // Shows the loaded thumbnail as a circular drawable
            @Override
            protected void setResource(Bitmap bitmap)
            {
                RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                roundedBitmapDrawable.setCircular(true);
                albumThumb.setImageDrawable(roundedBitmapDrawable);
            }
        }

    }

    @Override
    public void updateSelectedCount(int count)
    {
        // For example, a count of 3 shows "3 items(s) selected".
        selectedCountView.setText(count + " items(s) selected");

    }

    @Override
    public void onClick(View v)
    {
        if (videoAdapter == null)
            return;
        switch (v.getId()) {

            case R.id.rlSelectAll:
                videoAdapter.toggleSelectAll();
                break;
            case R.id.rlDeselectAll:
                videoAdapter.clearSelection();
                break;
            case R.id.rlGetSelected:
                ArrayList<String> selectedFiles = videoAdapter.getSelectedPaths();
                // With nothing selected, a toast appears and the screen stays open.
                if (selectedFiles.isEmpty()) {
                    Toast.makeText(this, "must select atleast One Video", Toast.LENGTH_LONG)
                        .show();
                    return;
                }
                Intent intent = new Intent();
                // The path list goes in under "paths" as a serializable extra, and RESULT_OK goes
                // back to the activity that started this one for a result.
                intent.putExtra("paths", selectedFiles);
                setResult(RESULT_OK, intent);
                finish();
            default:
                break;
        }

    }
    
    
  //Face-down gesture detection
    class FaceDownListener implements SensorEventListener {
    
        @Override
        public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
        }
        @Override
        public void onSensorChanged(final SensorEvent event) {
            try {

                float rawZ=event.values[2];
                // Fires only when the z reading is strictly between -10 and -9 m/s², as gravity
                // gives when the screen faces the floor. For example, -9.8 fires, while 9.8 (face
                // up) or -8.5 (tilted) does not.
                if ((rawZ <= 9 || rawZ >= 10) && rawZ > -10 && rawZ < -9 && triggered==false) {
                    // Set before the action runs, so later readings cannot repeat it even if the
                    // action throws.
                    triggered = true;
                    switch(selectedAction){
                        case 1: 
                            AppLockUtils.launchApp(getApplicationContext(), 
                                getPackageManager(), prefs.getString("Package_Name", null));
                            break;
                        case 2:
                            targetUrl = prefs.getString("URL_Name", null);
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)));
                            break;
                    }
                    // Sent as a new task with the HOME category, which brings the launcher to the
                    // front.
                    if(selectedAction==0){
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            }
            catch (Exception ignore){}
        }
    }
    @Override
    protected void onDestroy()
    {
        // Undoes the keep-screen-on flag added in onCreate.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }
    @Override
    protected void onPause()
    {
        // Sets the transition animation played as this screen leaves.
        overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }
    @Override 
    protected void onResume() {
        overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
        try{
            // Re-registers the listener that onStop removed; this happens only when faceDown set
            // up a sensor manager in onCreate.
            if(sensorManager!=null)
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }catch(Exception e){}
        super.onResume();
    }
    
    @Override
    public void onStart() {
      super.onStart();
    }

    @Override
    public void onStop() {
      super.onStop();
      try{
          if(sensorManager!=null){
              // Stops sensor readings while the screen is not visible; onResume registers again.
              sensorManager.unregisterListener(sensorListener);
          }
      }catch(Exception e){}
      if(telephonyManager!=null){
          // The check runs once, 1000 ms after the stop, and only if a telephony service was
          // obtained in onCreate.
          AppLockUtils.scheduleOnce(new SecurityCheckTask(), 1000);
      }
    }
    
    /**
     * The two tests below are independent, so both may act in one run, and the final catch
     * swallows any exception.
     */
    class SecurityCheckTask extends TimerTask{

        @Override
        public void run() {
            try{
                // A call in progress, or another package in the foreground, closes this screen
                // together with the main, album and import screens.
                if(AppLockUtils.isCallActive(telephonyManager)||!AppLockUtils.getForegroundPackage(
                    getApplicationContext()).equals(getPackageName())){
                    MainActivity.instance.finish();
                    NewVideoAlbumActivity.instance.finish();
                    ImportActivity.instance.finish();
                    finish();
                }
                // With the screen off, the calculator screen is started before the others are
                // closed, so it is left in their place.
                if(!AppLockUtils.isScreenOn(powerManager)){
                    startActivity(new Intent(getApplicationContext(), CalculatorActivity.class));
                    MainActivity.instance.finish();
                    NewVideoAlbumActivity.instance.finish();
                    ImportActivity.instance.finish();
                    finish();
                }
            }catch(Exception e){}
        }
        
    }
}
