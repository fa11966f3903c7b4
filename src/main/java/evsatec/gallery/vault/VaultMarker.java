package evsatec.gallery.vault;

/**
 * Marker interface.
 */
public interface VaultMarker {

}
