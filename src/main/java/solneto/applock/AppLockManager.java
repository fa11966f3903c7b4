package solneto.applock;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;

/**
 * Lasting lock flag per package (1 = locked, 0 = not locked), kept in a preferences file of its
 * own: one int entry per package name.
 */
public class AppLockManager {
    private final SharedPreferences store;

    public AppLockManager(Context context) {
        this.store = context.getSharedPreferences("applock_packages", Context.MODE_PRIVATE);
    }

    public ArrayList<String> getLockedPackages() {
        ArrayList<String> locked = new ArrayList<String>();
        for (Map.Entry<String, ?> entry : this.store.getAll().entrySet()) {
            if (Integer.valueOf(1).equals(entry.getValue())) {
                locked.add(entry.getKey());
            }
        }
        return locked;
    }

    /** Stores the flag only for a package not yet known, so a stored lock is never reset. */
    public void addPackage(String packageName, int flag) {
        if (!this.store.contains(packageName)) {
            this.store.edit().putInt(packageName, flag).commit();
        }
    }

    public void setLocked(String packageName, int flag) {
        this.store.edit().putInt(packageName, flag).commit();
    }
}
