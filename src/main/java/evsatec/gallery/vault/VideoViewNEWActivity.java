/*
 * Plays one vault video with the platform's play controls; once the screen stops it hands a
 * one-second exit check to VaultExitCheckTask, which may close the vault.
 */
package evsatec.gallery.vault;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import solneto.applock.AppLockUtils;


/** Plays the vault video given by the extra "videoPath". */
public class VideoViewNEWActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_view);
		VideoView videoView = (VideoView) findViewById(R.id.videoView);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoPath(getIntent().getStringExtra("videoPath"));
		videoView.start();
	}

	@Override
	protected void onStop() {
		// Checked a second after stopping, so a call, another app in front or screen off finishes
		// MainActivity and this screen; false leaves ImportActivity open.
		AppLockUtils.scheduleOnce(new VaultExitCheckTask(this, false), 1000);
		super.onStop();
	}
}
