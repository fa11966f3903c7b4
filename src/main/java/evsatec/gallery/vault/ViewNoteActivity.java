/*
 * Shows a text note file in an editor and writes it back on Save. The file comes from the
 * "filePath" extra: an existing file is loaded, a missing one is created empty. Cancel or Back
 * delete the file when the "isnew" extra was true, so an abandoned new note leaves nothing behind.
 * While an existing note is open and the "faceDown" preference is set, an accelerometer listener
 * runs a chosen action when the device is laid face down. Each stop schedules a one-second check
 * that closes this and the other vault screens if a call is active, another app is in front, or
 * the screen is off.
 */
package evsatec.gallery.vault;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimerTask;

import solneto.applock.AppDialogs;
import solneto.applock.AppLockUtils;

public class ViewNoteActivity extends Activity implements View.OnClickListener {
	String filePath;
	File noteFile;
	/**
	 * Taken from the "isnew" extra; when true, Cancel and Back delete whatever file sits at
	 * filePath.
	 */
	boolean isNewNote;
	EditText noteEditor;
	String defaultText = "";

	/** FOR ACTION ON FACE DOWN */
	boolean actionTriggered;
	/**
	 * Read from the "selectedPos" preference: 0 goes to the home screen, 1 launches the app named
	 * in "Package_Name", 2 opens "URL_Name". Any other value does nothing.
	 */
	public int faceDownAction;
	SensorManager sensorManager;
	Sensor sensor;
	private SensorEventListener sensorListener = new FaceDownListener();
	SharedPreferences prefs;
	String urlName;

	TelephonyManager tm;
	PowerManager pm;

	@Override
	public void onBackPressed()
	{
		setResult(RESULT_CANCELED);
		if(isNewNote)
			noteFile.delete();
		super.onBackPressed();
	}
	
		/**
		 * Writes the editor text to filePath, then renames the file after the first 8 characters
		 * of the text. For example, "Shopping list" becomes "Shopping.txt" in the same folder. The
		 * renameTo result is not checked, so a failed rename keeps the old name. On an IO failure
		 * the activity stays open and shows a message.
		 */
		private void saveNote()
		{
			try {
				OutputStreamWriter writer=new OutputStreamWriter(new FileOutputStream(new File(filePath)));
				try {
					writer.write(noteEditor.getText().toString());
				} finally {
					writer.close();
				}
				String name=noteEditor.getText().toString();
				if(name.length()>8)
				{
					name=name.substring(0,8);
				}
				// the first 8 characters of the note become its file name, unless another file has
				// that name; the note then keeps its own
				File named=new File(noteFile.getParent()+"/"+name+".txt");
				if(!named.exists())
					noteFile.renameTo(named);

				setResult(RESULT_OK);
				finish();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				AppDialogs.showMessage(this,"Can not save the note");
			} catch (IOException e) {
				e.printStackTrace();
				AppDialogs.showMessage(this,"Can not save the note");
			}
		}	
	
