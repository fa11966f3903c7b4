package evsatec.gallery.vault;

/**
 * Holder for one listed file. Every field except selected is set only in the constructor.
 */
public class FileItem {
    public boolean selected;
    public String path, name;
    public boolean locked;
    public int type;
    public boolean hidden;

    public FileItem(String filePath, boolean isLocked, String name, boolean isHidden, int fileType) {
        path = filePath;
        locked = isLocked;
        this.name = name;
        hidden = isHidden;
        type = fileType;
    }

    public void setSelected(boolean v) {
        selected = v;
    }

    public boolean isSelected() {
        return selected;
    }
}
