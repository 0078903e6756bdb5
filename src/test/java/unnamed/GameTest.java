/*
 * Drives the MIDlet through MicroEmulator by calling screen key and pointer handlers directly and
 * then polling the outcome with waitFor, which fails after 30 s. The emulator is started once per
 * JVM, and every test begins from the menu after backToMenu. Once a game is started, play or
 * restartAndContinue stores its GameScreen in screen, and the reflective readers (state, subState,
 * sides, currentSide, board, cursor) all read that one object. Some tests rewrite the board
 * directly before making the key move, so the outcome of a battle is fixed in advance.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Drives the real MIDlet in MicroEmulator, headless, with the phone's keys and the pointer. */
public class GameTest {
    /**
     * Negative key codes used for the two soft keys and select; other keys are passed as their
     * digit characters, such as '5'.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int SELECT = -5;
    /**
     * Only valid after play or restartAndContinue has run in the current test; every reflective
     * helper below dereferences it.
     */
    GameScreen screen;

    /**
     * Also called from ExitTest. The null check launches the emulator only when no Game exists
     * yet, so a second call just waits for the menu.
     */
    @BeforeClass
    public static void startMidlet() throws Exception {
        if (Game.get() == null) {
            org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--quiet", "--rms", "memory", "unnamed.Game"});
        }
        waitFor("the menu", () -> current() instanceof Menu);
    }

    /**
     * Each round presses the right soft key and, if a game screen is still showing, select. The
     * cap of 5 rounds bounds the loop, and the following waitFor then fails if the menu never
     * appears. The resumed flag is cleared because noticePagesComeOnceAndCSkipsThem sets it.
     */
    @Before
    public void backToMenu() {
        // The right soft key leaves but during a hand-over, a notice or the end screen's dialogue,
        // which select closes.
        for (int i = 0; i < 5 && current() instanceof GameScreen; i++) {
            press(RIGHT_SOFT);
            sleep(300);
            if (current() instanceof GameScreen) {
                press(SELECT);
                sleep(300);
            }
        }
        waitFor("the menu", () -> current() instanceof Menu);
        Settings.get().setResumed(false);
    }

    static Displayable current() {
        return Display.getDisplay(Game.get()).getCurrent();
    }

    /**
     * The condition is checked before the deadline, so a condition that already holds returns at
     * once. Otherwise it polls every 20 ms and fails with the given text once 30000 ms have
     * passed.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    /**
     * Turns an interrupt into a test failure rather than letting the test continue early.
     */
    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field inherited from a
     * superclass is not found and surfaces as an AssertionError.
     */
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

    /**
     * Runs keyPressed synchronously on the test thread, which is why several tests assert on the
     * result right after a press without waiting.
     */
    static void press(int keyCode) {
        ((BaseScreen) current()).keyPressed(keyCode);
    }

    /** Starts a game from the menu: opponent 0..2 the computer's level - 1, 3 two players. */
    GameScreen play(int opponent, int side, boolean timer) {
        Menu menu = (Menu) current();
        menu.opponent.setSelectedIndex(opponent, true);
        menu.side.setSelectedIndex(side, true);
        // Index 0 of the timer choice is on and index 1 is off.
        menu.timer.setSelectedIndex(timer ? 0 : 1, true);
        menu.commandAction(menu.play, menu);
        // Waits for stage 1 as well as the screen, so callers start reading fields only after the
        // screen reports that stage.
        waitFor("the game screen", () -> current() instanceof GameScreen && ((GameScreen) current()).stage == 1);
        screen = (GameScreen) current();
        return screen;
    }

    /**
     * Reads under ScreenManager.lock so a value is not taken in the middle of an update. The byte
     * field comes back boxed as a Byte.
     */
    int state() {
        synchronized (ScreenManager.lock) {
            return ((Byte) get(screen, "state")).intValue();
        }
    }

    int subState() {
        return ((Byte) get(screen, "subState")).intValue();
    }

    /**
     * The array is indexed by slot, which is not the same as PlayerSlot.side; currentSide holds a
     * slot index, so mover() chains the two lookups.
     */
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

    /**
     * In these tests control 0 marks the human mover and 1 the computer.
     */
    void waitForHuman(int state) {
        waitFor("a human in state " + state, () -> state() == state && mover().control == 0);
    }

