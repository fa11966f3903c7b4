package selection;

/** Told how many items a picker has selected. */
public interface SelectionListener {
    void updateSelectedCount(int count);
}
