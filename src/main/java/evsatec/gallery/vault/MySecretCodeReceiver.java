/*
 * Cancels the call and starts the splash screen by class name when the dialed code matches. If
 * that activity cannot be found, it falls back through a chain of launcher alias components named
 * by string resources icon1 to icon6. Each step of the chain clears the hideappicon preference and
 * enables one alias, and it moves on only when the previous step throws ActivityNotFoundException.
 * The receiver's fields are reassigned on every broadcast, so the state that lasts is in
 * SharedPreferences and the package manager.
 */
package evsatec.gallery.vault;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

/**
 * Handles the outgoing-call broadcast. When the dialed number equals "##" plus the built-in code (the
 * hide-icon screen tells the user to dial ##1234) and AppStateChecker reports the app active, it
 * cancels the call and opens the app.
 */
public class MySecretCodeReceiver extends BroadcastReceiver {
    String secretCode;
    SharedPreferences.Editor editor;
    SharedPreferences prefs;
    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	// Rebuilt on each broadcast, with the digits given the "##" prefix so the match is made
    	// against the whole dialed string.
    	secretCode="1234";
    	secretCode="##"+secretCode;
    	
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor=prefs.edit();
        // A broadcast with no extras carries no number, so it is ignored.
        if (intent.getExtras() == null)
            return;
        String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        // The comparison is exact apart from letter case, so extra digits around the code do not
        // match, and the app must also be reported active.
        if (phoneNumber.equalsIgnoreCase(secretCode) && AppStateChecker.isActive(context)) {
            // For an outgoing-call broadcast, a null final result tells the system not to place
            // the call, so the code is never actually dialed.
            if (getResultData() != null)
                setResultData(null);
            try {
                Intent myIntent = new Intent();
                // The activity is named by adding .SplashScreenActivity to the package name, so it
                // resolves only to a class directly in the app's package.
                myIntent.setClassName(context.getPackageName(), context.getPackageName() + ".SplashScreenActivity");
                // NEW_TASK is needed because a receiver's context is not an activity.
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(myIntent);
                return;
            } catch (ActivityNotFoundException e) {
            	try {
            		// hideappicon is set false before the alias is enabled, so the stored flag
            		// agrees with the icon being shown again.
            		editor.putBoolean("hideappicon", false);
            		editor.commit();
                    // DONT_KILL_APP keeps the running process alive while the component's enabled
                    // state changes.
                    context.getPackageManager().setComponentEnabledSetting(new ComponentName(context.getPackageName(),       
                     		context.getPackageName() +"."+context.getResources().getString(R.string.call_MainLauncher_icon1)), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);	
                    return;
                } catch (ActivityNotFoundException icon1Error) {
                	// This is the next alias in the chain, and the same three steps repeat for
                	// icon2 and so on down to icon6.
                	try {
                		editor.putBoolean("hideappicon", false);
                		editor.commit();
	                    context.getPackageManager().setComponentEnabledSetting(new ComponentName(context.getPackageName(),       
	                     		context.getPackageName() +"."+context.getResources().getString(R.string.call_MainLauncher_icon2)), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);	
	                    return;
                    }catch (ActivityNotFoundException icon2Error) {
                    	try {
                    		editor.putBoolean("hideappicon", false);
                    		editor.commit();
    	                    context.getPackageManager().setComponentEnabledSetting(new ComponentName(context.getPackageName(),       
    	                     		context.getPackageName() +"."+context.getResources().getString(R.string.call_MainLauncher_icon3)), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);	
                            return;
                        }catch (ActivityNotFoundException icon3Error) {
                        	try {
                        		editor.putBoolean("hideappicon", false);
                        		editor.commit();
        	                    context.getPackageManager().setComponentEnabledSetting(new ComponentName(context.getPackageName(),       
        	                     		context.getPackageName() +"."+context.getResources().getString(R.string.call_MainLauncher_icon4)), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);	
        	                    return;
                            }catch (ActivityNotFoundException icon4Error) {
                            	try {
                            		editor.putBoolean("hideappicon", false);
                            		editor.commit();
            	                    context.getPackageManager().setComponentEnabledSetting(new ComponentName(context.getPackageName(),       
            	                     		context.getPackageName() +"."+context.getResources().getString(R.string.call_MainLauncher_icon5)), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);	
            	                    return;
                                }catch (ActivityNotFoundException icon5Error) {
                                	
                                		// Last alias, with no further catch, so an exception here
                                		// leaves onReceive.
                                		editor.putBoolean("hideappicon", false);
                                		editor.commit();
                	                    context.getPackageManager().setComponentEnabledSetting(new ComponentName(context.getPackageName(),       
                	                     		context.getPackageName() +"."+context.getResources().getString(R.string.call_MainLauncher_icon6)), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);	
                	                    return;
                                	
                            }
                        }
                    }
                }
            }
            }
        }
    }
}
