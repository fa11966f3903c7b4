/*
 * Loads the image named by the "path" intent extra on a background task, decoded to at most the
 * screen width and the screen height less 100, and shows it in a cropper fixed at a 5:8 ratio. The
 * next button saves the cropped bitmap as lock_bg.jpg in the app's files directory on a second
 * background task. It sets RESULT_OK only if the write succeeded and then leaves through
 * onBackPressed. An interstitial ad, requested at creation, is shown on the way out when it has
 * loaded, both for the back button and after saving.
 */
package evsatec.gallery.vault;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import solneto.applock.AppLockUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressLint("NewApi")
public class CropBgActivity extends Activity {
    /**
     * Null until LoadImageTask has decoded the image; it is created in code and added to
     * cropContainer.
     */
    CropImageView cropView;
    RelativeLayout cropContainer;
    /**
     * Stays null if its setup in loadAd throws; onBackPressed's try then catches the failed
     * isLoaded call.
     */
    private InterstitialAd interstitialAd;

    /**
     * Compresses on a background thread, then returns RESULT_OK once written and leaves the
     * screen.
     */
    class SaveBitmapTask extends AsyncTask<Void, Void, Void> {
        private final Bitmap bitmap;
        private boolean saved;

        SaveBitmapTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        /**
         * Writes to a fixed name, so each save replaces the last background. JPEG quality 100
         * keeps the most detail. The stream is closed even if compress fails, and saved stays
         * false if opening or writing throws.
         */
        protected Void compressAndSave(Void... params) {
            try (FileOutputStream out = new FileOutputStream(new File(CropBgActivity.this.getFilesDir() + "/lock_bg.jpg"))) {
                this.saved = this.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void finishSaving(Void result) {
            // RESULT_OK only when the file was written; a failed write leaves RESULT_CANCELED.
            if (this.saved)
                CropBgActivity.this.setResult(RESULT_OK);
            // Leaves through onBackPressed rather than finish, so a loaded interstitial is shown
            // after saving too.
            CropBgActivity.this.onBackPressed();
        }

        protected Void doInBackground(Void... params) {
            return compressAndSave(params);
        }

        protected void onPostExecute(Void result) {
            finishSaving(result);
        }

        protected void onPreExecute() {
            Toast.makeText(CropBgActivity.this, "Saving..", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a progress dialog while decoding off the main thread, then either builds the cropper
     * or closes the screen.
     */
    class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
        ProgressDialog progressDialog;

        LoadImageTask() {
            this.progressDialog = new ProgressDialog(CropBgActivity.this);
        }

        protected Bitmap decodeImage(Void... params) {
            // Both bounds come from AppLockUtils' stored screen size; a missing or unreadable path
            // is expected to yield null, which showCropper handles.
            return AppLockUtils.loadFileBitmap(CropBgActivity.this.getIntent().getStringExtra("path"), AppLockUtils.screenWidth, AppLockUtils.screenHeight - 100);
        }

        protected void showCropper(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            this.progressDialog.dismiss();
            // No bitmap means nothing to crop, so the screen closes with a toast and no result
            // set.
            if (bitmap == null) {
                Toast.makeText(CropBgActivity.this.getApplicationContext(), "could not find image", Toast.LENGTH_SHORT).show();
                CropBgActivity.this.finish();
                return;
            }
            CropBgActivity.this.cropView = new CropImageView(CropBgActivity.this.getApplicationContext());
            CropBgActivity.this.cropView.setImageBitmap(bitmap);
            CropBgActivity.this.cropView.setBackgroundColor(Color.BLACK);
            // With the fixed ratio, dragging keeps width to height at 5:8; for example, a crop 500
            // px wide is 800 px tall.
            CropBgActivity.this.cropView.setAspectRatio(5, 8);
            CropBgActivity.this.cropView.setFixedAspectRatio(true);
            CropBgActivity.this.cropContainer.addView(CropBgActivity.this.cropView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }

        protected Bitmap doInBackground(Void... params) {
            return decodeImage(params);
        }

        protected void onPostExecute(Bitmap bitmap) {
            showCropper(bitmap);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            this.progressDialog.setMessage("please wait..");
            this.progressDialog.show();
        }
    }

    /**
     * Any failure is swallowed, so the screen works without ads.
     */
    private void loadAd() {
        try {
            this.interstitialAd = new InterstitialAd(this);
            this.interstitialAd.setAdUnitId(getString(R.string.full));
            AdRequest adRequest = new AdRequest.Builder().build();
            this.interstitialAd.loadAd(adRequest);
        } catch (Exception e) {
        }
    }

    /**
     * Each call starts a new task; the bitmap is compressed off the main thread.
     */
    public void saveBitmap(Bitmap bmp) {
        new SaveBitmapTask(bmp).execute(new Void[0]);
    }

    /**
     * Shows the ad only if it has finished loading, then always continues with the normal back
     * handling, which closes the screen.
     */
    public void onBackPressed() {
        try {
            if (this.interstitialAd.isLoaded()) {
                this.interstitialAd.show();
            }
        } catch (Exception e) {
        }
        super.onBackPressed();
    }

    /**
     * The ad request goes out before the image loads, giving it time to be ready when the user
     * leaves.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_bg);
        this.cropContainer = (RelativeLayout) findViewById(R.id.rl_crop);
        loadAd();
        ((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CropBgActivity.this.onBackPressed();
            }
        });
        ((ImageButton) findViewById(R.id.btn_next)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // cropView is created only after the image has loaded, so a tap before that does
                // nothing.
                if (CropBgActivity.this.cropView != null)
                    CropBgActivity.this.saveBitmap(CropBgActivity.this.cropView.getCroppedImage());
            }
        });
        // Started last, after the next button is wired; until it finishes, cropView is null.
        new LoadImageTask().execute(new Void[0]);
    }

    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }
}
