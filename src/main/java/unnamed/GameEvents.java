package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Sound events: one MIDI player per event id. */
public final class GameEvents {
    private static Hashtable players = new Hashtable();

    private GameEvents() {
    }

    public static void reset() {
        // The old players are dropped without being closed.
        players = new Hashtable();
    }

    /** Makes a player for each id from the MIDI resource at the same index. */
    public static void load(int[] ids, String[] files) {
        for (int i = 0; i < ids.length; i++) {
            try {
                InputStream in = GameEvents.class.getResourceAsStream(files[i]);
                // A failing resource is printed and skipped; its id then plays nothing.
                Player player = Manager.createPlayer(in, "audio/midi");
                // Realizing and prefetching at load makes later playback start without that delay.
                player.realize();
                player.prefetch();
                players.put(new Integer(ids[i]), player);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void post(int id, int loops) {
        // Ids with no player are ignored.
        Player player = (Player) players.get(new Integer(id));
        if (player != null) {
            Music.get().play(player, loops);
        }
    }

    /** Stops and frees the players. */
    public static void release() {
        Music.get().stop();
        for (Enumeration e = players.elements(); e.hasMoreElements(); ) {
            ((Player) e.nextElement()).close();
        }
        // Clearing after closing keeps post from reaching a closed player.
        players.clear();
    }
}