	@Override
	public void onClick(View v)
	{
		int id=v.getId();
		if(id==R.id.rlBtnCancel)
		{
			if(isNewNote)
				noteFile.delete();
			setResult(RESULT_CANCELED);
			finish();
		}
		else if(id==R.id.rlBtnSave)
		{
			// Only a fully empty editor is refused; whitespace-only text passes and becomes part
			// of the file name.
			if(noteEditor.getText().toString().length()<1)
			{
				AppDialogs.showMessage(this,"Can not create empty notes");
				return;
			}
			// saveNote sets RESULT_OK and finishes on success only.
			saveNote();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Cleared again in onDestroy.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_view_note);
		prefs=PreferenceManager.getDefaultSharedPreferences(this);
		AppLockUtils.applyNightMode(findViewById(R.id.viewNightMode));
		
		findViewById(R.id.rl_save).setBackgroundColor(getResources().getColor(R.color.toolbar_color_unselected));
		
		pm=(PowerManager) getSystemService(Context.POWER_SERVICE);
		tm=(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		TextView tvForDate=(TextView)findViewById(R.id.tv_for_Date);
		tvForDate.setTypeface(AppLockUtils.typeface);
		((TextView)findViewById(R.id.tvSave)).setTypeface(AppLockUtils.typeface);
		((TextView)findViewById(R.id.tvCancel)).setTypeface(AppLockUtils.typeface);
		noteEditor=(EditText)findViewById(R.id.etText);

		findViewById(R.id.rlBtnSave).setOnClickListener(this);
		findViewById(R.id.rlBtnCancel).setOnClickListener(this);
		
		//set text if file exists
		Intent intent=getIntent();
		filePath=intent.getStringExtra("filePath");
		isNewNote=intent.getBooleanExtra("isnew", false);
		noteFile=new File(filePath);
		// Lines are rejoined with "\n", so loaded text always ends in a newline and "\r\n" endings
		// become "\n" when saved.
		if(noteFile.exists())
		{
			StringBuilder text=new StringBuilder();
			String line;
			BufferedReader reader;
			try {
				reader=new BufferedReader(new FileReader(noteFile));
				while((line=reader.readLine())!=null)
				{
					text.append(line+"\n");
				}
				noteEditor.setText(text);
				reader.close();
			}
			catch(IOException ioe)
			{
				// A note that can not be read whole is closed, so Save can't overwrite it with a part.
				Toast.makeText(getApplicationContext(), "Can not open the note", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			// On a device with no accelerometer, get(0) throws and the catch lets the note open
			// without the face-down feature. Only existing notes get this listener.
			try{
			if(prefs.getBoolean("faceDown",false)){
			faceDownAction=prefs.getInt("selectedPos", 0);
			sensorManager=(SensorManager)getSystemService(Context.SENSOR_SERVICE);
			sensor=sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
			sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);}
			}catch(Exception e){}
		}
		else //if it is a new note, create the file
		{
			try {
				// A failure here is only logged; the editor still opens, and Save later tries to
				// write the same path.
				noteFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Shows the current time when the screen opens, not the file's time. The format is
		// abbreviated month, comma, day, then 12-hour time with AM/PM.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM,d hh:mm:a");
		String formattedDate = dateFormat.format(Calendar.getInstance().getTime());
		tvForDate.setText(formattedDate);
		noteEditor.setTypeface(AppLockUtils.typeface);
		
	}
	@Override
	protected void onDestroy() {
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
	        	
	          // sensorManager is non-null only when onCreate registered the listener. This
	          // restores the registration that onStop removes.
	          if (sensorManager != null) {
	                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
	            }

	        } catch (Exception e) {
	        }
	        
		super.onResume();
	}
	
	@Override
    public void onStart() {
        super.onStart();
    }

    class FaceDownListener implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float z;
            try {
                // values[2] is acceleration along the axis out of the screen. It is about +9.8
                // when the device lies face up and about -9.8 face down, so only the -10 to -9
                // band acts. Nothing in this class resets actionTriggered, so the action runs at
                // most once per activity instance.
                z = event.values[ 2 ];
                if (z > 9 && z < 10) {

                }
                else if (z > -10 && z < -9 && !actionTriggered) {
                    actionTriggered = true;
                    if (faceDownAction == 1)
                    	AppLockUtils.launchApp(getApplicationContext(),getPackageManager(),prefs.getString("Package_Name", null));
                    if (faceDownAction == 2){
                    	urlName = prefs.getString("URL_Name", null);
                    	Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse( urlName));
                    	startActivity(intent);}
                    if (faceDownAction == 0)
                    	{
	                        Intent i = new Intent(Intent.ACTION_MAIN);
	                        i.addCategory(Intent.CATEGORY_HOME);
	                        i.setFlags(
	                                Intent.FLAG_ACTIVITY_NEW_TASK
	                        );
	                        startActivity(i);
                    	}

                }
            } catch ( Exception e ) {

            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }
    
    @Override
	protected void onStop() {
    	  try {
          	
              if (sensorManager != null) {
                    sensorManager.unregisterListener(sensorListener);
                }

            } catch (Exception e) {
            }
    	  
    	// tm is set in onCreate, so every stop after a normal create schedules the check.
    	if(tm!=null)
    	AppLockUtils.scheduleOnce(new ExitCheckTask(), 1000);
		super.onStop();
	}
    
    class ExitCheckTask extends TimerTask
    {

		@Override
		public void run() {
		    try
		    {		
					// Runs on the timer about one second after onStop. It finishes the main and
					// import screens through their static instance fields. Any exception, such as
					// an unset instance, ends the check silently and skips the remaining steps.
					if(AppLockUtils.isCallActive(tm)||!AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName()))
					{
						MainActivity.instance.finish();
						ImportActivity.instance.finish();
						ViewNoteActivity.this.finish();
					}
					
					// When the screen is off, CalculatorActivity is started before the vault
					// screens are finished.
					if(AppLockUtils.isScreenOn(pm)==false)
					{
						Intent i = new Intent(getApplicationContext(), CalculatorActivity.class);
				        startActivity(i);
						MainActivity.instance.finish();
						ImportActivity.instance.finish();
						ViewNoteActivity.this.finish();
					}
		    }
		    catch(Exception e){}
		}
    	
    } 
}