    /** Moves the cursor with the arrow keys to the cell, on the board as drawn. */
    void cursorTo(int x, int y) {
        Cursor cursor = cursor();
        // A flipped board reverses the key direction. Example: from (1,5) to (1,4) gives dy = -1
        // and one '2' press unflipped; flipped, dy = +1 and one '8' press.
        int dx = (cursor.flipped ? -1 : 1) * (x - cursor.position.x);
        int dy = (cursor.flipped ? -1 : 1) * (y - cursor.position.y);
        for (; dx != 0; dx -= Integer.signum(dx)) {
            press(dx > 0 ? '6' : '4');
        }
        for (; dy != 0; dy -= Integer.signum(dy)) {
            press(dy > 0 ? '8' : '2');
        }
        // Fails if a key press did not move the cursor, for example when it is blocked at an edge.
        assertTrue(cursor.position.sameAs(new Point(x, y)));
    }

    /** The human's setup with keys: flag, trap, then the deal is confirmed. */
    void setUpHuman() {
        pickFlagAndTrap();
        press(LEFT_SOFT);
    }

    void pickFlagAndTrap() {
        waitFor("a human setup", () -> state() == 0 && mover().control == 0 && subState() == 0);
        // The cursor's starting row is taken as the home row. Select is pressed at column 1 and
        // '5' at column 2, and subState 2 must follow before the caller confirms or redeals.
        int home = cursor().position.y;
        cursorTo(1, home);
        press(SELECT);
        cursorTo(2, home);
        press('5');
        waitFor("the deal", () -> subState() == 2);
    }

    /** A piece of the side to move that can step forward (up on screen), and its cell ahead. */
    Point[] forwardMove() {
        byte me = mover().side;
        // Ahead is one row down in board coordinates when flipped and one row up otherwise, which
        // in both cases is up on screen.
        int ahead = cursor().flipped ? 1 : -1;
        Vector pieces = board().piecesOf(me);
        for (int i = 0; i < pieces.size(); i++) {
            Piece piece = (Piece) pieces.elementAt(i);
            Piece there = board().pieceAt(piece.pos.x, piece.pos.y + ahead);
            // Takes the first piece of kind 1 to 3 whose cell ahead is on the six rows and is
            // empty or holds an enemy. The position is copied so the returned points do not change
            // when the piece moves.
            if (piece.kind >= 1 && piece.kind <= 3 && piece.pos.y + ahead >= 0 && piece.pos.y + ahead < 6 && (there == null || there.side != me)) {
                return new Point[]{piece.pos.copy(), new Point(piece.pos.x, piece.pos.y + ahead)};
            }
        }
        throw new AssertionError("no move forward");
    }

    String kinds(byte side) {
        StringBuffer kinds = new StringBuffer();
        Vector pieces = board().piecesOf(side);
        for (int i = 0; i < pieces.size(); i++) {
            kinds.append(((Piece) pieces.elementAt(i)).kind);
        }
        return kinds.toString();
    }

    void countKinds(byte side) {
        // Indexed by kind 0..5. A full army is expected to have no kind 0, four each of kinds 1 to
        // 3, and one each of kinds 4 and 5: fourteen pieces, which is why one capture leaves 13.
        int[] kinds = new int[6];
        Vector pieces = board().piecesOf(side);
        for (int i = 0; i < pieces.size(); i++) {
            kinds[((Piece) pieces.elementAt(i)).kind]++;
        }
        assertArrayEquals(new int[]{0, 4, 4, 4, 1, 1}, kinds);
    }

    void tap(int x, int y) {
        screen.pointerPressed(x, y);
        screen.pointerReleased(x, y);
    }

    /** Taps the middle of a board cell, as drawn. */
    void tapCell(int x, int y) {
        // Mirrors the 7 by 6 board when flipped. Example: cell (0,0) flipped is drawn at column 6,
        // row 5, and the tap lands at boardX + 6 * cellSize + cellSize / 2.
        int col = cursor().flipped ? 6 - x : x;
        int row = cursor().flipped ? 5 - y : y;
        tap(GameScreen.boardX + col * GameScreen.cellSize + GameScreen.cellSize / 2, GameScreen.boardY + row * GameScreen.cellSize + GameScreen.cellSize / 2);
    }

