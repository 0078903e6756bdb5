/*
 * Loads a UTF-8 resource of "ID text" lines into a table keyed by the integer ID. getText returns
 * the stored text, or an empty string for an unknown id.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/** Texts by id, read from lines of the form "ID text". */
public final class TextTable {
    private final Hashtable texts = new Hashtable();

    public TextTable(String path) throws IOException {
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) {
            throw new IOException("missing " + path);
        }
        Vector lines = readLines(in);
        for (int i = 0; i < lines.size(); i++) {
            String entry = ((String) lines.elementAt(i)).trim();
            int space = entry.indexOf(' ');
            // Lines are split at their first space: "12 Hello world" maps 12 to "Hello world". A
            // trimmed line with no space is skipped. A non-numeric ID makes Integer.valueOf throw
            // NumberFormatException out of the constructor.
            if (space > 0) {
                texts.put(Integer.valueOf(entry.substring(0, space)), entry.substring(space + 1));
            }
        }
    }

    /** Reads the UTF-8 text's lines that are not empty, and closes the stream. */
    static Vector readLines(InputStream in) throws IOException {
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int c;
        do {
            c = reader.read();
            // Both a newline and end of input end a line, so a last line with no newline is kept.
            // Carriage returns are dropped, so CRLF text gives the same lines.
            if (c == '\n' || c == -1) {
                if (line.length() > 0) {
                    lines.addElement(line.toString());
                }
                line.setLength(0);
            } else if (c != '\r') {
                line.append((char) c);
            }
        } while (c != -1);
        reader.close();
        return lines;
    }

    public String getText(int id) {
        // Integer keys compare by value, so a new Integer finds entries stored through
        // Integer.valueOf.
        String text = (String) texts.get(new Integer(id));
        return text == null ? "" : text;
    }
}
