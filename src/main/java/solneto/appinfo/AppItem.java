/*
 * Holds one entry in an app list: either a title-only item or one backed by a PackageItemInfo,
 * whose icon and label are loaded lazily from a PackageManager and cached. compareItems gives the
 * sort order used by compareTo. equals and hashCode both key on the package name when one is
 * present, and otherwise on the title, so items stay consistent in hash-based collections.
 */
package solneto.appinfo;

import android.content.Context;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class AppItem implements Comparable {
    public final String packageName;
    /**
     * Stays null until getTitle loads it from info, and is then cached.
     */
    public String title;

    public final int type;
    /**
     * Checked items sort before unchecked ones of the same type, except for type 10.
     */
    public boolean checked = true;

    private Drawable icon;
    private final PackageItemInfo info;

    /**
     * Title-only items get an empty package name, so hasPackageName is false and identity falls
     * back to the title.
     */
    public AppItem(String title, int type) {
        this.title = title;
        this.info = null;
        this.packageName = "";
        this.type = type;
    }

    public AppItem(String title, PackageItemInfo info, int type) {
        this.title = title;
        this.info = info;
        this.packageName = info.packageName;
        this.type = type;
    }

    /**
     * Orders by descending type, then by checked first, then by title. For example, type 5 against
     * type 2 gives 2 - 5 = -3, so the type-5 item comes first.
     */
    public int compareItems(AppItem ai) {
        if (type != ai.type)
            return ai.type - type;

        if (ai.type != 10 && checked != ai.checked)
            return checked ? -1 : 1;

        // A missing title on either side makes the two items compare as equal.
        if (title == null || ai.title == null)
            return 0;

        return title.compareTo(ai.title);
    }

    public Drawable getIcon(PackageManager pm) {
        // The icon is loaded from info once and reused; setIconRes can replace it.
        if (icon == null) {
            if (info == null) {
                return null;
            }
            icon = info.loadIcon(pm);
        }
        return icon;
    }

    public void setIconRes(Context context, int iconResId) {
        icon = context.getResources().getDrawable(iconResId);
    }

    public boolean hasPackageName() {
        return packageName != null && packageName.length() > 0;
    }

    public String getTitle(PackageManager pm) {
        if (title == null)
            title = info.loadLabel(pm).toString();
        return title;
    }

    // Implements Comparable interface.
    public int compareTo(Object another) {
        return compareItems((AppItem) another);
    }

    @Override
    public final boolean equals(Object o) {
        if (o == null) return false;
        if (!(o instanceof AppItem)) return false;
        AppItem other = (AppItem) o;

        // An item with a package name never equals one without.
        if (hasPackageName() != other.hasPackageName()) return false;

        if (hasPackageName()) {
            if (packageName != null && packageName.equals(other.packageName))
                return true;
            return false;
        } else {
            if (title != null && title.equals(other.title))
                return true;
            return false;
        }
    }

    @Override
    public int hashCode() {
        String s;
        // Prefixes keep a package-name key from colliding with an equal title key, matching the
        // split in equals.
        if (hasPackageName())
            s = "bypkgname" + packageName;
        else s = "bytitle" + title;
        return s.hashCode();
    }
}
