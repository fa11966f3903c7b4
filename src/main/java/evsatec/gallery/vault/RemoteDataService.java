/*
 * Fetches the list of downloadable background images from a SOAP web service with ksoap2, and
 * sends a mail request through another SOAP service. fetchBackgrounds sends two GetAppsData
 * requests, one for the Thumb folder and one for the Background folder, and strips the extension
 * from each returned name. It skips names already present in BackGroundsActivity.backgroundDir,
 * checked through isBackgroundCached, and builds a BackgroundItem for each of the rest. sendMail
 * returns the mail service's response properties as strings. Both public methods block on the
 * network after lifting StrictMode's thread checks, and they print or swallow failures rather than
 * throwing them.
 */
package evsatec.gallery.vault;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import evsatec.webservice.config.Credentials;
import solneto.applock.BackGroundsActivity;
import solneto.applock.AppListAdapter;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

@SuppressLint("DefaultLocale")
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class RemoteDataService {
	PackageManager packageManager;

	/**
	 * Walks every file in the background directory and replaces match whenever a file name starts
	 * with it, so later files are compared against the last match. A file name shorter than three
	 * characters also becomes the match. For example, for "Sea" with only sea.png present, match
	 * goes from sea to sea.png, which exists, so the result is true. If listFiles returns null,
	 * the outer catch keeps the name as given.
	 */
	@SuppressLint("DefaultLocale")
	private boolean isBackgroundCached(String name) {

		// Resolve the cached file whose name starts with the requested one
		String match = name.toLowerCase();
		File bg_dir = new File(BackGroundsActivity.backgroundDir);
		try {
			for (File x : bg_dir.listFiles()) {
				try {
					if (x.getName().length() < 3) {
						match = x.getName();
					} else if (x.getName().startsWith(match)) {
						match = x.getName();
					}

				} catch (Exception e) {
					match = x.getName();
				}
			}
			name = match;
		} catch (Exception e) {
		}
		// When no file matched, match is still the lower-cased request, so an exact file of that
		// name, with no extension added, must exist.
		File file = new File(BackGroundsActivity.backgroundDir + "/" + name);
		return file.isFile() && file.exists();
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public ArrayList<AppListAdapter.BackgroundItem> fetchBackgrounds(Activity activity) {
		packageManager = activity.getPackageManager();
		ArrayList<AppListAdapter.BackgroundItem> appItems = new ArrayList<AppListAdapter.BackgroundItem>();
		String[] Apps = null;
		// permitAll removes the thread-policy checks, so the blocking transport calls below can
		// run on the calling thread, including the main thread.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		final org.ksoap2.serialization.SoapObject request = new org.ksoap2.serialization.SoapObject(
				"GetAppsData", "GetAppsData");
		org.ksoap2.serialization.SoapSerializationEnvelope envelope = new org.ksoap2.serialization.SoapSerializationEnvelope(
				org.ksoap2.SoapEnvelope.VER11);

		org.ksoap2.serialization.PropertyInfo pi_0 = new org.ksoap2.serialization.PropertyInfo();
		pi_0.setName("UserId");
		pi_0.setValue(Credentials.userId);
		request.addProperty(pi_0);
		org.ksoap2.serialization.PropertyInfo pi_1 = new org.ksoap2.serialization.PropertyInfo();
		pi_1.setName("Password");
		pi_1.setValue(Credentials.password);
		request.addProperty(pi_1);
		org.ksoap2.serialization.PropertyInfo pi_2 = new org.ksoap2.serialization.PropertyInfo();
		pi_2.setName("PackageId");
		pi_2.setValue("olvina.calculator.vault");
		request.addProperty(pi_2);
		org.ksoap2.serialization.PropertyInfo pi_3 = new org.ksoap2.serialization.PropertyInfo();
		pi_3.setName("FolderName");
		pi_3.setValue("Thumb");
		request.addProperty(pi_3);
		org.ksoap2.serialization.PropertyInfo pi_4 = new org.ksoap2.serialization.PropertyInfo();
		pi_4.setName("CallActionName");
		pi_4.setValue("name");
		request.addProperty(pi_4);

		envelope.setOutputSoapObject(request);
		// dotNet switches ksoap2 to the request encoding that .NET web services expect.
		envelope.dotNet = true;

		org.ksoap2.transport.HttpTransportSE transport = new org.ksoap2.transport.HttpTransportSE(
				"http://apps.appdata-service.example/AppDataAccessService.asmx?WSDL");

		// Transport errors are only printed, so execution always reaches the response handling
		// below.
		try {
			transport
					.call(
							"GetAppsData/GetAppsData",
							envelope);
		} catch (SocketTimeoutException e) // Catching catches exceptions thrown
											// if the time taken for a
		// connection exceeds the designated time
		// limite
		{
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		try {

			org.ksoap2.serialization.SoapObject response = (org.ksoap2.serialization.SoapObject) envelope
					.getResponse();
			Apps = new String[response.getPropertyCount()];
			for (int i = 0; i < response.getPropertyCount(); i++) {

				// Each property is cut at its last dot, so "sea.png" becomes "sea". A name without
				// a dot makes substring throw, and the generic catch handles it.
				Apps[i] = response.getProperty(i)
						.toString()
						.substring(
								0,
								response.getProperty(i).toString()
										.lastIndexOf("."));

			}
		} catch (org.ksoap2.SoapFault e) {

		} catch (NullPointerException nullPointerException) {
			Log.e("main", "null pointer " + nullPointerException);
		} catch (Exception e) {
		}


		// This second request differs from the first only in FolderName, which asks for the
		// Background folder; its names are the ones turned into items.
		final org.ksoap2.serialization.SoapObject request_bg = new org.ksoap2.serialization.SoapObject(
				"GetAppsData", "GetAppsData");
		org.ksoap2.serialization.SoapSerializationEnvelope envelope_bg = new org.ksoap2.serialization.SoapSerializationEnvelope(
				org.ksoap2.SoapEnvelope.VER11);

		org.ksoap2.serialization.PropertyInfo pi_bg_0 = new org.ksoap2.serialization.PropertyInfo();
		pi_bg_0.setName("UserId");
		pi_bg_0.setValue(Credentials.userId);
		request_bg.addProperty(pi_bg_0);
		org.ksoap2.serialization.PropertyInfo pi_bg_1 = new org.ksoap2.serialization.PropertyInfo();
		pi_bg_1.setName("Password");
		pi_bg_1.setValue(Credentials.password);
		request_bg.addProperty(pi_bg_1);
		org.ksoap2.serialization.PropertyInfo pi_bg_2 = new org.ksoap2.serialization.PropertyInfo();
		pi_bg_2.setName("PackageId");
		pi_bg_2.setValue("olvina.calculator.vault");
		request_bg.addProperty(pi_bg_2);
		org.ksoap2.serialization.PropertyInfo pi_bg_3 = new org.ksoap2.serialization.PropertyInfo();
		pi_bg_3.setName("FolderName");
		pi_bg_3.setValue("Background");
		request_bg.addProperty(pi_bg_3);
		org.ksoap2.serialization.PropertyInfo pi_bg_4 = new org.ksoap2.serialization.PropertyInfo();
		pi_bg_4.setName("CallActionName");
		pi_bg_4.setValue("name");
		request_bg.addProperty(pi_bg_4);

		envelope_bg.setOutputSoapObject(request_bg);
		envelope_bg.dotNet = true;

		org.ksoap2.transport.HttpTransportSE transport_bg = new org.ksoap2.transport.HttpTransportSE(
				"http://apps.appdata-service.example/AppDataAccessService.asmx?WSDL");

		try {
			transport_bg
					.call(
							"GetAppsData/GetAppsData",
							envelope_bg);
		} catch (SocketTimeoutException e) // Catching catches exceptions thrown
											// if the time taken for a
		// connection exceeds the designated time
		// limite
		{
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		String[] AppsBackground = null;
		try {

			org.ksoap2.serialization.SoapObject response_bg = (org.ksoap2.serialization.SoapObject) envelope_bg
					.getResponse();
			AppsBackground = new String[response_bg.getPropertyCount()];
			for (int i = 0; i < response_bg.getPropertyCount(); i++) {

				AppsBackground[i] = response_bg.getProperty(i)
						.toString()
						.substring(
								0,
								response_bg.getProperty(i).toString()
										.lastIndexOf("."));

			}
		} catch (org.ksoap2.SoapFault e) {
			// A SOAP fault or a null pointer while reading leaves an empty array, so no items are
			// produced.
			AppsBackground = new String[0];
		} catch (NullPointerException nullPointerException) {
			Log.e("main", "null pointer " + nullPointerException);
			AppsBackground = new String[0];
		} catch (Exception e) {
			// keep the entries read before the failure
		}

		try

		{

			// If AppsBackground is still null, or an entry left null by a failed read comes up,
			// the exception is caught below and the items built so far are returned.
			for (int i = 0; i < AppsBackground.length; i++) {
				if (!isBackgroundCached(AppsBackground[i])) {
					// Only backgrounds not yet in the cache become items. Both addresses add .png
					// to the name, one under the Background folder and one under Thumb.
					AppListAdapter.BackgroundItem item = new AppListAdapter.BackgroundItem(
							"http://apps.appdata-service.example/admin/apps/olvina.calculator.vault/Background/"
									+ AppsBackground[i] + ".png",

							"http://apps.appdata-service.example/admin/apps/olvina.calculator.vault/Thumb/"
									+ AppsBackground[i] + ".png", false);
					appItems.add(item);
				}

			}
		} catch (Exception e) {

		}
		// The returned list is never null; it is empty when every background is cached or nothing
		// could be read.
		return appItems;
	}

	/**
	 * Sends the given address and password as EmailId and Password to the SendMail operation and
	 * returns each response property's string form.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public String[] sendMail(String userId, String password) {
		String[] response = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		final org.ksoap2.serialization.SoapObject request = new org.ksoap2.serialization.SoapObject(
				"SendMail", "SendMail");
		org.ksoap2.serialization.SoapSerializationEnvelope envelope = new org.ksoap2.serialization.SoapSerializationEnvelope(
				org.ksoap2.SoapEnvelope.VER11);

		org.ksoap2.serialization.PropertyInfo pi_0 = new org.ksoap2.serialization.PropertyInfo();
		pi_0.setName("EmailId");
		pi_0.setValue(userId);
		request.addProperty(pi_0);
		org.ksoap2.serialization.PropertyInfo pi_1 = new org.ksoap2.serialization.PropertyInfo();
		pi_1.setName("Password");
		pi_1.setValue(password);
		request.addProperty(pi_1);

		envelope.setOutputSoapObject(request);
		envelope.dotNet = true;

		org.ksoap2.transport.HttpTransportSE transport = new org.ksoap2.transport.HttpTransportSE(
				"http://mailservice.mail-host.example/SENDMAIL.asmx?op=SendMail");

		try {
			transport
					.call(
							"SendMail/SendMail",
							envelope);
		} catch (SocketTimeoutException e) // Catching catches exceptions thrown
											// if the time taken for a
		// connection exceeds the designated time
		// limite
		{
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		// Any failure while reading the response, even partway through the loop, replaces the
		// result with an empty array, so the method never returns null.
		try {

			org.ksoap2.serialization.SoapObject response_email = (org.ksoap2.serialization.SoapObject) envelope
					.getResponse();
			response = new String[response_email.getPropertyCount()];
			for (int i = 0; i < response_email.getPropertyCount(); i++) {
				response[i] = response_email.getProperty(i).toString();
			}
		} catch (Exception e) {
			response = new String[0];
		}
		return response;
	}
}
