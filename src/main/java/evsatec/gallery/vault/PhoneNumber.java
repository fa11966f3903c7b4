/*
 * Holds one phone number with its integer type and the ID of the contact it belongs to. The
 * two-argument constructor leaves contactId at 0 until setContactId is called, and no getter reads
 * contactId back.
 */
package evsatec.gallery.vault;

public class PhoneNumber {
	int contactId;
	int type;
	String number;

	public PhoneNumber(int contactId, int type, String number) {
		this.contactId = contactId;
		this.type = type;
		this.number = number;
	}

	public PhoneNumber(int type, String number) {
		this.type = type;
		this.number = number;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	public void setContactId(int id) {
		this.contactId = id;
	}
}
