package evsatec.deviceadmin;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin of the uninstall protection (UninstallProtectionActivity); its policies are in
 * res/xml/device_admin.xml. While it is active the app cannot be uninstalled.
 */
public class MyAdmin extends DeviceAdminReceiver {
}
