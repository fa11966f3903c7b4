/*
 * A mutable holder for one listed entry: its path, display name, file and media flags, a numeric
 * type, and a selection flag changed through setSelected.
 */
package evsatec.gallery.vault;

public class FileItem {
    public boolean selected;
    public String path, name;
    public boolean isFile;
    public int type;
    public boolean isMedia;

    public FileItem(String filePath, boolean isFile, String name, boolean isMedia, int fileType) {
        path = filePath;
        this.isFile = isFile;
        this.name = name;
        this.isMedia = isMedia;
        type = fileType;
    }

    public void setSelected(boolean v) {
        selected = v;
    }

    public boolean isSelected() {
        return selected;
    }
}
