/*
 * Runs a working four-function calculator that also serves as an unlock screen. Each digit and
 * operator handler changes shared state: the typed input, the accumulator, the product
 * accumulator, the division result and the pending operator. The answer field then shows the new
 * value. A value typed or computed that matches the stored password opens MainActivity, and its
 * reverse opens ListApplicationActivity. A text watcher checks this on every change, and the equal
 * handler checks it again. When the fingerprint preference is on, onCreate creates an
 * AndroidKeyStore AES key and an AES cipher, and passes the cipher to FingerprintAuthenticator.
 * onPause cancels that authentication and onResume restarts it.
 */
package evsatec.gallery.vault;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import evsatec.common.config.AppConfig;
import evsatec.gallery.vault.adapter.ColorAdapter;
import solneto.applock.AppLockUtils;
import solneto.applock.ListApplicationActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.DecimalFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class CalculatorActivity extends Activity {
	

    /**
     * Created in onCreate only when the fingerprint preference is on and all device checks pass,
     * so onPause and onResume must null-check it.
     */
    FingerprintAuthenticator fingerprintAuth;
    private FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;
    /**
     * Holds the AndroidKeyStore instance that createKeyStoreKey loads and initCipher loads again
     * to fetch the "sample_key" entry.
     */
    private KeyStore keyStore;
    private Cipher cipher;
    private KeyGenerator keyGenerator;
    /**
     * Wraps the initialized cipher so that a successful fingerprint match unlocks the auth-bound
     * key; reused by onResume for each new authentication.
     */
    private FingerprintManager.CryptoObject cryptoObject;
	
	/**
	 * Read from the "needEqual" preference; when true, PasswordWatcher ignores matches so the
	 * vault opens only through the equal button.
	 */
	boolean needEqual;
	
	PopupWindow popupWindow;
	SharedPreferences prefs;
	
	/**
	 * The tag on each digit button supplies the text appended to input; after password setup,
	 * updateCenter is called on all sixteen of these buttons.
	 */
	PaperButton digit0Button,digit1Button,digit2Button,digit3Button,digit4Button,
	digit5Button,digit6Button,digit7Button,digit8Button,digit9Button,
	plusButton,minusButton,multiplyButton,divideButton,deleteButton,resetButton;
	Button equalButton;
	
	EditText answerField;
	/**
	 * Running total for addition and subtraction; multiply and divide copy their results back into
	 * it, so the operators chain left to right.
	 */
	Float  accumulator = 0.0f;
	/**
	 * Starts at 1 so the first multiplication yields the operand itself, for example 1 * 3 = 3.
	 */
	Float productAccumulator = 1.0f;
	/**
	 * Running quotient; the value 1 together with divisionCount marks that no division has
	 * happened yet.
	 */
	Float result = 1.0f;
	/**
	 * Loaded from the "mpass" preference with "0000" as default, or taken from the setup screen's
	 * result.
	 */
	String password;
	String reversedPassword;
	
    private void rateApp(){

    	   // Tries the store's market: scheme first; if no activity handles it, the catch falls
    	   // back to the web URL for the same package.
    	   Uri uri = Uri.parse("market://details?id=" + getPackageName());
    	   Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
    	   goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    	   try {
    	       startActivity(goToMarket);
    	   } catch (ActivityNotFoundException e) {
		       startActivity(new Intent(Intent.ACTION_VIEW,
		     Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
		   }
}
    

    private void shareApp(){
    	Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
    	shareIntent.setType("text/plain");
    	// The shared text is the share_message string resource followed directly by the package
    	// name, with no separator added.
    	shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.share_message)+getPackageName());
    	this.startActivity(Intent.createChooser(shareIntent, "share via"));
    }
    private void openAppList(){
    	// Opens the app list, then calls finish so that pressing Back does not return to the
    	// calculator.
    	startActivity(new Intent(this,ListApplicationActivity.class));
    	overridePendingTransition(R.anim.grow_from_middle,
                R.anim.shrink_to_middle);	
    	finish();
    }
    private void openMain(){
    	startActivity(new Intent(this,MainActivity.class));
        overridePendingTransition(R.anim.grow_from_middle,
                R.anim.shrink_to_middle);
    	finish();
    }
    /**
     * Callback used when authentication restarts in onResume: a matched finger opens the vault,
     * and a failed attempt vibrates for 100 ms.
     */
    class ResumeAuthListener implements FingerprintAuthenticator.AuthCallback {

		@Override
		public void onSuccess() {
			openMain();
		}

		@Override
		public void onFailure() {
            vib.vibrate(100);
		}
	}
   @TargetApi(Build.VERSION_CODES.M)
protected void createKeyStoreKey(){
	   
	   try {
           keyStore = KeyStore.getInstance("AndroidKeyStore");
	   } catch (Exception e) {
		   e.printStackTrace();
	   } 
   	   
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,"AndroidKeyStore");
            try {
                // The AndroidKeyStore must be loaded, with a null parameter, before keys in it can
                // be generated or read.
                keyStore.load(null);
                keyGenerator.init(new KeyGenParameterSpec.Builder("sample_key",KeyProperties.PURPOSE_ENCRYPT|
                    KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setUserAuthenticationRequired(true)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build());
                keyGenerator.generateKey();
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            } catch (InvalidAlgorithmParameterException e) {
                throw new RuntimeException(e);
            } catch (CertificateException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

	} catch (NoSuchAlgorithmException e) {
		throw new RuntimeException(
                "Failed to get KeyGenerator instance", e);

	} catch (NoSuchProviderException e) {
		throw new RuntimeException(
                "Failed to get KeyGenerator instance", e);
	}
	   
		}
    class BackgroundSaveTask extends AsyncTask<Void, Void, Void> {
        private final Bitmap bitmap;

        BackgroundSaveTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Writes to lock_bg.jpg in app-private storage at JPEG quality 100; try-with-resources
            // closes the stream even if compress fails.
            try (FileOutputStream out = new FileOutputStream(new File(getFilesDir() + "/lock_bg.jpg"))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
    void saveLockBackground(Context context, Bitmap bitmap) {
        // Runs the write off the main thread and returns at once, so the file may not exist yet
        // when this returns.
        AsyncTask<Void, Void, Void> task = new BackgroundSaveTask(bitmap);
        task.execute();
    }
    
    /**
     * Builds a popup from pop_window with four rows: theme colour, privacy policy, rating and
     * sharing. Each row performs its action and then dismisses the popup.
     */
    public void showThemePopup(Context context, View v ,final RelativeLayout rl) {
    	 popupWindow = new PopupWindow(this);
    	 // A background drawable is set so the popup can handle outside touches and dismiss
    	 // itself.
    	 popupWindow.setBackgroundDrawable(new BitmapDrawable());
    	 
		View layout = getLayoutInflater().inflate(R.layout.pop_window, null);
	    popupWindow.setContentView(layout);
	    LinearLayout llbg = (LinearLayout)layout.findViewById(R.id.llbg);
	    LinearLayout llprivacypolicy = (LinearLayout)layout.findViewById(R.id.llprivacypolicy);
	    LinearLayout llrateus = (LinearLayout)layout.findViewById(R.id.llrateus);
	    LinearLayout lltellyrfrd = (LinearLayout)layout.findViewById(R.id.lltellyrfrd);
		
	    llbg.setOnClickListener(new View.OnClickListener() {
	        @SuppressLint("NewApi")
			@Override
	        public void onClick(View v) {
	        	final Dialog bgdialog = new Dialog(CalculatorActivity.this,
	    				R.style.Theme_Dialog_noActionBar);

	    		View rootView = getLayoutInflater().inflate(R.layout.grid_dialog_color, null);

	    		TextView labelview = (TextView) rootView.findViewById(R.id.textView1);
	    		labelview.setText("Calculator Theme");

	    		GridView gridView = (GridView) rootView.findViewById(R.id.gvColorList);
	    		// Twenty opaque ARGB colours; ColorSelectListener uses the grid position as the
	    		// index into this same array.
	    		int[] color = { 0xfff44336, 0xff303f9f, 0xff4caf50, 0xffff9800,
	    				0xffff4081, 0xff2196f3, 0xff8bc34a, 0xffff5722, 0xff03a9f4,
	    				0xffcddc39, 0xff795548, 0xff9c27b0, 0xff00bcd4, 0xffffeb3b,
	    				0xff9e9e9e, 0xff212121, 0xff009688, 0xffffc107, 0xff607d8b,
	    				0xffffecb3 };

	    		ColorAdapter colorSelectAdapter = new ColorAdapter(
	    				CalculatorActivity.this, color);
	    		gridView.setAdapter(colorSelectAdapter);
	    		// The listener receives the dialog and the answer area so it can close the dialog
	    		// and animate the area's background.
	    		gridView.setOnItemClickListener(new ColorSelectListener(bgdialog,color,rl));

	    		bgdialog.setContentView(rootView);
	    		
	    		bgdialog.show();
	    		popupWindow.dismiss();
	        }
	    });
	    llprivacypolicy.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	startActivity(new Intent(getApplicationContext(),PrivacyPolicyActivity.class));
	        	popupWindow.dismiss();
	        }
	    });
	    llrateus.setOnClickListener(new View.OnClickListener() {
	        @SuppressLint("NewApi")
			@Override
	        public void onClick(View v) {
	        	rateApp();
	        	popupWindow.dismiss();
	        }
	    });
	    lltellyrfrd.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	shareApp();
	        	popupWindow.dismiss();
	        }
	    });
	    // Focusable plus outside-touchable means a tap outside or Back closes the popup; it is
	    // shown 20 px below the tapped view.
	    popupWindow.setFocusable(true);
	    popupWindow.setWindowLayoutMode(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	    popupWindow.setOutsideTouchable(true);
	    popupWindow.showAsDropDown(v,0,20);
	}

    /**
     * Gets an AES/CBC/PKCS7 cipher and initializes it for encryption with "sample_key". If loading
     * or initializing fails, it shows a toast and returns false, and onCreate then skips
     * fingerprint setup. A missing algorithm or padding throws instead.
     */
    public boolean initCipher() {
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }

        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("sample_key", null);
        	cipher.init(Cipher.ENCRYPT_MODE, key);
        	return true;
		} catch (Exception e) {
            Toast.makeText(getApplicationContext(),"Faile to init cifer",Toast.LENGTH_SHORT).show();
			return false;
		}

    }
   String operandText;
   /**
    * ' ' after a reset, '=' after the equal button, otherwise the pending '+', '-', '*' or '/';
    * the digit handlers check for '=' to start a new calculation.
    */
   char operator;
   /**
    * Numeric value of the answer field, parsed when an operator is pressed; it is set to 0 with a
    * toast if the text does not parse.
    */
   float operand;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Handles only the password-setup request (code 143). Success clears isFirstTime, takes
    	// the new password from the "pass" extra and stores its reverse, for example "1234" gives
    	// "4321", then opens SetEmailActivity. Cancelling ends the activity, because no password
    	// exists.
    	if(requestCode==this.requestCode&&resultCode==RESULT_OK){
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putBoolean("isFirstTime", false);
            editor.commit();
            password = data.getStringExtra("pass");
            reversedPassword = new StringBuffer(password).reverse().toString();
            Toast.makeText(this, "Enter or Calculate password to open Locker", Toast.LENGTH_LONG).show();
            LockSetup.init(this);
            digit0Button.updateCenter();
            digit1Button.updateCenter();
            digit2Button.updateCenter();
            digit3Button.updateCenter();
            digit4Button.updateCenter();
            digit5Button.updateCenter();
            digit6Button.updateCenter();
            digit7Button.updateCenter();
            digit8Button.updateCenter();
            digit9Button.updateCenter();
            deleteButton.updateCenter();
            divideButton.updateCenter();
            minusButton.updateCenter();
            multiplyButton.updateCenter();
            plusButton.updateCenter();
            resetButton.updateCenter();
            Intent intent=new Intent(getApplicationContext(),SetEmailActivity.class);
          	 intent.putExtra("fromReset", true);
          	 startActivity(intent);
    	}else if(requestCode==this.requestCode&&resultCode!=RESULT_OK){
    		 Toast.makeText(this, "You have to set password to start Application", Toast.LENGTH_LONG).show();
    	    	finish();
    	}
    }


    @Override
    protected void onPause() {
        // Stops listening for fingerprints while the activity is in the background.
        if (fingerprintAuth != null && fingerprintAuth.callback != null)
        fingerprintAuth.cancel();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Runs only when an authenticator exists and its callback field is set; reset comes before
        // the new authenticate call, which uses ResumeAuthListener.
        if (fingerprintAuth != null && fingerprintAuth.callback != null) {
            fingerprintAuth.reset();
            fingerprintAuth.authenticate(fingerprintManager, cryptoObject, new ResumeAuthListener());
        }
        super.onResume();
    }

    /**
     * Digits typed since the last operator; an empty string means no new number was entered, which
     * several operator handlers test.
     */
    String input=""; 
    String buffer="";
    /**
     * Request code matched in onActivityResult to recognise the result of the password-setup
     * screen.
     */
    int requestCode=143;
	public void onClickListener0(View view) {
        // After '=' a new digit starts a new calculation, so all state is reset first.
        if(operator=='='){
            onClickListenerReset(resetButton);
        }
        // With no input a zero becomes "0"; otherwise the tag is appended, so pressing 0 twice
        // gives "0", then "00".
        if (!input.isEmpty()) {
			digit0Value=(String) digit0Button.getTag();
            input=input+digit0Value;
            answerField.setText(input);
		}else{
			input="0";
			answerField.setText(input);

		}
		
	}
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
	public void onClickListener1(View view) {
        if(operator=='='){
            onClickListenerReset(resetButton);
        }
        // Appends this button's tag text to input and mirrors input in the answer field; the other
        // digit handlers follow the same pattern.
        digit1Value=(String) digit1Button.getTag();
        input=input+digit1Value;
        answerField.setText(input);
		
	}

	public void onClickListener2(View view) {
        if(operator=='='){
            onClickListenerReset(resetButton);
        }
        if(operator=='='){
            onClickListenerEqual(equalButton);
        }
        digit2Value=(String) digit2Button.getTag();
        input=input+digit2Value;
        answerField.setText(input);
		
	}
	public void onClickListener3(View view) {
        if(operator=='='){
            onClickListenerReset(resetButton);
        }
        digit3Value=(String) digit3Button.getTag();
        input=input+digit3Value;
        answerField.setText(input);
		
	}
	public void onClickListener4(View view) {
        if(operator=='='){
            onClickListenerReset(resetButton);
        }
        digit4Value=(String) digit4Button.getTag();
        input=input+digit4Value;
        answerField.setText(input);
		
	}
	public void onClickListener5(View view) {
        if(operator=='='){
            onClickListenerReset(resetButton);
        }
        digit5Value=(String) digit5Button.getTag();
        input=input+digit5Value;
        answerField.setText(input);
			
	}
	public void onClickListener6(View view) {
        if(operator=='='){
            onClickListenerReset(resetButton);
        }
        digit6Value=(String) digit6Button.getTag();
        input=input+digit6Value;
        answerField.setText(input);
	}
	public void onClickListener7(View view) {
        if(operator=='='){
            onClickListenerReset(resetButton);
        }
        digit7Value=(String) digit7Button.getTag();
        input=input+digit7Value;
        answerField.setText(input);
		
	}
	public void onClickListener8(View view) {
        if(operator=='='){
            onClickListenerReset(resetButton);
        }
        digit8Value=(String) digit8Button.getTag();
        input=input+digit8Value;
        answerField.setText(input);

	}
	public void onClickListener9(View view) {
        if(operator=='='){
            onClickListenerReset(resetButton);
        }
        digit9Value=(String) digit9Button.getTag();
        input=input+digit9Value;
        answerField.setText(input);

	}
	  /**
	   * Zero until the first division, and set back to 0 by reset. With result still 1, it tells
	   * the first operand apart from a later quotient.
	   */
	  int divisionCount;
	/**
	 * Applies any other pending operator first, then divides. Trace for 8 / 2 =: pressing / with
	 * input "8" gives result = 8 / 1 = 8 and divisionCount 1. Pressing = calls this handler with a
	 * null view, so result = 8 / 2 = 4 and "4" stays visible.
	 */
	public void onClickListenerDivide(View view) {
        if(operator=='+'){
            onClickListenerEqual(plusButton);
        }else if(operator=='-'){
            onClickListenerEqual(minusButton);
        }else if(operator=='*'){
            onClickListenerEqual(multiplyButton);
        }
        operator='/';
        operandText =answerField.getText().toString();
        try {
            // The line above the answer shows the pending expression, such as "8 /".
            tempText.setText(answerField.getText().toString()+" "+operator);
            operand = Float.parseFloat(operandText);
        }catch(Exception e){
            Toast.makeText(this, "this calculation not possible", Toast.LENGTH_LONG).show();
            operand=0;
        }
        // Empty input means only the operator changed, so the shown value is kept and no division
        // runs.
        if(input.isEmpty()){
			operandText=operandText;
		}else {
            if(result==1.0f){
                if(divisionCount==0){
                    result=operand/result;
                    divisionCount++;
                }else{
                    result=result/operand;
                }
                // The quotient is copied into both accumulators so a later + or * continues from
                // it.
                accumulator=result;
                productAccumulator=result;
                // "#.####" keeps up to four decimals and drops trailing zeros: 4.0 shows "4", 1/3
                // shows "0.3333".
                operandText=new DecimalFormat("#.####").format(result);

            }else{
                try {
                    result=result/operand;
                }catch(Exception e){
                    Toast.makeText(this, "cant divide by zero", Toast.LENGTH_LONG).show();
                }
                accumulator=result;
                productAccumulator=result;
                operandText=new DecimalFormat("#.####").format(result);

            }
		}
		answerField.setText(operandText);
		input="";
        tempText.setText(answerField.getText().toString()+" "+operator);
		// A null view means an internal call from equal or another operator; then the result stays
		// shown. A real button press clears the field to "0" for the next operand.
		if(view!=null){
			answerField.setText("0");		
		}
	}

    TextView tempText;
	/**
	 * Applies the pending operator by calling its handler with a null view, so the result stays in
	 * the field. It then compares the field text exactly with the password and its reverse. A
	 * fixed code opens the reset screen. The operator ends as '=' so the next digit starts over.
	 */
	public void onClickListenerEqual(View view) {
		if(operator=='+'){
            // Other operator handlers call this method to finish a pending step, so an
            // intermediate result equal to the password also opens the vault.
            onClickListenerPlus(null);
        }else if(operator=='-'){
            onClickListenerMinus(null);
        }else if (operator=='*') {
            onClickListenerMultiply(null) ;
		}else if(operator=='/'){
            onClickListenerDivide(null);
        }
		// the password opens the vault, the reversed password the app list
		if(answerField.getText().toString().equals(password)){
    		openMain();
    	}else if(answerField.getText().toString().equals(reversedPassword)){
    		openAppList();
    	}
		if(answerField.getText().toString().equals("11223344")){
    		startActivity(new Intent(getApplicationContext(),ResetActivity.class));
    		finish();
    	}
	    operator='=';
	    tempText.setText("");
		
	}


	String digit0Value;
	String digit1Value;
	String digit2Value;
	String digit3Value;
	String digit4Value;
	String digit5Value;
	String digit6Value;
	String digit7Value;
	String digit8Value;
	String digit9Value;

	int initialValue=1;
	int counter=0;

	/**
	 * Handles subtraction and a leading minus sign. Trace for 9 - 4 =: pressing - with input "9"
	 * and accumulator 0 sets accumulator = 9 - 0 = 9. Pressing = then computes 9 - 4 = 5. Unlike
	 * plus, this handler parses input, not the field text.
	 */
	public void onClickListenerMinus(View view) {
        if(operator=='+'){
            onClickListenerEqual(plusButton);
        }else if(operator=='*'){
            onClickListenerEqual(multiplyButton);
        }else if(operator=='/'){
            onClickListenerEqual(divideButton);
        }
        operator='-';
        operandText =answerField.getText().toString();
        try {
            operand = Float.parseFloat(operandText);
        }catch(Exception e){
            Toast.makeText(this, "this calculation not possible", Toast.LENGTH_LONG).show();
            operand=0.0f;
        }
		// On a fresh calculation with nothing typed, the minus starts a negative number: input
		// becomes "-", and typing 5 gives "-5".
		if(input.isEmpty()&&accumulator==0.0f){
			input=input+"-";
		}else {
            if (!input.isEmpty()) {
                // An accumulator of 0 is taken to mean no first operand yet, so input becomes the
                // starting value.
                if(accumulator==0.0f){
                    try {
                        accumulator = Float.parseFloat(input) - accumulator;
                    }catch(Exception e){
                        Toast.makeText(this, "this calculation not possible", Toast.LENGTH_LONG).show();
                        accumulator=0.0f;
                    }
                    operandText=new DecimalFormat("#.####").format(accumulator);
                }else {
                    try {
                        accumulator = accumulator - Float.parseFloat(input);
                    }catch(Exception e){
                        Toast.makeText(this, "this calculation not possible", Toast.LENGTH_LONG).show();
                        accumulator=0.0f;
                    }
                operandText=new DecimalFormat("#.####").format(accumulator);
			}
			answerField.setText(operandText);
			// Keeps the product and quotient state in step so a following * or / works on this
			// difference.
			productAccumulator=accumulator;
			result=accumulator;
			input="";
		} 
		}
        tempText.setText(answerField.getText().toString()+" "+operator);
        if(view!=null){
			answerField.setText("0");		
		}
		
	}
	/**
	 * Multiplies the product accumulator by the field value. For 3 * 4 =: 1 * 3 = 3, then 3 * 4 =
	 * 12. Operators run in input order with no precedence, so 2 + 3 * 4 = gives 5 * 4 = 20.
	 */
	public void onClickListenerMultiply(View view) {
        if(operator=='/'){
            onClickListenerEqual(divideButton);
        }else if(operator=='+'){
            onClickListenerEqual(plusButton);
        }else if(operator=='-'){
            onClickListenerEqual(minusButton);
        }
        operator='*';
        operandText =answerField.getText().toString();
        try {
            operand = Float.parseFloat(operandText);
        }catch(Exception e){
            Toast.makeText(this, "this calculation not possible", Toast.LENGTH_LONG).show();
            operand=0.0f;
        }
		if(input.isEmpty()){
			operandText=operandText;
		}else {
            // The product is copied into accumulator and result so + or / can continue from it.
            productAccumulator = productAccumulator * operand;
            accumulator = productAccumulator;
            result = productAccumulator;
            operandText = new DecimalFormat("#.####").format(productAccumulator);
        }
		answerField.setText(operandText);
		input="";
        tempText.setText(answerField.getText().toString()+" "+operator);
        if(view!=null){
			answerField.setText("0");		
		}
	}
	public void onClickListenerPlus(View view) {



        if(operator=='-'){
            onClickListenerEqual(minusButton);
        }else if(operator=='*'){
            onClickListenerEqual(multiplyButton);
        }else if(operator=='/'){
            onClickListenerEqual(divideButton);
        }
        operator='+';


        // Adds the field value only when digits were typed; otherwise it just shows the current
        // accumulator, so pressing + twice does not add twice.
        if (!input.isEmpty()) {
            try {
                accumulator=accumulator+Float.parseFloat(answerField.getText().toString());
            }catch(Exception e){
                Toast.makeText(this, "this calculation not possible", Toast.LENGTH_LONG).show();
                accumulator=0.0f;
            }
            operandText=new DecimalFormat("#.####").format(accumulator);
            

		} else {
            operandText=new DecimalFormat("#.####").format(accumulator);
        }
        answerField.setText(operandText);
		// Carries the sum into the product and quotient state, for example 2 + 3 * 4 multiplies
		// from 5.
		productAccumulator=accumulator;
		result=accumulator;
        input="";
        tempText.setText(answerField.getText().toString()+" "+operator);
        if(view!=null){
			answerField.setText("0");		
		}


	} 
	/**
	 * Appends a decimal point only if input has none yet, so "1.5" followed by another point stays
	 * "1.5".
	 */
	public void onClickListenerPoint(View view){
		boolean pointed=false;
		if(input!=null){
			for (int i=0;i<input.length();i++){
						char c=input.charAt(i);
						if(c=='.'){
							pointed=true;
							break;
						}
			}
		}
		if(!pointed){
			if(input==null){
				input=input+"0.";
			}else {
				input+=".";
			}
		}

        answerField.setText(input);
	}
    Integer resetCounter=0;
	/**
	 * Returns every piece of calculator state to its start value: accumulator 0, product 1,
	 * quotient 1, operator ' ', divisionCount 0; the field shows "0".
	 */
	public void onClickListenerReset(View view) {
        input="";
		resetCounter=0;
        tempText.setText("");
	    accumulator=0.0f;
        productAccumulator=1.0f;
        result=1.0f;
	    operator=' ';
	    divisionCount=0;
	    answerField.setText(new DecimalFormat("#.####").format(accumulator));
	}
	public void onClickListener_del(View view) {

		// Removes the last typed character, for example "123" becomes "12"; when input is already
		// empty it resets the whole calculation.
		if(!input.isEmpty()){
			StringBuilder sb=new StringBuilder(80);
            sb.append(input);
			sb.deleteCharAt(sb.length()-1);
			input=sb.toString();
            answerField.setText(input);
		}else{
            onClickListenerReset(null);
		}

	}
    /**
     * Gives the 100 ms feedback both fingerprint callbacks use on a failed match.
     */
    Vibrator vib;
    /**
     * Editor opened once in onCreate and shared by the colour picker and the fingerprint hint;
     * each change is committed at once.
     */
    SharedPreferences.Editor editor;
	/**
	 * Runs on every change to the answer field, including values set by the arithmetic handlers.
	 * It matches ignoring case and, unless needEqual is set, opens the vault or the app list as
	 * soon as the field equals the password or its reverse.
	 */
	class PasswordWatcher implements TextWatcher{
	    

		@Override
		public void afterTextChanged(Editable s) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count){
            if(s.toString().equalsIgnoreCase(password)){
            	if(!needEqual)
                openMain();
            }else if (s.toString().equalsIgnoreCase(reversedPassword)) {
            	if(!needEqual)
                openAppList();
			}
		}  	
	}




	@Override
	@TargetApi(Build.VERSION_CODES.M)
	protected void onCreate(Bundle savedInstanceState) {
		// Sets up in a fixed order: preferences, layout and font, storage paths, theme, password,
		// default background, views, then first-run screens and fingerprint unlock. Later steps
		// use fields set by the earlier ones.
		super.onCreate(savedInstanceState);
		
		prefs=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		editor=prefs.edit();

			setContentView(R.layout.activity_calc);
			AppLockUtils.typeface= Typeface.createFromAsset(getAssets(), "tf.ttf");
			tempText=(TextView)findViewById(R.id.tvTempText);
            // Shared storage paths are set here; the lock folder and its backup point to the same
            // directory under app-private files.
            AppConfig.lockPath=getFilesDir().toString()+"/locker1762";
            AppConfig.lockBackupPath=AppConfig.lockPath;
            AppConfig.externalAppPath= Environment.getExternalStorageDirectory()+"/"+getResources().getString(R.string.app_name);

            AppLockUtils.applyNightMode(getApplicationContext(),prefs.getBoolean("isNightMode", false));
			RelativeLayout rl=(RelativeLayout)findViewById(R.id.rlAnswer);
			// Applies the saved "CalcColor", or the toolbar colour when none is saved, to the
			// answer area.
			rl.setBackgroundColor(prefs.getInt("CalcColor", getResources().getColor(R.color.toolbar_color)));
			findViewById(R.id.rlColor).setOnClickListener(new ThemeButtonListener(rl));
			password=prefs.getString("mpass", "0000");
            reversedPassword=new StringBuffer(password).reverse().toString();
			// With no "password" preference the default "000" has length 3, so this branch runs
			// and writes the default background if the file is missing.
			if(prefs.getString("password", "000").length()!=4){
				File file=new File(getFilesDir() + "/lock_bg.jpg");
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				if (!file.exists()) {
					Bitmap bg = AppLockUtils
							.loadAssetBitmap(this, "bg/wallpaper1.jpg",
                                    metrics.widthPixels, metrics.heightPixels);
					saveLockBackground(this, bg);
				}
			}
    	vib = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
    	needEqual=prefs.getBoolean("needEqual", false);
			
			answerField=(EditText)findViewById(R.id.ans_edittext);
			answerField.setTypeface(AppLockUtils.typeface);
			digit0Button=(PaperButton) findViewById(R.id.char0);
			digit1Button=(PaperButton) findViewById(R.id.char1);
			digit2Button=(PaperButton) findViewById(R.id.char2);
			digit3Button=(PaperButton) findViewById(R.id.char3);
			digit4Button=(PaperButton) findViewById(R.id.char4);
			digit5Button=(PaperButton) findViewById(R.id.char5);
			digit6Button=(PaperButton) findViewById(R.id.char6);
			digit7Button=(PaperButton) findViewById(R.id.char7);
			digit8Button=(PaperButton) findViewById(R.id.char8);
			digit9Button=(PaperButton) findViewById(R.id.char9);
			plusButton=(PaperButton) findViewById(R.id.plus_btn);
			minusButton=(PaperButton) findViewById(R.id.minus_btn);
			multiplyButton=(PaperButton) findViewById(R.id.multiply_btn);
			divideButton=(PaperButton) findViewById(R.id.divide_btn);
			deleteButton=(PaperButton) findViewById(R.id.del_btn);
			resetButton=(PaperButton) findViewById(R.id.reset_btn);
			equalButton=(Button) findViewById(R.id.equal_btn);
			equalButton.setOnClickListener(new EqualClickListener());
			// The field starts at "0"; the watcher is added after this, so the initial text is not
			// checked against the password.
			answerField.setText(new DecimalFormat("#.####").format(accumulator));
			answerField.addTextChangedListener(new PasswordWatcher());

			
			
			// The intro runs first; only after it has been seen does a first launch open the
			// password-setup screen. Its result returns to onActivityResult with code 143.
			if(!prefs.getBoolean("AppIntro", false)){
				startActivity(new Intent(getApplicationContext(), CalcAppIntroActivity.class));
				finish();
			}else
			
			if(prefs.getBoolean("isFirstTime", true)){
				startActivityForResult(new Intent(getApplicationContext(),
						StartSetPasswordActivity.class).putExtra("fromSetting", false),requestCode);
			}

        // Fingerprint unlock needs hardware, a secure lock screen with an enrolled finger, and the
        // permission; each missing condition shows its own toast and skips setup.
        if (prefs.getBoolean("isFinger", false)) {
            keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

            if (!fingerprintManager.isHardwareDetected()) {
                // the device has no fingerprint hardware
                Toast.makeText(getApplicationContext(), "FingerPrint Hardware not found", Toast.LENGTH_LONG).show();
            } else if (!keyguardManager.isKeyguardSecure() || !fingerprintManager.hasEnrolledFingerprints()) {
                // Check whether at least one fingerprint is registered
                Toast.makeText(this, "Register at least one fingerprint in Settings", Toast.LENGTH_LONG).show();
            } else if (ContextCompat.checkSelfPermission(CalculatorActivity.this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Fingerprint authentication permission not enabled", Toast.LENGTH_LONG).show();
            } else {
                createKeyStoreKey();
                // If the key cannot be loaded into the cipher, onCreate returns here and
                // fingerprint unlock stays off for this session.
                if (!initCipher()) {
                    return;
                }

                // If the cipher is initialized successfully, then create a CryptoObject instance
                cryptoObject = new FingerprintManager.CryptoObject(cipher);

                fingerprintAuth = new FingerprintAuthenticator(this);
                fingerprintAuth.authenticate(fingerprintManager, cryptoObject, new StartupAuthListener());
                // The hint toast is shown once; the "isFirstFinger" flag is then stored as false.
                if(prefs.getBoolean("isFirstFinger",true)){
                    editor.putBoolean("isFirstFinger",false);
                    editor.commit();
                    Toast.makeText(getApplicationContext(),"Hint: you can also use fingerprint",Toast.LENGTH_SHORT).show();
                }
            }
        }
	}
    String buttonValue="";
    /**
     * Callback for the authentication started in onCreate; it behaves like ResumeAuthListener:
     * success opens the vault, failure vibrates for 100 ms.
     */
    class StartupAuthListener implements FingerprintAuthenticator.AuthCallback {

        @Override
        public void onSuccess() {
            openMain();
        }

        @Override
        public void onFailure() {
            vib.vibrate(100);
        }
    }
    /**
     * Saves the chosen colour and animates the answer area to it. The old colour is read before
     * the new one is committed, so the animation starts from the previous colour.
     */
    class ColorSelectListener implements AdapterView.OnItemClickListener {
		private final Dialog dialog;
		private final int [] color;
		private final RelativeLayout rl;

        ColorSelectListener(Dialog dialog, int[] color,
				RelativeLayout rl) {
            this.dialog = dialog;
			this.color = color;
			this.rl = rl;
		}

        @SuppressLint("NewApi")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			dialog.dismiss();
            int colorFrom = prefs.getInt("CalcColor", getResources().getColor(R.color.toolbar_color));
			editor.putInt("CalcColor",color[position]);
            editor.commit();

			AppLockUtils.themeColor=color[position];
            int colorTo = color[position];
            // ArgbEvaluator blends each colour channel separately over the 2000 ms run, rather
            // than interpolating the raw integers.
            ObjectAnimator colorAnimation = ObjectAnimator.ofObject(rl, "backgroundColor", new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.setDuration(2000); // milliseconds

            colorAnimation.start();

		}

	}
    public interface OnDoneCallback{public void onDone();}
	
	/**
	 * Opens the theme popup anchored at the tapped view and passes along the answer area whose
	 * colour may change.
	 */
	class ThemeButtonListener implements View.OnClickListener {
		private final RelativeLayout rl;

        ThemeButtonListener(RelativeLayout rl) {
			this.rl = rl;

		}

        @Override
		public void onClick(View v) {
        	showThemePopup(getApplicationContext(), v,rl);
        	
		}

	}

	/**
	 * Attached to the equal button in onCreate; it calls onClickListenerEqual with a null view.
	 */
	class EqualClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			onClickListenerEqual(null);
		}
		
	}



}
