package evsatec.gallery.vault;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.widget.MediaController;
import android.widget.VideoView;

import java.util.Timer;
import java.util.TimerTask;

import solneto.applock.AppLockUtils;

/** Plays the vault video given by the extra "videoPath". */
public class VideoViewNEWActivity extends Activity {

	TelephonyManager tm;
	PowerManager pm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_view);
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		VideoView videoView = (VideoView) findViewById(R.id.videoView);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoPath(getIntent().getStringExtra("videoPath"));
		videoView.start();
	}

	@Override
	protected void onStop() {
		(new Timer()).schedule(new ExitCheckTask(), 1000);
		super.onStop();
	}

	/** As ViewNoteActivity's: a call or another app in front closes the vault, screen off also brings the calculator back. */
	class ExitCheckTask extends TimerTask {
		@Override
		public void run() {
			try {
				if (AppLockUtils.isCallActive(tm) || !AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) {
					MainActivity.instance.finish();
					VideoViewNEWActivity.this.finish();
				}
				if (!AppLockUtils.isScreenOn(pm)) {
					startActivity(new Intent(getApplicationContext(), CalculatorActivity.class));
					MainActivity.instance.finish();
					VideoViewNEWActivity.this.finish();
				}
			} catch (Exception e) {
			}
		}
	}
}
