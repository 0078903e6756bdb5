package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Drives the real MIDlet in MicroEmulator, headless, with the phone's keys and the pointer. */
public class GameTest {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int SELECT = -5;
    GameScreen screen;

    @BeforeClass
    public static void startMidlet() throws Exception {
        if (Game.get() == null) {
            org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--quiet", "--rms", "memory", "unnamed.Game"});
        }
        waitFor("the menu", () -> current() instanceof Menu);
    }

    @Before
    public void backToMenu() {
        if (current() instanceof GameScreen) {
            press(RIGHT_SOFT);
        }
        waitFor("the menu", () -> current() instanceof Menu);
        Settings.get().setResumed(false);
    }

    static Displayable current() {
        return Display.getDisplay(Game.get()).getCurrent();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    static Object get(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    static void press(int keyCode) {
        ((BaseScreen) current()).keyPressed(keyCode);
    }

    /** Starts a game from the menu: opponent 0..2 the computer's level - 1, 3 two players. */
    GameScreen play(int opponent, int side, boolean timer) {
        Menu menu = (Menu) current();
        menu.opponent.setSelectedIndex(opponent, true);
        menu.side.setSelectedIndex(side, true);
        menu.timer.setSelectedIndex(timer ? 0 : 1, true);
        menu.commandAction(menu.play, menu);
        waitFor("the game screen", () -> current() instanceof GameScreen && ((GameScreen) current()).stage == 1);
        screen = (GameScreen) current();
        return screen;
    }

    int state() {
        synchronized (ScreenManager.lock) {
            return ((Byte) get(screen, "state")).intValue();
        }
    }

    int subState() {
        return ((Byte) get(screen, "subState")).intValue();
    }

    PlayerSlot side(int slot) {
        return ((PlayerSlot[]) get(screen, "sides"))[slot];
    }

    int currentSlot() {
        return ((Integer) get(screen, "currentSide")).intValue();
    }

    PlayerSlot mover() {
        return side(currentSlot());
    }

    Board board() {
        return (Board) get(screen, "board");
    }

    Cursor cursor() {
        return (Cursor) get(screen, "cursor");
    }

    void waitForState(int state) {
        waitFor("state " + state, () -> state() == state);
    }

    void waitForHuman(int state) {
        waitFor("a human in state " + state, () -> state() == state && mover().control == 0);
    }

    /** Moves the cursor with the arrow keys to the cell, on the board as drawn. */
    void cursorTo(int x, int y) {
        Cursor cursor = cursor();
        int dx = (cursor.flipped ? -1 : 1) * (x - cursor.position.x);
        int dy = (cursor.flipped ? -1 : 1) * (y - cursor.position.y);
        for (; dx != 0; dx -= Integer.signum(dx)) {
            press(dx > 0 ? '6' : '4');
        }
        for (; dy != 0; dy -= Integer.signum(dy)) {
            press(dy > 0 ? '8' : '2');
        }
        assertTrue(cursor.position.sameAs(new Point(x, y)));
    }

    /** The human's setup with keys: flag, trap, then the deal is confirmed. */
    void setUpHuman() {
        waitFor("a human setup", () -> state() == 0 && mover().control == 0 && subState() == 0);
        int home = cursor().position.y;
        cursorTo(1, home);
        press(SELECT);
        cursorTo(2, home);
        press('5');
        waitFor("the deal", () -> subState() == 2);
        press(LEFT_SOFT);
    }

    /** A piece of the side to move that can step forward (up on screen), and its cell ahead. */
    Point[] forwardMove() {
        byte me = mover().side;
        int ahead = cursor().flipped ? 1 : -1;
        Vector pieces = board().piecesOf(me);
        for (int i = 0; i < pieces.size(); i++) {
            Piece piece = (Piece) pieces.elementAt(i);
            Piece there = board().pieceAt(piece.pos.x, piece.pos.y + ahead);
            if (piece.kind >= 1 && piece.kind <= 3 && piece.pos.y + ahead >= 0 && piece.pos.y + ahead < 6 && (there == null || there.side != me)) {
                return new Point[]{piece.pos.copy(), new Point(piece.pos.x, piece.pos.y + ahead)};
            }
        }
        throw new AssertionError("no move forward");
    }

    void countKinds(byte side) {
        int[] kinds = new int[6];
        Vector pieces = board().piecesOf(side);
        for (int i = 0; i < pieces.size(); i++) {
            kinds[((Piece) pieces.elementAt(i)).kind]++;
        }
        assertArrayEquals(new int[]{0, 4, 4, 4, 1, 1}, kinds);
    }

    @Test
    public void startOpensMenuWithoutContinue() {
        Menu menu = (Menu) current();
        assertEquals(4, menu.size());
    }

    @Test
    public void gameAgainstComputerSetsUpAndAlternatesTurns() {
        play(0, 0, false);
        assertEquals(28, screen.loadedSteps);
        assertNull(LoadingImages.refereeImage);
        setUpHuman();
        waitForHuman(1);
        countKinds((byte) 0);
        countKinds((byte) 1);
        Point[] move = forwardMove();
        cursorTo(move[0].x, move[0].y);
        press('5');
        press('2');
        waitFor("the computer's turn", () -> mover().control == 1);
        waitForHuman(1);
        assertEquals(mover().side, board().pieceAt(move[1]).side);
    }
}
