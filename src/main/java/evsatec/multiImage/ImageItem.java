/*
 * Holds one grid entry: an image's path and file name, plus enabled, selectable and selected
 * flags, where selected starts false and has a getter and a setter.
 */
package evsatec.multiImage;

public class ImageItem {

	public boolean enabled;

	public String fileName;

	public String path;
	public boolean selected;

	public boolean canSelect;

	public ImageItem(String path, boolean enabled, String fileName, boolean canSelect) {
		this.path = path;
		this.enabled = enabled;
		this.fileName = fileName;
		this.canSelect = canSelect;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}
}
