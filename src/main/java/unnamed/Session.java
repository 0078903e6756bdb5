package unnamed;

public final class Session {
    /**
     * Cleared, along with the other flags, each time the game screen is shown.
     */
    public static boolean aborted;
    /** Set when the shown screen is to be left; its frame loop ends. */
    public static boolean switchRequested;
    static boolean failing;

    private Session() {
    }

    /** True while an error reported through ErrorReporter stands since the screen was shown. */
    public static boolean isFailing() {
        return failing;
    }
}
