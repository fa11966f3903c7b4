/*
 * Shows the privacy policy in a WebView, with a progress dialog that closes when a page finishes
 * loading. When ConnectivityChecker reports offline, it loads the bundled HTML asset and shows a
 * toast asking for a connection. When online, it loads the hosted page instead. Load errors appear
 * as a toast with the WebView's description, and the back icon acts like the back key.
 */
package evsatec.gallery.vault;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

public class PrivacyPolicyActivity extends Activity {

	ImageView backButton;
	WebView webView;
	ProgressDialog progressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_privacy_policy);
			
		progressDialog=new ProgressDialog(PrivacyPolicyActivity.this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progressDialog.setMessage("Please wait..."); 
        // The user can dismiss the dialog, so a slow load does not hold the screen.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
		
        
        backButton = (ImageView) findViewById(R.id.fback);
		
		webView=(WebView)findViewById(R.id.webView1);
		
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		

		
		webView.getSettings().setJavaScriptEnabled(true);
		
		final Activity activity=this;
		
		  // The client is set before loadUrl so the finished and error callbacks reach this
		  // activity for the first load.
		  webView.setWebViewClient(new WebViewClient(){

		             @Override
		             public void onPageFinished(WebView view, String url) {
		            	 progressDialog.dismiss();
		                 super.onPageFinished(view, url);
		             }

		             @Override
		             public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		                Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
		             }

		         }); 
		
		if(!ConnectivityChecker.getInstance(getApplicationContext()).isOnline(getApplicationContext())){
			progressDialog.show();
			try{
			webView.loadUrl("file:///android_asset/Privacypolicy.html");
			}catch(Exception e){
				// The dialog is closed here only if loadUrl throws; otherwise onPageFinished
				// closes it.
				progressDialog.dismiss();
			}
			

			Toast.makeText(getApplicationContext(), "Please connect to internet! ", Toast.LENGTH_LONG).show();
			
		}else{
			
		progressDialog.show();
		try{
		webView.loadUrl("http://policy.example/privacy.html");
		}catch(Exception e){
			progressDialog.dismiss();
		}
		
		}
		     
	}
}