    /** A game against the computer, set up, with the human to move. */
    GameScreen humanToMove(int level) {
        // Opponent index level - 1 selects the computer at that level, on side choice 0 with the
        // timer off.
        play(level - 1, 0, false);
        setUpHuman();
        waitForHuman(1);
        return screen;
    }

    /** Waits for the human's turn, picking a weapon after each tie. */
    void untilHumanPlays() {
        waitFor("the fight again, until no tie", () -> {
            // Answers each tie inside the poll itself: whenever a human weapon pick is showing,
            // '5' is pressed, so any number of repeated ties is handled.
            if (state() == 4 && mover().control == 0) {
                press('5');
            }
            return state() == 1 && mover().control == 0;
        });
    }

    /** Puts an enemy piece of the kind ahead of an own piece of the kind, and moves onto it. */
    Point[] attack(int ownKind, int enemyKind) {
        Point[] move = forwardMove();
        // The board is rewritten directly. The own piece takes ownKind, the first enemy piece is
        // lifted from its cell and placed on the target after any occupant there is cleared, and
        // it then takes enemyKind. Finally the move is made with keys, so the battle result is
        // fixed in advance.
        Piece own = board().pieceAt(move[0]);
        own.setKind((byte) ownKind);
        Piece enemy = (Piece) board().piecesOf(side(currentSlot() ^ 1).side).elementAt(0);
        if (board().pieceAt(move[1]) != null) {
            board().remove(move[1]);
        }
        board().remove(enemy.pos);
        board().place(enemy, move[1]);
        enemy.setKind((byte) enemyKind);
        return stepForward(move);
    }

    /** Picks up the piece with the keys and moves it one cell up the screen. */
    Point[] stepForward(Point[] move) {
        // '5' picks up the piece and '2' moves it up the screen, so move[1] must be the cell drawn
        // above move[0], as forwardMove returns.
        cursorTo(move[0].x, move[0].y);
        press('5');
        press('2');
        return move;
    }

    /**
     * Paints the game screen off-screen and checks each warrior drawn clear of the dialogue: its
     * weapon shows (the warrior's middle differs from its top) exactly when its side is upSide.
     */
    void assertFaceUp(int upSide) {
        // Painting and sampling happen under the lock so the board cannot change between them.
        // Half the warrior sheet's height is used as one warrior's height. Only warriors whose
        // cell lies fully above or below the dialogue are sampled. With upSide -1 no piece can
        // match, so every sampled warrior must look the same at top and middle.
        Image shot = Image.createImage(screen.getWidth(), screen.getHeight());
        DialogueBox box = (DialogueBox) get(screen, "dialogue");
        int[] top = new int[1];
        int[] middle = new int[1];
        int checked = 0;
        synchronized (ScreenManager.lock) {
            screen.paint(shot.getGraphics());
            int height = Piece.warriorsImage.getHeight() / 2;
            for (int y = 0; y < 6; y++) {
                for (int x = 0; x < 7; x++) {
                    Piece piece = board().pieceAt(x, y);
                    int centre = GameScreen.boardX + Piece.screenColumn(x) * GameScreen.cellSize + GameScreen.cellSize / 2;
                    int bottom = GameScreen.boardY + (Piece.screenRow(y) + 1) * GameScreen.cellSize;
                    if (piece != null && piece.kind >= 1 && piece.kind <= 3 && (bottom < box.topY || bottom - height > box.topY + box.height)) {
                        shot.getRGB(top, 0, 1, centre, bottom - height + 1, 1, 1);
                        shot.getRGB(middle, 0, 1, centre, bottom - height / 2, 1, 1);
                        assertEquals("piece at " + x + "," + y, piece.side == upSide, top[0] != middle[0]);
                        checked++;
                    }
                }
            }
        }
        // Stops the check from passing when every warrior was hidden by the dialogue.
        assertTrue(checked > 0);
    }

    Player player(int event) {
        // The players table is keyed by boxed event numbers.
        return (Player) ((java.util.Hashtable) getStatic(GameEvents.class, "players")).get(new Integer(event));
    }

