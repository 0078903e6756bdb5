package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Runs in a JVM of its own (see the surefire settings), since the MIDlet ends. */
public class ExitTest {
    @Test
    public void exitFromTheMenuEndsTheMidlet() throws Exception {
        GameTest.startMidlet();
        Game game = Game.get();
        assertNotNull(MIDletBridge.getMIDletContext(game));
        Menu menu = (Menu) GameTest.current();
        menu.commandAction(menu.exit, menu);
        // Ending isn't immediate, so the test polls, for up to thirty seconds, until the emulator
        // drops the context.
        GameTest.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(game) == null);
    }
}
