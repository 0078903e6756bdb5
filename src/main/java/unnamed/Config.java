package unnamed;

public final class Config {
    /** Sound events: 7 a win, 8 a loss, 12 the start jingle. */
    public static final int[] eventIds = {7, 8, 12};
    /**
     * The file at each index plays for the id at the same index, so both arrays must have the same
     * length.
     */
    public static final String[] eventArgs = {"/res/win.mid", "/res/loss.mid", "/res/start.mid"};

    private Config() {
    }
}
