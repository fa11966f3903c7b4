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

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

@SuppressLint("DefaultLocale")
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class RemoteDataService {
	PackageManager packageManager;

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
		File file = new File(BackGroundsActivity.backgroundDir + "/" + name);
		return file.isFile() && file.exists();
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public ArrayList<BackgroundData.AppItem> fetchBackgrounds(Activity activity) {
		packageManager = activity.getPackageManager();
		ArrayList<BackgroundData.AppItem> appItems = new ArrayList<BackgroundData.AppItem>();
		String[] Apps = null;
		if (Build.VERSION.SDK_INT >= 11) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		final org.a.a.h request = new org.a.a.h(
				"GetAppsData", "GetAppsData");
		org.a.a.j envelope = new org.a.a.j(
				110);

		org.a.a.g pi_0 = new org.a.a.g();
		pi_0.a("UserId");
		pi_0.b((Object) Credentials.userId);
		request.a(pi_0);
		org.a.a.g pi_1 = new org.a.a.g();
		pi_1.a("Password");
		pi_1.b((Object) Credentials.password);
		request.a(pi_1);
		org.a.a.g pi_2 = new org.a.a.g();
		pi_2.a("PackageId");
		pi_2.b((Object) "olvina.calculator.vault");
		request.a(pi_2);
		org.a.a.g pi_3 = new org.a.a.g();
		pi_3.a("FolderName");
		pi_3.b((Object) "Thumb");
		request.a(pi_3);
		org.a.a.g pi_4 = new org.a.a.g();
		pi_4.a("CallActionName");
		pi_4.b((Object) "name");
		request.a(pi_4);

		envelope.a(request);
		envelope.p = true;

		org.a.b.a_2 transport = new org.a.b.a_2(
				"http://apps.appdata-service.example/AppDataAccessService.asmx?WSDL");

		try {
			transport
					.a(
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

			org.a.a.h response = (org.a.a.h) envelope
					.a();
			Apps = new String[response.D_()];
			for (int i = 0; i < response.D_(); i++) {

				Apps[i] = response.b_(i)
						.toString()
						.substring(
								0,
								response.b_(i).toString()
										.lastIndexOf("."));

			}
		} catch (org.a.c_2 e) {

		} catch (NullPointerException nullPointerException) {
			Log.e("main", "null pointer " + nullPointerException);
		} catch (Exception e) {
		}


		final org.a.a.h request_bg = new org.a.a.h(
				"GetAppsData", "GetAppsData");
		org.a.a.j envelope_bg = new org.a.a.j(
				110);

		org.a.a.g pi_bg_0 = new org.a.a.g();
		pi_bg_0.a("UserId");
		pi_bg_0.b((Object) Credentials.userId);
		request_bg.a(pi_bg_0);
		org.a.a.g pi_bg_1 = new org.a.a.g();
		pi_bg_1.a("Password");
		pi_bg_1.b((Object) Credentials.password);
		request_bg.a(pi_bg_1);
		org.a.a.g pi_bg_2 = new org.a.a.g();
		pi_bg_2.a("PackageId");
		pi_bg_2.b((Object) "olvina.calculator.vault");
		request_bg.a(pi_bg_2);
		org.a.a.g pi_bg_3 = new org.a.a.g();
		pi_bg_3.a("FolderName");
		pi_bg_3.b((Object) "Background");
		request_bg.a(pi_bg_3);
		org.a.a.g pi_bg_4 = new org.a.a.g();
		pi_bg_4.a("CallActionName");
		pi_bg_4.b((Object) "name");
		request_bg.a(pi_bg_4);

		envelope_bg.a(request_bg);
		envelope_bg.p = true;

		org.a.b.a_2 transport_bg = new org.a.b.a_2(
				"http://apps.appdata-service.example/AppDataAccessService.asmx?WSDL");

		try {
			transport_bg
					.a(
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

			org.a.a.h response_bg = (org.a.a.h) envelope_bg
					.a();
			AppsBackground = new String[response_bg.D_()];
			for (int i = 0; i < response_bg.D_(); i++) {

				AppsBackground[i] = response_bg.b_(i)
						.toString()
						.substring(
								0,
								response_bg.b_(i).toString()
										.lastIndexOf("."));

			}
		} catch (org.a.c_2 e) {
			AppsBackground = new String[0];
		} catch (NullPointerException nullPointerException) {
			Log.e("main", "null pointer " + nullPointerException);
			AppsBackground = new String[0];
		} catch (Exception e) {
			// keep the entries read before the failure
		}

		try

		{

			for (int i = 0; i < AppsBackground.length; i++) {
				if (!isBackgroundCached(AppsBackground[i])) {
					BackgroundData.AppItem apppl = null;
					apppl = new BackgroundData.AppItem(
							"http://apps.appdata-service.example/admin/apps/olvina.calculator.vault/Background/"
									+ AppsBackground[i] + ".png",

							"http://apps.appdata-service.example/admin/apps/olvina.calculator.vault/Thumb/"
									+ AppsBackground[i] + ".png");
					appItems.add(apppl);
				}

			}
		} catch (Exception nullPointerException) {

		}
		return appItems;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public String[] sendMail(String userId, String password) {
		String[] response = null;
		if (Build.VERSION.SDK_INT >= 11) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		final org.a.a.h request = new org.a.a.h(
				"SendMail", "SendMail");
		org.a.a.j envelope = new org.a.a.j(
				110);

		org.a.a.g pi_0 = new org.a.a.g();
		pi_0.a("EmailId");
		pi_0.b((Object) userId);
		request.a(pi_0);
		org.a.a.g pi_1 = new org.a.a.g();
		pi_1.a("Password");
		pi_1.b((Object) password);
		request.a(pi_1);

		envelope.a(request);
		envelope.p = true;

		org.a.b.a_2 transport = new org.a.b.a_2(
				"http://mailservice.mail-host.example/SENDMAIL.asmx?op=SendMail");

		try {
			transport
					.a(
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

		try {

			org.a.a.h response_email = (org.a.a.h) envelope
					.a();
			response = new String[response_email.D_()];
			for (int i = 0; i < response_email.D_(); i++) {
				response[i] = response_email.b_(i).toString();
			}
		} catch (Exception e) {
			response = new String[0];
		}
		return response;
	}
}
