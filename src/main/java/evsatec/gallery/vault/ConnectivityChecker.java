/*
 * Reports whether the device has a usable network, through one shared instance that keeps its last
 * isOnline result in a field between calls.
 */
package evsatec.gallery.vault;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectivityChecker {

	private static ConnectivityChecker instance = new ConnectivityChecker();

	boolean connected = false;
	ConnectivityManager connectivityManager;
	static Context appContext;

	static public ConnectivityChecker getInstance(Context context) {
		appContext = context;
		return instance;
	}

	/**
	 * Returns true only when an active network exists and is both available and connected. If an
	 * exception occurs, the previous call's result is returned, which is false on the first call.
	 */
	public boolean isOnline(Context context) {
		try {

			this.connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isAvailable()
					&& networkInfo.isConnected()) {
				this.connected = true;
			} else {
				this.connected = false;
			}
		} catch (Exception e) {
			System.out.println("CheckConnectivity Exception: " + e.getMessage());
			Log.v("connectivity", e.toString());
		}
		return this.connected;
	}

}
