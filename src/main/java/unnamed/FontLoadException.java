/*
 * Checked exception holding only a message; BitmapFont throws it on bad descriptions.
 */
package unnamed;

public final class FontLoadException extends Exception {
    public FontLoadException(String message) {
        super(message);
    }
}
