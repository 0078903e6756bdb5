/*
 * Loads the three levels' win and loss counts from the "records" store on the first get, and
 * rewrites all six counts after each mark. The counts are stored as six ints: level 1 wins, level
 * 1 losses, level 2 wins, and so on.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Wins and losses against the computer for each level 1 to 3, kept in a record store. */
public final class Records {
    private static Records instance;
    private final RecordEntry[] entries = {new RecordEntry(), new RecordEntry(), new RecordEntry()};

    public static Records get() {
        if (instance == null) {
            instance = new Records();
            DataInputStream in = Storage.read("records");
            try {
                // i / 2 picks the level's entry and i % 2 the count, so i = 3 is level 2's losses.
                // A missing record leaves every count at 0, and a short record keeps the counts
                // read before the IOException.
                for (int i = 0; in != null && i < instance.entries.length * 2; i++) {
                    instance.entries[i / 2].values[i % 2] = in.readInt();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * level runs 1 to 3; any other value throws ArrayIndexOutOfBoundsException.
     */
    public RecordEntry getEntry(int level) {
        return entries[level - 1];
    }

    /** Counts a result at the level: 0 a win, 1 a loss. */
    public void mark(int level, int result) {
        getEntry(level).values[result]++;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < entries.length * 2; i++) {
                out.writeInt(entries[i / 2].values[i % 2]);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        Storage.write("records", bytes);
    }
}
