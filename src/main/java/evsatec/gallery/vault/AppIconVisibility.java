/*
 * Switches which of the app's launcher entry points are enabled, through PackageManager component
 * settings. A Builder collects the package name, the main activity name, a list of component names
 * and the host activity. Its constructor also loads the default SharedPreferences into static
 * fields, which applyIconState later reads and writes. applyIconState enables the main activity
 * and disables every listed component. It then enables or disables one alias, picked by
 * AppLockUtils.launcherIconType, according to the stored "hideappicon" flag. Each change passes
 * DONT_KILL_APP so the running process is not stopped.
 */
package evsatec.gallery.vault;

import android.app.Activity;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import solneto.applock.AppLockUtils;

import java.util.List;

public class AppIconVisibility {

	String packageName;
	String mainActivityName;
	List<String> componentNames;

	/**
	 * These are static, so every instance shares the preferences of the last Builder created. A
	 * Builder must exist before applyIconState runs, or these are null.
	 */
	static SharedPreferences prefs;
	static SharedPreferences.Editor prefsEditor;

	private Activity activity;

	/**
	 * Takes the Builder's values as they are, without checking them, so any value never set stays
	 * null here.
	 */
	public AppIconVisibility(Builder builder) {
		this.componentNames = builder.componentNames;
		this.activity = builder.activity;
		this.mainActivityName = builder.mainActivityName;
		this.packageName = builder.packageName;
	}