    static Object getStatic(Class type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    @Test
    public void startOpensMenuWithoutContinue() {
        Menu menu = (Menu) current();
        // A fresh in-memory store gives a menu of four items.
        assertEquals(4, menu.size());
    }

    @Test
    public void gameAgainstComputerSetsUpAndAlternatesTurns() {
        play(0, 0, false);
        assertEquals(28, screen.loadedSteps);
        assertNull(LoadingImages.refereeImage);
        assertEquals(Player.STARTED, player(12).getState());
        pickFlagAndTrap();
        byte me = mover().side;
        String deal = kinds(me);
        // Presses select up to five times until the order of kinds changes, which shows that a
        // redeal took place.
        for (int i = 0; i < 5 && deal.equals(kinds(me)); i++) {
            press(SELECT);
        }
        assertNotEquals(deal, kinds(me));
        press(LEFT_SOFT);
        waitForHuman(1);
        // The board starts flipped exactly when slot 0 is the computer.
        assertEquals(side(0).control == 1, board().flipped);
        countKinds((byte) 0);
        countKinds((byte) 1);
        Piece flag = null;
        // Searches own pieces for kind 5. Selecting that piece leaves the cursor in mode 1, not
        // the pick mode 2 that pointerMovesAndPicks waits for.
        for (int i = 0; flag == null || flag.kind != 5; i++) {
            flag = (Piece) board().piecesOf(me).elementAt(i);
        }
        cursorTo(flag.pos.x, flag.pos.y);
        press(SELECT);
        assertEquals(1, cursor().mode);
        Point[] move = stepForward(forwardMove());
        waitFor("the computer's turn", () -> mover().control == 1);
        untilHumanPlays();
        assertNull(board().pieceAt(move[0]));
    }

    @Test
    public void twoPlayersHandOverAndReplayTheBattle() {
        // Both setups are human. Each ends in state 5 with every warrior face down, and the board
        // is flipped for side 1's setup.
        play(3, 0, false);
        setUpHuman();
        waitForState(5);
        assertEquals(1, mover().side);
        assertTrue(board().flipped);
        assertFaceUp(-1);
        press(SELECT);
        setUpHuman();
        waitForState(5);
        assertFalse(board().flipped);
        assertFaceUp(-1);
        press(SELECT);
        waitForHuman(1);
        assertFaceUp(0);
        Point[] move = stepForward(forwardMove());
        waitForState(5);
        // During the state 5 hand-over the move is not shown yet; it appears only after select
        // leads to state 1.
        assertNull(board().pieceAt(move[1]));
        press(SELECT);
        waitForState(1);
        assertNotNull(board().pieceAt(move[1]));
        assertNull(board().pieceAt(move[0]));
        assertFaceUp(1);
    }

    @Test
    public void battlesAgainstTheComputer() {
        humanToMove(1);
        byte me = mover().side;
        // Kind 1 against kind 3 wins, leaving 13 enemies. Kind 1 against 2 and kind 3 against 4
        // each lose a piece. Equal kinds 2 and 2 tie, and '6' then '5' make the piece kind 3. Kind
        // 3 against 5 ends the game in state 6.
        Point[] won = attack(1, 3);
        waitForState(5);
        assertEquals(13, board().piecesOf((byte) (me ^ 1)).size());
        assertEquals(me, board().pieceAt(won[1]).side);
        assertNull(board().pieceAt(won[0]));
        untilHumanPlays();
        int mine = board().piecesOf(me).size();
        attack(1, 2);
        waitForState(5);
        assertEquals(mine - 1, board().piecesOf(me).size());
        untilHumanPlays();
        attack(2, 2);
        waitFor("the weapon pick", () -> state() == 4 && mover().control == 0);
        press('6');
        press('5');
        assertEquals(3, board().pieceAt(((Point) get(screen, "sourcePos"))).kind);
        untilHumanPlays();
        mine = board().piecesOf(me).size();
        attack(3, 4);
        waitForState(5);
        assertEquals(mine - 1, board().piecesOf(me).size());
        untilHumanPlays();
        attack(3, 5);
        waitForState(6);
        // The winner text depends on the human's side: side 0 gets the first string.
        assertEquals(me == 0 ? "Blue wins!" : "Red wins!", ((String[]) get(screen, "promptLines"))[0]);
    }

    @Test
    public void pointerMovesAndPicks() {
        humanToMove(1);
        Point[] move = forwardMove();
        tapCell(move[0].x, move[0].y);
        // Tapping the source cell enters mode 2, and the tap on the target finishes the move.
        waitFor("the pick", () -> cursor().mode == 2);
        tapCell(move[1].x, move[1].y);
        waitFor("the computer's turn", () -> mover().control == 1);
        untilHumanPlays();
        assertNull(board().pieceAt(move[0]));
        attack(2, 2);
        waitFor("the weapon pick", () -> state() == 4 && mover().control == 0);
        DialogueBox box = (DialogueBox) get(screen, "dialogue");
        SpriteSheet icons = (SpriteSheet) get(screen, "weaponSprites");
        waitFor("the pick drawn", () -> box.topY > 0);
        // Icons sit at quarters of the box width. Release alone moves choiceIndex to 0, 1 and 2 in
        // turn. A full tap on the third icon confirms it, which is then checked to give kind 3.
        int iconY = box.topY + box.height - 20 - icons.frameHeight / 2;
        for (int i = 0; i < 3; i++) {
            int choice = i;
            screen.pointerReleased(box.x + (i + 1) * box.getWidth() / 4 - icons.frameWidth / 6, iconY);
            waitFor("the pick to follow the tap", () -> ((Byte) get(screen, "choiceIndex")).intValue() == choice);
        }
        tap(box.x + 3 * box.getWidth() / 4 - icons.frameWidth / 6, iconY);
        waitFor("the pick handed over", () -> state() != 4 || mover().control != 0);
        assertEquals(3, board().pieceAt(((Point) get(screen, "sourcePos"))).kind);
        untilHumanPlays();
        // A tap at this fixed screen point is expected to lead back to the menu.
        tap(170, 210);
        waitFor("the menu", () -> current() instanceof Menu);
    }

    @Test
    public void computerSetsUpAndAnswersAtEveryLevel() {
        for (int level = 1; level <= 3; level++) {
            humanToMove(level);
            AiPlayer ai = (AiPlayer) get(screen, "opponent");
            // The computer's own pieces are counted too, so each level is checked to deal a full
            // army.
            assertEquals(level, ai.level);
            countKinds(side(currentSlot() ^ 1).side);
            Point[] move = stepForward(forwardMove());
            waitFor("the computer's move", () -> mover().control == 1);
            untilHumanPlays();
            Piece moved = board().pieceAt(ai.target);
            assertTrue(moved != null && moved.kind >= 1 && moved.kind <= 3);
            // The computer's last move must land a warrior exactly one orthogonal step from its
            // source.
            assertEquals(1, Math.abs(ai.target.x - ai.source.x) + Math.abs(ai.target.y - ai.source.y));
            // Needed between levels because @Before runs only once per test.
            backToMenu();
        }
    }

    @Test
    public void turnTimerPassesTheTurnOnlyWhenOn() {
        humanToMove(1);
        // With the timer off, getRemaining reports -1.
        assertEquals(-1L, ((TurnTimer) get(screen, "turnTimer")).getRemaining());
        backToMenu();
        play(0, 0, true);
        setUpHuman();
        waitForHuman(1);
        TurnTimer timer = (TurnTimer) get(screen, "turnTimer");
        assertTrue(timer.getRemaining() > 14000L);
        synchronized (ScreenManager.lock) {
            // Shortened to 200 ms under the lock; its expiry must hand the turn to the computer.
            timer.setRemaining(200L);
            timer.start();
        }
        waitFor("the computer's turn", () -> mover().control == 1);
    }

    @Test
    public void endScreenCountsAWinAndALoss() {
        // Keeps a reference to the record's array and zeroes the win count, so the later check
        // relies on the same array being updated in place.
        int[] wins = Records.get().getEntry(1).values;
        wins[0] = 0;
        humanToMove(1);
        attack(1, 5);
        waitForState(6);
        assertEquals(1, wins[0]);
        assertSame(player(7), Music.get().current);
        assertEquals(Player.STARTED, player(7).getState());
        assertEquals(1, subState());
        // After the win, subState is 1; right soft then select bring it back to 0, and left soft
        // starts a rematch at state 0.
        press(RIGHT_SOFT);
        press(SELECT);
        assertEquals(0, subState());
        press(LEFT_SOFT);
        waitForState(0);
        setUpHuman();
        waitForHuman(1);
        int losses = Records.get().getEntry(1).values[1];
        // With three pieces left, losing one ends the game: that side cannot retreat.
        byte me = mover().side;
        Point[] move = forwardMove();
        Vector mine = board().piecesOf(me);
        // Removes own pieces other than the mover until three are left, so the next lost battle
        // ends the game.
        for (int i = 0; board().piecesOf(me).size() > 3; i++) {
            Piece piece = (Piece) mine.elementAt(i);
            if (!piece.pos.sameAs(move[0])) {
                board().remove(piece.pos);
            }
        }
        attack(1, 2);
        waitForState(6);
        assertEquals(losses + 1, Records.get().getEntry(1).values[1]);
        assertEquals(Player.STARTED, player(8).getState());
        // The rematch keeps the human in the slot that was human.
        int humanSlot = side(0).control == 0 ? 0 : 1;
        press(LEFT_SOFT);
        waitForState(0);
        assertEquals(0, side(humanSlot).control);
        setUpHuman();
        waitForHuman(1);
        attack(1, 5);
        waitForState(6);
        // After the third game subState is 0, so right soft goes straight to the menu and the save
        // is no longer valid.
        assertEquals(0, subState());
        press(RIGHT_SOFT);
        waitFor("the menu", () -> current() instanceof Menu);
        assertFalse(SaveData.get().valid);
    }

    /** Drops the loaded save, as a restart of the MIDlet does, and continues from the menu. */
    void restartAndContinue() throws Exception {
        // Clearing the static instance makes the next SaveData.get() start afresh, as after a
        // restart.
        Field instance = SaveData.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Menu menu = new Menu();
        Display.getDisplay(Game.get()).setCurrent(menu);
        menu.commandAction(menu.resume, menu);
        waitFor("the game screen", () -> current() instanceof GameScreen && ((GameScreen) current()).stage == 1);
        screen = (GameScreen) current();
        // A resumed game waits in state 7 until select is pressed.
        waitForState(7);
        press(SELECT);
    }

    @Test
    public void leftGameContinuesAfterRestart() throws Exception {
        // Opponent index 1 is level 2, with the timer on. The 2 s sleep lets the timer run, so the
        // restored remaining time must fall between 10000 and 13500 ms.
        play(1, 0, true);
        setUpHuman();
        waitForHuman(1);
        sleep(2000);
        Point[] move = forwardMove();
        Vector before = board().piecesOf(mover().side);
        byte side = mover().side;
        press(RIGHT_SOFT);
        waitFor("the menu", () -> current() instanceof Menu);
        assertTrue(SaveData.get().valid);
        restartAndContinue();
        waitForHuman(1);
        long remaining = ((TurnTimer) get(screen, "turnTimer")).getRemaining();
        assertTrue(remaining > 10000L && remaining < 13500L);
        assertEquals(side, mover().side);
        Vector after = board().piecesOf(side);
        assertEquals(before.size(), after.size());
        // Kinds are compared in the order piecesOf returns them, so the restore must keep that
        // order.
        for (int i = 0; i < after.size(); i++) {
            assertEquals(((Piece) before.elementAt(i)).kind, ((Piece) after.elementAt(i)).kind);
        }
        assertEquals(2, ((AiPlayer) get(screen, "opponent")).level);
        assertNotNull(board().pieceAt(move[0]));
        backToMenu();
        // A two-player hand-over, left through a pause, replays the move after the restart.
        play(3, 0, false);
        setUpHuman();
        waitForState(5);
        press(SELECT);
        setUpHuman();
        waitForState(5);
        press(SELECT);
        waitForHuman(1);
        move = stepForward(forwardMove());
        waitForState(5);
        // Pausing in the middle of the hand-over saves the game. After continuing, states 3 and
        // then 1 follow, slot 1 is to move, and the move is already on the board.
        Game.get().pauseApp();
        Game.get().startApp();
        waitFor("the menu", () -> current() instanceof Menu);
        restartAndContinue();
        waitForState(3);
        waitForState(1);
        assertEquals(1, currentSlot());
        assertNotNull(board().pieceAt(move[1]));
        assertNull(board().pieceAt(move[0]));
    }

    @Test
    public void noticePagesComeOnceAndCSkipsThem() {
        // Setting resumed makes the first setup open notice pages in subState 4, starting at
        // message 77.
        Settings.get().setResumed(true);
        play(0, 1, false);
        waitFor("the first page", () -> state() == 0 && mover().control == 0 && subState() == 4);
        press(SELECT);
        assertEquals(77, ((Integer) get(screen, "messageId")).intValue());
        press(SELECT);
        assertEquals(78, ((Integer) get(screen, "messageId")).intValue());
        DialogueBox box = (DialogueBox) get(screen, "dialogue");
        // Long text makes the box scroll. A press near its top moves scroll to 1, and two selects
        // are then needed to reach message 79.
        box.setText(String.join(" ", java.util.Collections.nCopies(60, "on and on")));
        waitFor("the box drawn", () -> box.topY > 0);
        screen.pointerPressed(box.x + 10, box.topY + 2);
        waitFor("a scroll", () -> ((Integer) get(box, "scroll")).intValue() == 1);
        press(SELECT);
        press(SELECT);
        assertEquals(79, ((Integer) get(screen, "messageId")).intValue());
        press(SELECT);
        press('4');
        press(SELECT);
        assertEquals(80, ((Integer) get(screen, "messageId")).intValue());
        press(SELECT);
        press(LEFT_SOFT);
        // The pages continue into play at subState 1, and afterwards the cursor is controllable
        // and the resumed flag is cleared.
        waitFor("page 81", () -> state() == 1 && subState() == 1);
        press(SELECT);
        assertTrue(cursor().controllable);
        assertFalse(Settings.get().isResumed());
        backToMenu();
        Settings.get().setResumed(true);
        play(0, 1, false);
        waitFor("the first page", () -> state() == 0 && mover().control == 0 && subState() == 4);
        // On the second run, left soft at the first page skips straight to subState 0.
        press(LEFT_SOFT);
        assertEquals(0, subState());
        assertFalse(Settings.get().isResumed());
    }

    @Test
    public void pauseStopsTheGameAndResumeReturnsToTheMenu() throws Exception {
        humanToMove(1);
        Player jingle = player(12);
        // Pausing sets paused, stops the jingle and saves. startApp then returns to the menu and
        // the screen's board is cleared.
        Game.get().pauseApp();
        assertTrue(((Boolean) get(screen, "paused")).booleanValue());
        assertNotEquals(Player.STARTED, jingle.getState());
        assertTrue(SaveData.get().valid);
        Game.get().startApp();
        waitFor("the menu", () -> current() instanceof Menu);
        assertNull(get(screen, "board"));
    }

    @Test
    public void optionsReachTheGame() {
        Menu menu = (Menu) current();
        // Pieces choice 1 sets Piece.mirrored. Opponent 2 gives aiLevel 3, and side choice 1 puts
        // the human on side 1. The choice is reset at the end because the menu carries into later
        // tests.
        menu.pieces.setSelectedIndex(1, true);
        play(2, 1, false);
        assertTrue(Piece.mirrored);
        assertEquals(1, side(0).control == 0 ? side(0).side : side(1).side);
        assertEquals(3, Settings.get().aiLevel);
        backToMenu();
        ((Menu) current()).pieces.setSelectedIndex(0, true);
    }

    @Test
    public void startJingleAndErrorsAbortToTheMenu() {
        humanToMove(1);
        assertNotNull(player(12));
        Object timer = get(screen, "turnTimer");
        // A null turnTimer makes the session report a failure. Once the timer is restored,
        // failCount is preset to 10, and the next move must then end at the menu with
        // Session.aborted set.
        synchronized (ScreenManager.lock) {
            set(screen, "turnTimer", null);
        }
        waitFor("the error reported", Session::isFailing);
        synchronized (ScreenManager.lock) {
            set(screen, "turnTimer", timer);
            GameScreen.failCount = 10;
        }
        Point[] move = stepForward(forwardMove());
        waitFor("the menu", () -> current() instanceof Menu);
        assertTrue(Session.aborted);
    }
}
