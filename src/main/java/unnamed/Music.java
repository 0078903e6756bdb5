package unnamed;

import javax.microedition.media.Player;

/** The one player that sounds at a time. */
public final class Music {
    private static final Music instance = new Music();
    Player current;

    public static Music get() {
        return instance;
    }

    /** Stops what sounds and plays the player with the loop count; a phone without sound plays nothing. */
    void play(Player player, int loops) {
        // Whatever sounds is stopped first, so at most one player runs.
        stop();
        try {
            player.setLoopCount(loops);
            player.start();
            // This is set only once start succeeds. If starting fails, nothing is current.
            current = player;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void stop() {
        if (current != null) {
            try {
                current.stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            current = null;
        }
    }
}
