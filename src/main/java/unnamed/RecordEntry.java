package unnamed;

/** One level's results: values[0] wins, values[1] losses. */
public final class RecordEntry {
    /**
     * Indexed by the result given to Records.mark: 0 for wins, 1 for losses.
     */
    public final int[] values = new int[2];
}
