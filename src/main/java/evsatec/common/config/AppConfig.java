package evsatec.common.config;

/**
 * App-wide settings and state: the item types of the vault lists, its folders and the screen and
 * icon sizes.
 */
public class AppConfig {

    public static final int TYPE_FOLDER = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_TEXT = 3;

    /** The vault root (files dir + "/locker1762"). */
    public static String lockPath;
    public static String lockBackupPath;
    /** The app's folder in external storage, where restored files go by default. */
    public static String externalAppPath;
    /** The vault folder being browsed. */
    public static String currentPath;
    /** The destination of restored files. */
    public static String restorePath;

    public static int screenWidth, screenHeight;
    public static int iconSize, thumbSize;
}
