/*
 * Prints a throwable's stack trace and sets the session failing flag.
 */
package unnamed;

public final class ErrorReporter {
    private ErrorReporter() {
    }

    public static void report(Throwable error) {
        error.printStackTrace();
        Session.failing = true;
    }
}
