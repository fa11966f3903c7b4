/*
 * Holds an integer ID with a name; the name-only constructor leaves the ID at 0 until setId is
 * called.
 */
package evsatec.gallery.vault;

public class IdName {
	int id;
	String name;

	public IdName(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public IdName(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