	/**
	 * Order matters here. The main activity is enabled first and the listed components are
	 * disabled after it, so a name that appears in both ends up disabled. The alias step runs last
	 * and can enable or disable one more component.
	 */
	public void applyIconState() {
		activity.getPackageManager().setComponentEnabledSetting(
				new ComponentName(this.packageName, this.mainActivityName),

				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);


		// componentNames must have been set, since size() is called outside the try. A failure on
		// one component is printed and the loop moves on to the next.
		for (int i = 0; i < componentNames.size(); i++) {
			try {
				activity.getPackageManager().setComponentEnabledSetting(
						new ComponentName(this.packageName, this.componentNames
								.get(i)),
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// With the flag unset or false, the alias for the current launcherIconType is enabled. For
		// example, type 3 enables the component named by the activity's package name, a dot and
		// the call_MainLauncher_icon3 string. Types outside 1 to 6 match no branch and change
		// nothing here.
		if (!prefs.getBoolean("hideappicon", false)) {
						if(AppLockUtils.launcherIconType==1)
						{			
							// Writes the flag back with its current value; commit writes it
							// synchronously before the component change.
							prefsEditor.putBoolean("hideappicon", false);
							prefsEditor.commit();
			activity.getPackageManager().setComponentEnabledSetting(
					new ComponentName(activity, activity.getPackageName()
							+ "."
							+ activity.getResources().getString(R.string.call_MainLauncher_icon1)),
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
						}
						else if(AppLockUtils.launcherIconType==2)
						{			
							prefsEditor.putBoolean("hideappicon", false);
							prefsEditor.commit();
			activity.getPackageManager().setComponentEnabledSetting(
					new ComponentName(activity, activity.getPackageName()
							+ "."
							+ activity.getResources().getString(R.string.call_MainLauncher_icon2)),
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
						}
						else if(AppLockUtils.launcherIconType==3)
						{			
							prefsEditor.putBoolean("hideappicon", false);
							prefsEditor.commit();
			activity.getPackageManager().setComponentEnabledSetting(
					new ComponentName(activity, activity.getPackageName()
							+ "."
							+ activity.getResources().getString(R.string.call_MainLauncher_icon3)),
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
						}
						else if(AppLockUtils.launcherIconType==4)
						{			
							prefsEditor.putBoolean("hideappicon", false);
							prefsEditor.commit();
			activity.getPackageManager().setComponentEnabledSetting(
					new ComponentName(activity, activity.getPackageName()
							+ "."
							+ activity.getResources().getString(R.string.call_MainLauncher_icon4)),
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
						}
						else if(AppLockUtils.launcherIconType==5)
						{			
							prefsEditor.putBoolean("hideappicon", false);
							prefsEditor.commit();
			activity.getPackageManager().setComponentEnabledSetting(
					new ComponentName(activity, activity.getPackageName()
							+ "."
							+ activity.getResources().getString(R.string.call_MainLauncher_icon5)),
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
						}
						else if(AppLockUtils.launcherIconType==6)
						{			
							prefsEditor.putBoolean("hideappicon", false);
							prefsEditor.commit();
			activity.getPackageManager().setComponentEnabledSetting(
					new ComponentName(activity, activity.getPackageName()
							+ "." + activity.getResources().getString(R.string.call_MainLauncher_icon6)),
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
						}
		}
			// This is a separate check, not an else. The block above only ever stores false, so
			// this reads the same value and the two branches never both run.
			if (prefs.getBoolean("hideappicon", false)) {
						if(AppLockUtils.launcherIconType==1)
						{
							// The flag is true here, so this keeps it true. The alias for the
							// current type is then disabled, while the main activity stays enabled
							// from the first step.
							prefsEditor.putBoolean("hideappicon", true);
							prefsEditor.commit();
			activity.getPackageManager().setComponentEnabledSetting(
					new ComponentName(activity, activity.getPackageName()
							+ "."
							+ activity.getResources().getString(R.string.call_MainLauncher_icon1)),
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);

						}
						else if(AppLockUtils.launcherIconType==2)
						{
							prefsEditor.putBoolean("hideappicon", true);
							prefsEditor.commit();
			activity.getPackageManager().setComponentEnabledSetting(
					new ComponentName(activity, activity.getPackageName()
							+ "."
							+ activity.getResources().getString(R.string.call_MainLauncher_icon2)),
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);

						}
						else if(AppLockUtils.launcherIconType==3)
						{
							prefsEditor.putBoolean("hideappicon", true);
							prefsEditor.commit();
			activity.getPackageManager().setComponentEnabledSetting(
					new ComponentName(activity, activity.getPackageName()
							+ "."
							+ activity.getResources().getString(R.string.call_MainLauncher_icon3)),
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);

						}
						else if(AppLockUtils.launcherIconType==4)
						{
							prefsEditor.putBoolean("hideappicon", true);
							prefsEditor.commit();
			activity.getPackageManager().setComponentEnabledSetting(
					new ComponentName(activity, activity.getPackageName()
							+ "."
							+ activity.getResources().getString(R.string.call_MainLauncher_icon4)),
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);

						}
						else if(AppLockUtils.launcherIconType==5)
						{
							prefsEditor.putBoolean("hideappicon", true);
							prefsEditor.commit();
			activity.getPackageManager().setComponentEnabledSetting(
					new ComponentName(activity, activity.getPackageName()
							+ "."
							+ activity.getResources().getString(R.string.call_MainLauncher_icon5)),
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);

						}
						else if(AppLockUtils.launcherIconType==6)
						{
							prefsEditor.putBoolean("hideappicon", true);
							prefsEditor.commit();
			activity.getPackageManager().setComponentEnabledSetting(
					new ComponentName(activity, activity.getPackageName()
							+ "."
							+ activity.getResources().getString(R.string.call_MainLauncher_icon6)),
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);

						}
		}

	}

	/**
	 * Collects the settings for AppIconVisibility; each setter returns the Builder, so the calls
	 * can be chained before build().
	 */
	public static class Builder {

		String packageName;
		String mainActivityName;
		List<String> componentNames;
		private Activity activity;

		/**
		 * Besides storing the activity, this loads the default SharedPreferences and an editor
		 * into AppIconVisibility's static fields, replacing any set by an earlier Builder.
		 */
		public Builder(Activity activity) {
			this.activity = activity;

			prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			prefsEditor = prefs.edit();

		}

		public Builder setMainActivityName(String mainActivityName) {
			this.mainActivityName = mainActivityName;
			return this;
		}

		public Builder setComponentNames(List<String> componentNames) {
			this.componentNames = componentNames;
			return this;
		}

		public Builder setPackageName(String packageName) {
			this.packageName = packageName;
			return this;
		}

		/**
		 * Nothing is checked here; setComponentNames must have been called for applyIconState to
		 * get past its loop.
		 */
		public AppIconVisibility build() {

			return new AppIconVisibility(this);
		}

	}

}
