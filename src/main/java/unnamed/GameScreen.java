/*
 * Runs one match on a 7-by-6 board between two slots, each played by keys and taps or by an
 * AiPlayer, as a state machine: updateGame advances it once a frame, handleKeyAction takes keys
 * and taps, and callbacks from the cursor, battles, the AI and the turn timer move it on.
 * loadResource handles steps 1 to 28, each building on sizes or objects made by earlier steps, and
 * unloadResources drops them again. State 0 sets up formations, 1 waits for a move, 2 plays the
 * battle for that move, 3 replays a queued battle, 4 picks a weapon after a tie, 5 hands the turn
 * over, 6 shows the result and 7 prompts after a restore. saveGame and restoreGame write and read
 * the same SaveData fields, so a game can stop and pick up again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reads pointer, leftStatusWidth, rightStatusWidth, centerStatusWidth, getWidth and getHeight from
 * its superclasses; the status widths written in drawStatusBars are what the tap tests in
 * updateGame compare against.
 */
public final class GameScreen extends BaseScreen {
    /**
     * Only setState writes this, after that state's setup has run, so the setup code still sees
     * the old value; an exception there, or the early return for too many failures, leaves it
     * unchanged.
     */
    private byte state = -1;
    /**
     * Read differently per state: in state 0 it walks the formation (0 first pick, 1 second pick,
     * 2 done, 3 and 4 dialogue); in state 1, 1 means the dialogue is up; in state 2, 0 builds the
     * battle and 1 plays it; in state 6, 1 means the extra dialogue is up.
     */
    private byte subState = -1;
    /**
     * State that setState enters once a hand-over (state 5) or the restore prompt (state 7) is
     * confirmed; saveGame also stores it in place of state 5, so a restored game resumes where the
     * hand-over would have led.
     */
    private byte savedState;

    /**
     * Indexed by slot, not by side: slot 0 starts on rows 4 and 5 and moves first. Each slot's
     * side field holds the side value 0 or 1, and control is 1 for the slot the AiPlayer plays, 0
     * otherwise.
     */
    private PlayerSlot[] sides = new PlayerSlot[2];
    /**
     * Slot index into sides of the player to move; state 5 toggles it with (currentSide + 1) % 2.
     */
    private int currentSide = -1;
    /**
     * Null in two-player games; many branches test it to choose between the queued replay path
     * (null) and applying results at once (set).
     */
    private AiPlayer opponent = null;
    /**
     * Slot index of the winner, -1 while the game is open. Setting it steers the next step into
     * state 6, and saveGame refuses to save while it is set.
     */
    private int winnerSide;

    private Board board = null;
    private Cursor cursor = null;
    private TurnTimer turnTimer = null;
    private Indicator indicator = null;
    private DialogueBox dialogue = null;

    /**
     * Frame of statusSprites drawn in the middle of the command bar; -1 draws nothing there.
     */
    private byte commandState = -1;
    /**
     * Board cells of the move being resolved: the moving piece's cell and the cell it goes to.
     * States 2 and 4 read them, and saveGame copies the pieces at these cells when no battle
     * object exists.
     */
    private Point sourcePos = new Point();
    private Point targetPos = new Point();
    /**
     * Weapon choice 0, 1 or 2 in state 4, turned into piece kind 2, 1 or 3 when confirmed.
     */
    private byte choiceIndex;
    /**
     * Slot that started the current tie, so state 4 knows whose piece sits at sourcePos and whose
     * at targetPos.
     */
    private int attackerSide;
    /**
     * Time at the start of the previous update; battles get the gap to the current time as their
     * elapsed time.
     */
    private long frameStartTime;
    /**
     * End of the previous frame, after any sleep, used to pace updates to about 100 ms apart.
     */
    private long lastFrameTime;

    /**
     * Battle being animated now, or null. Its pieces are copies, so moving or removing board
     * pieces does not change it.
     */
    private Battle battle = null;
    /**
     * Battle queued to be replayed in state 3 for the other player, or kept through a tie for the
     * weapon pick; it is also what saveGame stores as pending.
     */
    private Battle pendingBattle = null;

    /**
     * Set by pauseGame; while true updateGame returns at once.
     */
    private boolean paused = false;
    /**
     * Mirroring setting kept next to Piece.mirrored; both are saved and restored separately.
     */
    private boolean mirrorFlag;
    /**
     * Set in state 6 when the extra first-win dialogue is to be shown, and cleared as soon as it
     * is shown.
     */
    private boolean showFirstWinText;

    private BitmapFont middleFont;
    private BitmapFont bigFont;

    private SpriteSheet commandSprites = null;
    private SpriteSheet statusSprites = null;
    private SpriteSheet rpsSprites = null;
    private SpriteSheet endSprites = null;
    private SpriteSheet weaponSprites = null;

    private Image headerImage = null;
    private Image tileImage = null;

    /**
     * Gap in pixels used throughout the layout, chosen in step 1 from the screen size.
     */
    public static int margin;
    /**
     * Top-left corner and cell size of the drawn board, set in step 7; drawScene translates to
     * boardX and boardY before drawing the board.
     */
    public static int boardX;
    public static int boardY;
    public static int cellSize;
    /**
     * Cell size and origin used by the tap tests; rows are measured from gridTop plus 2 * margin,
     * while the board itself is drawn from boardY.
     */
    private int gridCell;
    private int gridLeft;
    private int gridTop;
    /**
     * Height of the header strip and of the command bar at the bottom, set in steps 6 and 2; the
     * board fits in the space between them.
     */
    public static int headerHeight;
    public static int commandsHeight;

    /**
     * Centre of the middle header icon, worked out in step 6 from the widths of the three header
     * sprites.
     */
    private Point rpsCenter;

    /**
     * Set from the AI through handleMoveChosen and used once in state 1 to read the AI's source
     * and target cells.
     */
    private boolean moveChosen = false;
    /**
     * Checked at the top of updateGame, which leaves the screen on the next frame rather than from
     * inside a key handler.
     */
    private boolean exitRequested = false;
    /**
     * Text id of the dialogue now on screen in states 0 and 1; in state 0, subState 3 uses it to
     * decide what the confirm key does next.
     */
    private int messageId = 0;
    private TextTable texts;
    /**
     * Result text wrapped to the screen width in state 6 and drawn by drawScene.
     */
    private String[] promptLines;

    /**
     * Counts state-1 entries while Session reports failing; state 0 updates reset it to 0, and the
     * 11th such entry in a row aborts the game.
     */
    public static int failCount = 0;

    /**
     * Each step loads one piece, so the steps must run in order: step 6 needs middleFont from step
     * 4, step 7 needs the heights from steps 2 and 6, step 25 needs the image from step 11, step
     * 27 needs board from step 1, and step 28 needs most of them.
     */
    public final void loadResource(int step) {
        switch (step) {
            case 1: {
                texts = Game.get().getTexts();
                // Margin from the larger screen side: below 130 it is 2, below 180 it is 4, else
                // 6. For example a 128x160 screen has 160 as its larger side, so margin is 4.
                int maxDim = Math.max(getWidth(), getHeight());
                if (maxDim < 130) {
                    margin = 2;
                } else if (maxDim < 180) {
                    margin = 4;
                } else {
                    margin = 6;
                }
                board = new Board();
                break;
            }
            case 2:
                commandSprites = new SpriteSheet(ResourceLoader.loadImage("commands.png"), 5, 1, null);
                // The command bar is one icon tall plus a margin above and below.
                commandsHeight = commandSprites.frameHeight + margin * 2;
                break;
            case 3:
                statusSprites = new SpriteSheet(ResourceLoader.loadImage("commandsC.png"), 6, 1, null);
                break;
            case 4:
                try {
                    // If the bitmap font or its descriptor fails to load, the device default font
                    // is used, so text still draws.
                    middleFont = new BitmapFont(ResourceLoader.loadImage("font_middle.png"), "/res/font_middle.des");
                } catch (FontLoadException fontError) {
                    middleFont = new BitmapFont(Font.getDefaultFont(), 0);
                }
                break;
            case 5:
                try {
                    bigFont = new BitmapFont(ResourceLoader.loadImage("font_big.png"), "/res/font_big.des");
                } catch (FontLoadException fontError) {
                    bigFont = new BitmapFont(Font.getDefaultFont(), 0xFFFFFF);
                }
                break;
            case 6: {
                // The indicator shows the last frame until a side is set on it.
                SpriteSheet indicatorSprite = new SpriteSheet(ResourceLoader.loadImage("indicator.png"), 4, 1, null);
                indicator = new Indicator(indicatorSprite);
                indicatorSprite.setFrame(indicatorSprite.frameCount - 1);
                SpriteSheet timerSprite = new SpriteSheet(ResourceLoader.loadImage("timer.png"), 6, 1, null);
                turnTimer = new TurnTimer(timerSprite, middleFont);
                rpsSprites = new SpriteSheet(ResourceLoader.loadImage("rps.png"), 1, 1, null);
                // Header height is the tallest of the indicator, timer and middle icon, plus a
                // margin above and below.
                headerHeight = Math.max(indicatorSprite.frameHeight, Math.max(timerSprite.frameHeight, rpsSprites.frameHeight)) + 2 * margin;
                headerImage = ResourceLoader.createImage(getWidth(), headerHeight);
                Graphics graphics = headerImage.getGraphics();
                graphics.setColor(0x8FBE01);
                graphics.fillRect(0, 0, getWidth(), headerHeight);
                graphics.setColor(0xA0C827);
                // The three header parts share the width in proportion to their frame widths. For
                // example, with widths 30, 40 and 30 on a 200-pixel screen, the total is 100, so
                // indicatorWidth and rpsWidth are 60 each and the middle icon is centred at x 90.
                int totalWidth = indicatorSprite.frameWidth + timerSprite.frameWidth + rpsSprites.frameWidth;
                int indicatorWidth = indicatorSprite.frameWidth * getWidth() / totalWidth;
                int rpsWidth = rpsSprites.frameWidth * getWidth() / totalWidth;
                rpsCenter = new Point(indicatorWidth + rpsWidth / 2, headerHeight / 2);
                // The two side boxes use the width less four margins. With margin 6 on the same
                // 200-pixel screen, innerWidth is 176, the indicator box is 52 wide from x 6 with
                // its centre at 32, and the timer box is 70 wide from x 124 with its centre at
                // 159.
                int innerWidth = getWidth() - 4 * margin;
                int indicatorInner = indicatorSprite.frameWidth * innerWidth / totalWidth;
                graphics.fillRect(margin, margin, indicatorInner, headerHeight - 2 * margin);
                indicator.setPosition(new Point(margin + indicatorInner / 2, headerHeight / 2));
                int timerInner = timerSprite.frameWidth * innerWidth / totalWidth;
                graphics.fillRect(getWidth() - timerInner - margin, margin, timerInner, headerHeight - 2 * margin);
                turnTimer.setPosition(new Point(getWidth() - margin - timerInner / 2, headerHeight / 2));
                break;
            }
            case 7:
                // Largest square cell that fits 7 columns in the width less four margins and 6
                // rows between header and command bar less two margins. For example, at 176x208
                // with margin 6, header 40 and command bar 30, both (176 - 24) / 7 and (208 - 40 -
                // 30 - 12) / 6 give 21.
                cellSize = Math.min((getWidth() - 4 * margin) / 7, (getHeight() - headerHeight - commandsHeight - 2 * margin) / 6);
                // Centres the board. In the same example boardX is (176 - 147) / 2 = 14 and boardY
                // is (208 - 30 - 40 - 126) / 2 + 40 = 46.
                boardX = (getWidth() - cellSize * 7) / 2;
                boardY = (getHeight() - commandsHeight - headerHeight - cellSize * 6) / 2 + headerHeight;
                gridCell = cellSize;
                gridLeft = (getWidth() - cellSize * 7) / 2;
                gridTop = headerHeight;
                break;
            case 8: {
                SpriteSheet dialogueSprite = new SpriteSheet(ResourceLoader.loadImage("dialogue.png"), 1, 2, null);
                // The dialogue gets the height between header and command bar.
                dialogue = new DialogueBox(dialogueSprite, middleFont, getHeight() - headerHeight - commandsHeight);
                break;
            }
            case 9:
                // Steps 9 to 11 fill static images that all Piece objects draw from.
                Piece.warriorsImage = ResourceLoader.loadImage("warriors.png");
                break;
            case 10:
                Piece.shadowImage = ResourceLoader.loadImage("shadow.png");
                break;
            case 11:
                Piece.weaponsImage = ResourceLoader.loadImage("weapons.png");
                break;
            case 12:
                // Battle animations read these static sheets. Each nested array has one row per
                // sheet row and one entry per frame, for example seven entries for the seven-frame
                // sheets.
                Battle.blueRsSprites = new SpriteSheet(ResourceLoader.loadImage("blueRS.png"), 7, 1, new int[][]{{3, 2, 2, 1, 1, 2, 3}});
                break;
            case 13:
                Battle.bluePrSprites = new SpriteSheet(ResourceLoader.loadImage("bluePR.png"), 7, 1, new int[][]{{3, 2, 2, 1, 2, 1, 3}});
                break;
            case 14:
                Battle.blueSpSprites = new SpriteSheet(ResourceLoader.loadImage("blueSP.png"), 6, 1, new int[][]{{3, 2, 1, 1, 2, 3}});
                break;
            case 15:
                Battle.redRsSprites = new SpriteSheet(ResourceLoader.loadImage("redRS.png"), 7, 1, new int[][]{{3, 2, 2, 1, 1, 2, 3}});
                break;
            case 16:
                Battle.redPrSprites = new SpriteSheet(ResourceLoader.loadImage("redPR.png"), 7, 1, new int[][]{{3, 2, 2, 1, 2, 1, 3}});
                break;
            case 17:
                Battle.redSpSprites = new SpriteSheet(ResourceLoader.loadImage("redSP.png"), 6, 1, new int[][]{{3, 2, 1, 1, 2, 3}});
                break;
            case 18:
                Battle.tieRSprites = new SpriteSheet(ResourceLoader.loadImage("tieR.png"), 3, 1, new int[][]{{1, 2, 5}});
                break;
            case 19:
                Battle.tiePSprites = new SpriteSheet(ResourceLoader.loadImage("tieP.png"), 3, 1, new int[][]{{1, 2, 5}});
                break;
            case 20:
                Battle.tieSSprites = new SpriteSheet(ResourceLoader.loadImage("tieS.png"), 3, 1, new int[][]{{1, 2, 5}});
                break;
            case 21:
                Battle.winnerSprites = new SpriteSheet(ResourceLoader.loadImage("winner.png"), 5, 2, new int[][]{{1, 1, 2, 2, 4}, {1, 1, 2, 2, 4}});
                break;
            case 22:
                Battle.trapSprites = new SpriteSheet(ResourceLoader.loadImage("trap.png"), 3, 1, new int[][]{{3, 2, 3}});
                break;
            case 23: {
                // Clears any earlier event list before loading the configured ids and arguments.
                GameEvents.reset();
                GameEvents.load(Config.eventIds, Config.eventArgs);
                break;
            }
            case 24:
                endSprites = new SpriteSheet(ResourceLoader.loadImage("end.png"), 2, 2, new int[][]{{4, 4}, {4, 4}});
                break;
            case 25:
                // Uses the same image as step 11, split into 3 columns and 6 rows, so it must come
                // after step 11; unloadResources does not release it by name because weapons.png
                // is released there already.
                weaponSprites = new SpriteSheet(Piece.weaponsImage, 3, 6, null);
                break;
            case 26:
                tileImage = ResourceLoader.loadImage("alpha.png");
                break;
            case 27: {
                SpriteSheet actionSprite = new SpriteSheet(ResourceLoader.loadImage("action.png"), 4, 2, null);
                cursor = new Cursor(board, actionSprite);
                // The cursor reports selections and moves back to this screen through owner.
                cursor.owner = this;
                break;
            }
            // Final step: starts or restores a game. It needs board, cursor, indicator, dialogue
            // and texts from earlier steps.
            case 28: {
                pendingBattle = null;
                battle = null;
                winnerSide = -1;
                messageId = 0;
                // A valid save restores the stored game; otherwise a fresh board is set up.
                if (SaveData.get().valid) {
                    restoreGame(SaveData.get());
                } else {
                    setupBoard();
                }
                exitRequested = false;
                moveChosen = false;
                // The indicator follows the side value of the slot to move, which restoreGame or
                // setupBoard has just set.
                indicator.setSide(sides[currentSide].side);
                Piece.moving = false;
                showFirstWinText = false;
                SaveData.setOwner(this);
                // The images of the loading screen are released here, since the game no longer
                // draws them.
                LoadingImages.refereeImage = null;
                ResourceLoader.release("load_referee.png");
                LoadingImages.flowerImage = null;
                ResourceLoader.release("flower.png");
                LoadingImages.fightersImage = null;
                ResourceLoader.release("load_fighters.png");
                System.gc();
                break;
            }
        }
    }

    public final int getLoadStepCount() {
        return 28;
    }

    /**
     * Drops every image and sprite sheet made by loadResource, releasing each loaded file by name,
     * and detaches the save owner; a full loadResource pass is needed again before drawing or
     * updating, since those paths read these objects.
     */
    public final void unloadResources() {
        opponent = null;
        GameEvents.release();
        GameEvents.reset();
        commandSprites = null;
        ResourceLoader.release("commands.png");
        statusSprites = null;
        ResourceLoader.release("commandsC.png");
        indicator = null;
        ResourceLoader.release("indicator.png");
        turnTimer = null;
        ResourceLoader.release("timer.png");
        rpsSprites = null;
        ResourceLoader.release("rps.png");
        Piece.warriorsImage = null;
        ResourceLoader.release("warriors.png");
        Piece.shadowImage = null;
        ResourceLoader.release("shadow.png");
        Piece.weaponsImage = null;
        ResourceLoader.release("weapons.png");
        Battle.blueRsSprites = null;
        ResourceLoader.release("blueRS.png");
        Battle.bluePrSprites = null;
        ResourceLoader.release("bluePR.png");
        Battle.blueSpSprites = null;
        ResourceLoader.release("blueSP.png");
        Battle.redRsSprites = null;
        ResourceLoader.release("redRS.png");
        Battle.redPrSprites = null;
        ResourceLoader.release("redPR.png");
        Battle.redSpSprites = null;
        ResourceLoader.release("redSP.png");
        Battle.tieRSprites = null;
        ResourceLoader.release("tieR.png");
        Battle.tiePSprites = null;
        ResourceLoader.release("tieP.png");
        Battle.tieSSprites = null;
        ResourceLoader.release("tieS.png");
        Battle.winnerSprites = null;
        ResourceLoader.release("winner.png");
        Battle.trapSprites = null;
        ResourceLoader.release("trap.png");
        endSprites = null;
        ResourceLoader.release("end.png");
        dialogue = null;
        ResourceLoader.release("dialogue.png");
        tileImage = null;
        ResourceLoader.release("alpha.png");
        middleFont = null;
        ResourceLoader.release("font_middle.png");
        bigFont = null;
        ResourceLoader.release("font_big.png");
        weaponSprites = null;
        cursor = null;
        ResourceLoader.release("action.png");
        SaveData.setOwner(null);
        battle = null;
        pendingBattle = null;
        board = null;
    }

    /**
     * Starts a new game after the end screen. winnerSide is still set from the finished game,
     * which setupBoard uses to choose the slots before clearing it; the current AI level is
     * written back to settings so the new opponent uses it.
     */
    private void startRematch() {
        pendingBattle = null;
        battle = null;
        if (opponent != null) {
            Settings.get().aiLevel = opponent.level;
        }
        setupBoard();
        exitRequested = false;
        moveChosen = false;
        indicator.setSide(sides[currentSide].side);
        Piece.moving = false;
    }

    /**
     * Builds a fresh game. Each slot gets 14 kind-0 pieces: slot 0 fills rows 5 and 4, and slot 1
     * fills rows 0 and 1, face down. winnerSide only steers which slot becomes which side and is
     * cleared here.
     */
    private void setupBoard() {
        // Taken before the slots are replaced, since the new PlayerSlot objects carry no sides
        // yet.
        PlayerSlot winner = winnerSide == -1 ? null : sides[winnerSide];
        sides[0] = new PlayerSlot();
        sides[0].cursorPos = new Point(3, 5);
        sides[1] = new PlayerSlot();
        sides[1].cursorPos = new Point(3, 0);
        // aiLevel -1 means two humans. Side 1 goes to slot 0 when the player setting is 1,
        // otherwise to slot 1. After a finished game, the same rule is applied to the side of the
        // winnerSide slot.
        if (Settings.get().aiLevel == -1) {
            sides[0].control = 0;
            sides[1].control = 0;
            int humanSlot;
            if (winnerSide == -1) {
                humanSlot = Settings.get().playerSide == 1 ? 0 : 1;
            } else {
                humanSlot = winner.side == 1 ? 0 : 1;
            }
            sides[humanSlot].side = 1;
            sides[(humanSlot + 1) % 2].side = 0;
        } else {
            // Against the computer: a fresh game puts the player in a random slot. After a
            // finished game, if the player won, winnerSide is the player's slot; if the computer
            // won, the other slot is the player's. Either way the player keeps the slot it had.
            int humanSlot = winnerSide == -1
                    ? Rng.nextInt(2)
                    : winner.control == 0 ? winnerSide : (winnerSide + 1) % 2;
            sides[humanSlot].side = Settings.get().playerSide;
            sides[humanSlot].control = 0;
            int aiSlot = (humanSlot + 1) % 2;
            // The computer always gets the side value opposite to the player's setting.
            sides[aiSlot].side = sides[humanSlot].side == 1 ? (byte) 0 : (byte) 1;
            sides[aiSlot].control = 1;
            opponent = new AiPlayer(sides[aiSlot], (byte) aiSlot, Settings.get().aiLevel, board);
            opponent.listener = this;
        }
        winnerSide = -1;
        // Slot 0 always moves first, so when the computer holds slot 0 it makes the first
        // formation.
        currentSide = 0;
        Piece.mirrored = Settings.get().isMirrored();
        mirrorFlag = Settings.get().isMirrored();
        cursor.side = sides[currentSide].side;
        cursor.setPosition(sides[currentSide].cursorPos);
        cursor.flipped = false;
        board.clear();
        // Slot 0's pieces are face up and slot 1's face down; all start as kind 0 until the
        // formations set their kinds.
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 7; col++) {
                Piece slot0Piece = new Piece(sides[0].side, (byte) 0);
                slot0Piece.setHidden(false);
                board.place(slot0Piece, new Point(col, 5 - row));
                Piece slot1Piece = new Piece(sides[1].side, (byte) 0);
                slot1Piece.setHidden(true);
                board.place(slot1Piece, new Point(col, row));
            }
        }
        // When the computer holds slot 0, the board is drawn reversed so the player's rows 0 and 1
        // appear at the bottom; the tap tests invert columns and rows in the same case.
        if (opponent != null && sides[0].control == 1) {
            board.setFlipped(true);
            cursor.flipped = true;
        }
        // A resumed game against the computer sets awaitingTurn, which makes states 0 and 1 show
        // their dialogues before play; the resumed flag is cleared so this happens only once.
        if (opponent != null && Settings.get().isResumed()) {
            SaveData.get().awaitingTurn = true;
            Settings.get().setResumed(false);
        } else {
            SaveData.get().awaitingTurn = false;
        }
        setState((byte) 0);
    }

    /**
     * Rebuilds the slots, pieces and battles from save, then enters state 7 so play continues only
     * after a confirm. Any exception is printed and setState(7) is skipped.
     */
    private void restoreGame(SaveData save) {
        try {
            sides[0] = new PlayerSlot();
            sides[0].control = save.controllers[0];
            // Slot 1 gets the side opposite to the saved side of slot 0, as in setupBoard.
            sides[0].side = save.firstSide;
            sides[0].cursorPos = new Point(3, 5);
            if (sides[0].control == 1) {
                opponent = new AiPlayer(sides[0], (byte) 0, save.aiLevel, board);
                opponent.listener = this;
            }
            sides[1] = new PlayerSlot();
            sides[1].control = save.controllers[1];
            sides[1].side = save.firstSide == 0 ? (byte) 1 : (byte) 0;
            sides[1].cursorPos = new Point(3, 0);
            if (sides[1].control == 1) {
                opponent = new AiPlayer(sides[1], (byte) 1, save.aiLevel, board);
                opponent.listener = this;
            }
            currentSide = save.currentSide;
            attackerSide = save.attackerSide;
            Piece.mirrored = save.piecesMirrored;
            mirrorFlag = save.mirror;
            cursor.side = sides[currentSide].side;
            cursor.setPosition(sides[currentSide].cursorPos);
            board.clear();
            // Pieces of slot 0's side are face up and the others face down, as setupBoard lays
            // them out.
            for (int i = 0; i < save.units.size(); i++) {
                SavedUnit savedUnit = (SavedUnit) save.units.elementAt(i);
                Piece restoredPiece = new Piece(savedUnit.side, savedUnit.kind);
                restoredPiece.engaged = savedUnit.engaged;
                restoredPiece.battling = savedUnit.battling;
                if (sides[0].side == savedUnit.side) {
                    restoredPiece.setHidden(false);
                } else {
                    restoredPiece.setHidden(true);
                }
                board.place(restoredPiece, new Point(savedUnit.x, savedUnit.y));
            }
            // Builds new Piece copies for the battle rather than taking board pieces, so the
            // battle cannot change the board. The battle object itself is only recreated when the
            // saved state was 2.
            if (save.battle != null) {
                SavedBattle savedBattle = save.battle;
                Piece attackerSpec = new Piece(savedBattle.first.side, savedBattle.first.kind);
                attackerSpec.engaged = savedBattle.first.engaged;
                attackerSpec.setPosition(new Point(savedBattle.first.x, savedBattle.first.y));
                if (sides[0].side == savedBattle.first.side) {
                    attackerSpec.setHidden(false);
                } else {
                    attackerSpec.setHidden(true);
                }
                Piece defenderSpec = new Piece(savedBattle.second.side, savedBattle.second.kind);
                defenderSpec.engaged = savedBattle.second.engaged;
                defenderSpec.setPosition(new Point(savedBattle.second.x, savedBattle.second.y));
                if (sides[0].side == savedBattle.second.side) {
                    defenderSpec.setHidden(false);
                } else {
                    defenderSpec.setHidden(true);
                }
                // The move cells come from the stored battle; a pending battle, handled next,
                // overwrites them.
                sourcePos = attackerSpec.pos.copy();
                targetPos = defenderSpec.pos.copy();
                if (save.state == 2) {
                    battle = new Battle(savedBattle.type, attackerSpec, defenderSpec);
                    battle.listener = this;
                }
            }
            // A pending battle is rebuilt with the same copying and hiding rules, and is the one
            // state 3 or state 4 will use.
            if (save.pending != null) {
                SavedBattle pendingSpec = save.pending;
                Piece attackerSpec = new Piece(pendingSpec.first.side, pendingSpec.first.kind);
                attackerSpec.engaged = pendingSpec.first.engaged;
                attackerSpec.setPosition(new Point(pendingSpec.first.x, pendingSpec.first.y));
                if (sides[0].side == pendingSpec.first.side) {
                    attackerSpec.setHidden(false);
                } else {
                    attackerSpec.setHidden(true);
                }
                Piece defenderSpec = new Piece(pendingSpec.second.side, pendingSpec.second.kind);
                defenderSpec.engaged = pendingSpec.second.engaged;
                defenderSpec.setPosition(new Point(pendingSpec.second.x, pendingSpec.second.y));
                if (sides[0].side == pendingSpec.second.side) {
                    defenderSpec.setHidden(false);
                } else {
                    defenderSpec.setHidden(true);
                }
                sourcePos = attackerSpec.pos.copy();
                targetPos = defenderSpec.pos.copy();
                pendingBattle = new Battle(pendingSpec.type, attackerSpec, defenderSpec);
            }
            cursor.flipped = false;
            // Reversed when the computer holds slot 0, or in a two-player game when slot 1 is to
            // move. In that case both battles are finished, and a missing pending battle is
            // replaced by the current one.
            if ((opponent != null && sides[0].control == 1) || (opponent == null && currentSide != 0)) {
                board.setFlipped(true);
                cursor.flipped = true;
                if (battle != null) {
                    battle.finish();
                }
                if (pendingBattle != null) {
                    pendingBattle.finish();
                } else {
                    pendingBattle = battle;
                }
            }
            // The saved state is entered only once the state-7 prompt is confirmed in
            // handleKeyAction.
            savedState = save.state;
            // The prompt text depends on the side value of the slot to move.
            if (sides[currentSide].side == 1) {
                dialogue.setText(texts.getText(64));
            } else {
                dialogue.setText(texts.getText(65));
            }
            setState((byte) 7);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the game to save and sets valid only at the end, so every early return leaves a save
     * that is not valid. A game already decided (winnerSide set) and the end screen (state 6) are
     * never saved. State 7 keeps the data that was just restored. A hand-over (state 5) stores the
     * state it was going to resume into.
     */
    public final void saveGame(SaveData save) {
        // Starts as not valid, so any return before the last line leaves an unusable save behind.
        save.valid = false;
        if (winnerSide != -1) {
            return;
        }
        switch (state) {
            default:
                save.state = state;
                break;
            case 5:
                save.state = savedState;
                break;
            case 6:
                return;
            case 7:
                save.valid = true;
                return;
            case 0:
                // In state 0 the side to move has not finished its formation, so its pieces are
                // set back to kind 0 on the live board and are saved that way; after a restore
                // that side sets its formation again.
                Vector hiddenPieces = board.piecesOf(sides[currentSide].side);
                for (int i = 0; i < hiddenPieces.size(); i++) {
                    ((Piece) hiddenPieces.elementAt(i)).setKind((byte) 0);
                }
                save.state = state;
        }
        save.currentSide = (byte) currentSide;
        save.attackerSide = (byte) attackerSide;
        save.remainingTime = turnTimer.getRemaining();
        save.firstSide = sides[0].side;
        save.controllers = new byte[2];
        save.controllers[0] = sides[0].control;
        save.controllers[1] = sides[1].control;
        if (opponent != null) {
            save.aiLevel = opponent.level;
        } else {
            save.aiLevel = -1;
        }
        save.piecesMirrored = Piece.mirrored;
        save.mirror = mirrorFlag;
        // Side 1's pieces are stored first, then side 0's; restoreGame places them in that order.
        Vector side1Pieces = board.piecesOf((byte) 1);
        save.units = new Vector();
        for (int i = 0; i < side1Pieces.size(); i++) {
            save.addUnit((Piece) side1Pieces.elementAt(i));
        }
        Vector side0Pieces = board.piecesOf((byte) 0);
        for (int i = 0; i < side0Pieces.size(); i++) {
            save.addUnit((Piece) side0Pieces.elementAt(i));
        }
        save.battle = null;
        // In states 2 and 3 with no battle object, for example before state 2 has built one, a
        // kind-4 battle is made from copies of the pieces at sourcePos and targetPos and is also
        // kept in battle.
        if (state == 2 || state == 3) {
            if (battle != null) {
                save.setBattle(battle);
            } else {
                Piece attackerCopy = new Piece(board.pieceAt(sourcePos));
                Piece defenderCopy = new Piece(board.pieceAt(targetPos));
                battle = new Battle((byte) 4, attackerCopy, defenderCopy);
                save.setBattle(battle);
            }
        }
        save.pending = null;
        if (pendingBattle != null) {
            save.setPendingBattle(pendingBattle);
        } else if (state == 4) {
            Piece attackerCopy = new Piece(board.pieceAt(sourcePos));
            Piece defenderCopy = new Piece(board.pieceAt(targetPos));
            battle = new Battle((byte) 1, attackerCopy, defenderCopy);
            save.setBattle(battle);
        }
        save.valid = true;
    }

    /**
     * Runs the setup for newState, then records it. Several updateGame and handleKeyAction paths
     * call this from inside their own switch on state.
     */
    private void setState(byte newState) {
        try {
            switch (newState) {
                case 0:
                    cursor.mode = 0;
                    cursor.refresh();
                    // Only a slot without the computer gets a cursor it can move. With
                    // awaitingTurn, message 83 is shown in subState 4 before the formation;
                    // otherwise the middle icon follows the side value and the first pick begins.
                    if (sides[currentSide].control == 0) {
                        cursor.controllable = true;
                        if (SaveData.get().awaitingTurn) {
                            messageId = 83;
                            dialogue.setText(texts.getText(messageId));
                            commandState = 0;
                            subState = 4;
                            ScreenManager.setStatus("C", "P");
                        } else {
                            ScreenManager.setStatus(null, "P");
                            commandState = sides[currentSide].side == 0 ? (byte) 3 : (byte) 4;
                            subState = 0;
                        }
                    } else {
                        cursor.controllable = false;
                        subState = 0;
                    }
                    // This event is posted only when slot 0 begins its formation, which is once
                    // per game.
                    if (currentSide == 0) {
                        GameEvents.post(12, 1);
                    }
                    break;
                case 1:
                    // Counts state-1 entries while Session reports failing. The 11th in a row sets
                    // Session.aborted and exitRequested and returns before state changes, so the
                    // next update leaves the screen.
                    if (Session.isFailing()) {
                        failCount++;
                        if (failCount > 10) {
                            Session.aborted = true;
                            exitRequested = true;
                            return;
                        }
                    }
                    cursor.mode = 1;
                    cursor.refresh();
                    subState = 0;
                    // The computer's turn: no cursor, and the AI is prepared; updateGame then
                    // waits for handleMoveChosen.
                    if (sides[currentSide].control == 1) {
                        commandState = -1;
                        cursor.controllable = false;
                        moveChosen = false;
                        opponent.prepare();
                    } else if (SaveData.get().awaitingTurn) {
                        messageId = 81;
                        dialogue.setText(texts.getText(messageId));
                        commandState = 0;
                        cursor.controllable = false;
                        subState = 1;
                    } else {
                        commandState = 0;
                        cursor.controllable = true;
                        ScreenManager.setStatus(null, "P");
                        // With the timer setting on, the time left comes from a valid save whose
                        // stored time is not -1, and is cleared so it is used once; otherwise the
                        // turn gets 15000 ms.
                        if (Settings.get().isTimerEnabled() && sides[currentSide].control == 0) {
                            SaveData saveForTimer = SaveData.get();
                            if (saveForTimer.valid && saveForTimer.remainingTime != -1L) {
                                turnTimer.setRemaining(saveForTimer.remainingTime);
                                saveForTimer.remainingTime = -1L;
                            } else {
                                turnTimer.setRemaining(15000L);
                            }
                            turnTimer.listener = this;
                        }
                        turnTimer.start();
                    }
                    break;
                case 2:
                    cursor.controllable = false;
                    ScreenManager.setStatus(null, "P");
                    commandState = -1;
                    // subState 0 makes updateGame build the battle on its next pass; when a winner
                    // is already set, that step is skipped.
                    if (winnerSide == -1) {
                        subState = 0;
                    } else {
                        subState = 1;
                    }
                    break;
                case 3:
                    cursor.controllable = false;
                    ScreenManager.setStatus(null, "P");
                    commandState = -1;
                    // The queued battle becomes the one that plays. In two-player games the board
                    // pieces at its cells are hidden again, so the replay shows only the battle's
                    // copies.
                    pendingBattle.prepare();
                    pendingBattle.listener = this;
                    battle = pendingBattle;
                    if (opponent == null) {
                        Piece pendingAttacker = board.pieceAt(pendingBattle.attacker.pos);
                        if (pendingAttacker != null) {
                            pendingAttacker.revealed = false;
                        }
                        Piece pendingDefender = board.pieceAt(pendingBattle.defender.pos);
                        if (pendingDefender != null) {
                            pendingDefender.revealed = false;
                        }
                    }
                    break;
                case 4:
                    cursor.controllable = false;
                    ScreenManager.setStatus(null, "P");
                    if (sides[currentSide].control == 0) {
                        commandState = 0;
                    } else {
                        commandState = -1;
                    }
                    // The dialogue grows by one weapon icon and 10 pixels to make room for the
                    // weapon row drawn in drawScene; the middle choice starts selected.
                    dialogue.setText(texts.getText(63));
                    dialogue.height += weaponSprites.frameHeight + 10;
                    choiceIndex = 1;
                    break;
                case 5:
                    // Keeps the outgoing slot's cursor cell, switches slot, and puts the cursor
                    // where the incoming slot left it.
                    sides[currentSide].cursorPos = cursor.position.copy();
                    currentSide = (currentSide + 1) % 2;
                    cursor.mode = 1;
                    cursor.side = sides[currentSide].side;
                    cursor.setPosition(sides[currentSide].cursorPos);
                    cursor.controllable = false;
                    indicator.setSide(sides[currentSide].side);
                    // Against the computer nothing waits: updateGame enters savedState once the
                    // indicator stops. In two-player games the cursor, selection and battles are
                    // cleared and a prompt waits for the next player's confirm.
                    if (opponent != null) {
                        commandState = -1;
                        ScreenManager.setStatus(null, "P");
                    } else {
                        cursor.reset();
                        board.clearSelection();
                        if (battle != null) {
                            battle.finish();
                        }
                        if (pendingBattle != null) {
                            pendingBattle.finish();
                        }
                        commandState = 0;
                        if (sides[currentSide].side == 1) {
                            dialogue.setText(texts.getText(66));
                        } else {
                            dialogue.setText(texts.getText(67));
                        }
                        ScreenManager.setStatus(null, null);
                    }
                    break;
                case 6:
                    cursor.controllable = false;
                    int resultTextId;
                    // In games against the computer, the record entry and the message depend on
                    // whether winnerSide is the human slot. In two-human games, they depend on
                    // whether winnerSide is the side to move. Row 0 or 1 of the end sprites
                    // follows the side value of winnerSide.
                    if (sides[0].control == 1 || sides[1].control == 1) {
                        if (sides[winnerSide].control == 0) {
                            if (opponent.level == 1 && Records.get().getEntry(1).values[0] == 0) {
                                showFirstWinText = true;
                            }
                            Records.get().mark(opponent.level, 0);
                            if (sides[winnerSide].side == 0) {
                                resultTextId = 69;
                                endSprites.setRow(0);
                            } else {
                                resultTextId = 68;
                                endSprites.setRow(1);
                            }
                            ScreenManager.delay(1000);
                            GameEvents.post(7, 1);
                        } else {
                            Records.get().mark(opponent.level, 1);
                            if (sides[winnerSide].side == 0) {
                                resultTextId = 71;
                                endSprites.setRow(0);
                            } else {
                                resultTextId = 72;
                                endSprites.setRow(1);
                            }
                            GameEvents.post(8, 1);
                        }
                    } else if (winnerSide == currentSide) {
                        if (sides[winnerSide].side == 0) {
                            resultTextId = 69;
                            endSprites.setRow(0);
                        } else {
                            resultTextId = 68;
                            endSprites.setRow(1);
                        }
                        ScreenManager.delay(1000);
                        GameEvents.post(7, 1);
                    } else {
                        if (sides[winnerSide].side == 0) {
                            resultTextId = 71;
                            endSprites.setRow(0);
                        } else {
                            resultTextId = 72;
                            endSprites.setRow(1);
                        }
                        GameEvents.post(8, 1);
                    }
                    // Wrapped 10 pixels narrower than the screen.
                    promptLines = bigFont.wrap(texts.getText(resultTextId), getWidth() - 10);
                    endSprites.setFrame(0);
                    // The first-win dialogue takes over the command bar until handleKeyAction
                    // closes it; otherwise the end screen shows its two soft keys at once.
                    if (showFirstWinText) {
                        ScreenManager.setStatus(null, null);
                        commandState = 0;
                        showFirstWinText = false;
                        subState = 1;
                        dialogue.setText(texts.getText(73));
                    } else {
                        ScreenManager.setStatus("O", "C");
                        commandState = -1;
                        subState = 0;
                    }
                    break;
                case 7:
                    cursor.controllable = false;
                    commandState = 0;
                    ScreenManager.setStatus(null, null);
            }
            // Reached only when the branch above did not return or throw.
            state = newState;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void updateGame() {
        // While paused the frame does nothing, not even the pacing sleep.
        if (paused) {
            return;
        }
        try {
            // Leaving the screen happens here rather than in the key handler; the AI is detached
            // first so it can no longer call back.
            if (exitRequested) {
                exitRequested = false;
                if (opponent != null) {
                    opponent.listener = null;
                }
                if (!Session.aborted) {
                    Music.get().stop();
                }
                Session.switchRequested = true;
                ScreenManager.show(2);
                return;
            }
            long currentTime = System.currentTimeMillis();
            // Taps on the command bar act like keys: the left icon sends 1024, the right icon
            // 2048, and the centre icon 16. Each test only applies once drawStatusBars has set a
            // nonzero width for that icon.
            if (pointer.pressed && commandSprites != null && pointer.y > getHeight() - commandsHeight) {
                if (leftStatusWidth != 0 && pointer.x < leftStatusWidth) {
                    handleKeyAction(1024);
                    pointer.pressed = false;
                } else if (rightStatusWidth != 0 && pointer.x > getWidth() - rightStatusWidth) {
                    handleKeyAction(2048);
                    pointer.pressed = false;
                } else if (centerStatusWidth != 0 && pointer.x >= getWidth() - centerStatusWidth >> 1 && pointer.x <= getWidth() + centerStatusWidth >> 1) {
                    handleKeyAction(16);
                    pointer.pressed = false;
                }
            }
            // In the dialogue, a tap on the top button band selects the next entry and one on the
            // bottom band the previous one.
            if (pointer.pressed && subState == 3 && (pointer.x > dialogue.x && pointer.x < dialogue.x + dialogue.width)) {
                if (pointer.y > dialogue.topY && pointer.y < dialogue.topY + dialogue.buttonHeight) {
                    dialogue.selectNext();
                }
                if (pointer.y > dialogue.bottomY && pointer.y < dialogue.bottomY + dialogue.buttonHeight) {
                    dialogue.selectPrevious();
                }
            }
            switch (state) {
                case 5:
                    // Two-player games wait here for a confirm in handleKeyAction; games against
                    // the computer go on by themselves once the indicator animation stops.
                    if (opponent == null || indicator.animating) {
                        break;
                    }
                    setState(savedState);
                    break;
                case 0:
                    failCount = 0;
                    // The computer sets its formation in one call. After slot 0, the hand-over
                    // leads to state 0 for slot 1; after slot 1, it leads to state 1 with slot 0
                    // to move.
                    if (sides[currentSide].control == 1) {
                        opponent.play();
                        if (currentSide == 0) {
                            savedState = 0;
                            setState((byte) 5);
                        } else {
                            savedState = 1;
                            setState((byte) 5);
                        }
                    } else if ((pointer.pressed || pointer.released) && subState < 2) {
                        // Converts the tap to board cells. For example with gridLeft 14, gridTop
                        // 40, margin 6 and cell 21, a tap at (60, 100) gives relX 46 and relY 48,
                        // so column 2 and row 2, or column 4 and row 3 on a reversed board.
                        int relX = pointer.x - gridLeft;
                        int relY = pointer.y - (2 * margin + gridTop);
                        if (relX > 0 && relX < gridCell * 7 && relY > 0 && relY < gridCell * 6) {
                            Piece tappedPiece;
                            if (cursor.flipped) {
                                tappedPiece = board.pieceAt(6 - relX / gridCell, 5 - relY / gridCell);
                            } else {
                                tappedPiece = board.pieceAt(relX / gridCell, relY / gridCell);
                            }
                            // A tap on a piece moves the cursor to it; a press also confirms,
                            // which makes the pick.
                            if (tappedPiece != null) {
                                cursor.setPosition(tappedPiece.pos);
                                cursor.refresh();
                                if (pointer.pressed) {
                                    handleKeyAction(131072);
                                }
                            }
                        }
                    }
                    break;
                case 1:
                    // The AI's move is taken once, the timer is cancelled, and state 2 resolves
                    // it.
                    if (moveChosen && sides[currentSide].control == 1) {
                        moveChosen = false;
                        turnTimer.cancel();
                        sourcePos.x = opponent.source.x;
                        sourcePos.y = opponent.source.y;
                        targetPos.x = opponent.target.x;
                        targetPos.y = opponent.target.y;
                        setState((byte) 2);
                    } else if (pointer.pressed || pointer.released) {
                        int relX = pointer.x - gridLeft;
                        int relY = pointer.y - (2 * margin + gridTop);
                        if (relX > 0 && relX < gridCell * 7 && relY > 0 && relY < gridCell * 6) {
                            handleKeyAction(0);
                            // Mode 2 has a piece picked up. A tap on another own piece moves the
                            // cursor there and goes back to mode 1.
                            if (cursor.mode == 2) {
                                int col;
                                int row;
                                if (cursor.flipped) {
                                    col = 6 - (pointer.x - gridLeft) / gridCell;
                                    row = 5 - (pointer.y - (2 * margin + gridTop)) / gridCell;
                                } else {
                                    col = (pointer.x - gridLeft) / gridCell;
                                    row = (pointer.y - (2 * margin + gridTop)) / gridCell;
                                }
                                Piece pieceAtTap = board.pieceAt(col, row);
                                if (pieceAtTap != null && pieceAtTap.side == sides[currentSide].side && pointer.pressed) {
                                    cursor.setPosition(pieceAtTap.pos);
                                    cursor.mode = 1;
                                    cursor.refresh();
                                }
                                Point selectedPos = cursor.position;
                                // A tap next to the selected piece moves it in that direction.
                                if (pointer.pressed && cursor.mode != 1) {
                                    // On a reversed board each board neighbour is sent with the
                                    // opposite code to the unreversed case, so the code always
                                    // matches the direction of the tap on screen; a tap on the
                                    // picked piece's own cell confirms.
                                    if (cursor.flipped) {
                                        if (selectedPos.y - 1 == 5 - (pointer.y - (2 * margin + gridTop)) / gridCell
                                                && selectedPos.x == 6 - (pointer.x - gridLeft) / gridCell) {
                                            handleKeyAction(1048576);
                                        } else if (selectedPos.y + 1 == 5 - (pointer.y - (2 * margin + gridTop)) / gridCell
                                                && selectedPos.x == 6 - (pointer.x - gridLeft) / gridCell) {
                                            handleKeyAction(16384);
                                        } else if (selectedPos.y == 5 - (pointer.y - (2 * margin + gridTop)) / gridCell
                                                && selectedPos.x - 1 == 6 - (pointer.x - gridLeft) / gridCell) {
                                            handleKeyAction(262144);
                                        } else if (selectedPos.y == 5 - (pointer.y - (2 * margin + gridTop)) / gridCell
                                                && selectedPos.x + 1 == 6 - (pointer.x - gridLeft) / gridCell) {
                                            handleKeyAction(65536);
                                        } else if (selectedPos.y == 5 - (pointer.y - (2 * margin + gridTop)) / gridCell
                                                && selectedPos.x == 6 - (pointer.x - gridLeft) / gridCell) {
                                            handleKeyAction(16);
                                        }
                                    } else if (selectedPos.y - 1 == (pointer.y - (2 * margin + gridTop)) / gridCell
                                            && selectedPos.x == (pointer.x - gridLeft) / gridCell) {
                                        handleKeyAction(16384);
                                    } else if (selectedPos.y + 1 == (pointer.y - (2 * margin + gridTop)) / gridCell
                                            && selectedPos.x == (pointer.x - gridLeft) / gridCell) {
                                        handleKeyAction(1048576);
                                    } else if (selectedPos.y == (pointer.y - (2 * margin + gridTop)) / gridCell
                                            && selectedPos.x - 1 == (pointer.x - gridLeft) / gridCell) {
                                        handleKeyAction(65536);
                                    } else if (selectedPos.y == (pointer.y - (2 * margin + gridTop)) / gridCell
                                            && selectedPos.x + 1 == (pointer.x - gridLeft) / gridCell) {
                                        handleKeyAction(262144);
                                    } else if (selectedPos.y == (pointer.y - (2 * margin + gridTop)) / gridCell
                                            && selectedPos.x == (pointer.x - gridLeft) / gridCell) {
                                        handleKeyAction(16);
                                    }
                                }
                            } else if (cursor.mode != 2) {
                                Piece tappedPiece;
                                if (cursor.flipped) {
                                    tappedPiece = board.pieceAt(6 - (pointer.x - gridLeft) / gridCell, 5 - (pointer.y - (2 * margin + gridTop)) / gridCell);
                                } else {
                                    tappedPiece = board.pieceAt((pointer.x - gridLeft) / gridCell, (pointer.y - (2 * margin + gridTop)) / gridCell);
                                }
                                if (tappedPiece != null) {
                                    cursor.setPosition(tappedPiece.pos);
                                    cursor.refresh();
                                    if (pointer.pressed) {
                                        handleKeyAction(131072);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 4:
                    // The computer picks its weapon in one call. If it started the tie, the
                    // hand-over leads to state 4 for the other slot; otherwise both picks are made
                    // and the hand-over leads to state 2, where the tie is fought again.
                    if (sides[currentSide].control == 1) {
                        // During a weapon pick after a tie, the side that started the tie
                        // (attackerSide) owns the piece at sourcePos and the other side owns the
                        // piece at targetPos.
                        int battleX = currentSide == attackerSide ? sourcePos.x : targetPos.x;
                        int battleY = currentSide == attackerSide ? sourcePos.y : targetPos.y;
                        byte chosenKind = opponent.chooseWeapon();
                        board.pieceAt(battleX, battleY).setKind(chosenKind);
                        if (currentSide == attackerSide) {
                            savedState = 4;
                            setState((byte) 5);
                        } else {
                            savedState = 2;
                            setState((byte) 5);
                        }
                    } else if (pointer.pressed || pointer.released) {
                        // The weapon panel spans from a quarter of the dialogue width, less half
                        // an icon, to the full width, less half an icon. It is split into steps of
                        // one third of that span less one icon width. For example, with width 160
                        // and frameWidth 24: panelLeft is 28, panelRight is 148 and iconStep is
                        // 32. x below 60 picks 0, below 92 picks 1, and below 124 picks 2, each
                        // measured from the dialogue as drawn, over the row of icons.
                        int panelLeft = dialogue.x + (dialogue.getWidth() >> 2) - (weaponSprites.frameWidth >> 1);
                        int panelRight = dialogue.x + dialogue.getWidth() - (weaponSprites.frameWidth >> 1);
                        // The clickable band is the icon row, whose bottom edge is 20 pixels above
                        // the bottom of the dialogue.
                        int panelTop = dialogue.topY + dialogue.height - 10 - 10 - weaponSprites.frameHeight;
                        int panelBottom = dialogue.topY + dialogue.height - 10 - 10;
                        if (pointer.x > panelLeft && pointer.x < panelRight && pointer.y > panelTop && pointer.y < panelBottom) {
                            int iconStep = (dialogue.getWidth() - (weaponSprites.frameWidth >> 1) - (dialogue.getWidth() >> 2) - (weaponSprites.frameWidth >> 1)) / 3;
                            if (pointer.x < panelLeft + iconStep) {
                                choiceIndex = 0;
                            } else if (pointer.x < panelLeft + iconStep * 2) {
                                choiceIndex = 1;
                            } else if (pointer.x < panelLeft + iconStep * 3) {
                                choiceIndex = 2;
                            }
                            // A move over an icon only changes the highlight; a press also
                            // confirms the choice.
                            if (pointer.pressed) {
                                handleKeyAction(131072);
                            }
                        }
                    }
                    break;
                case 6:
                    endSprites.advance();
                    break;
                case 3:
                    if (battle != null) {
                        // Battles advance by the time since the previous update, not by a fixed
                        // step.
                        battle.update(currentTime - frameStartTime);
                    }
                    break;
                case 2:
                    switch (subState) {
                        case 0:
                            Piece attacker = board.pieceAt(sourcePos.x, sourcePos.y);
                            Piece defender = board.pieceAt(targetPos.x, targetPos.y);
                            // An empty target is a plain move, played as a kind-4 battle from a
                            // copy of the piece to a copy placed on the target.
                            if (defender == null) {
                                Piece movedAttacker = new Piece(attacker);
                                movedAttacker.setPosition(targetPos);
                                battle = new Battle((byte) 4, new Piece(attacker), movedAttacker);
                                attacker.revealed = false;
                            } else {
                                attacker.battling = true;
                                defender.battling = true;
                                // Defender kinds 4 and 5 bypass the normal comparison. Kind 4
                                // makes a battle of kind 2. Kind 5 makes kind 3 and sets
                                // winnerSide to the attacking side, which later ends the game in
                                // state 6.
                                switch (defender.kind) {
                                    case 4:
                                        defender.engaged = false;
                                        battle = new Battle((byte) 2, new Piece(attacker), new Piece(defender));
                                        break;
                                    case 5:
                                        winnerSide = currentSide;
                                        battle = new Battle((byte) 3, new Piece(attacker), new Piece(defender));
                                        break;
                                    default:
                                        switch (compareUnits(attacker, defender)) {
                                            // For a tie, the copies inside the battle are taken
                                            // with engaged cleared, while the board pieces are set
                                            // back to engaged afterwards. attackerSide records
                                            // which side started the tie, for the weapon pick
                                            // that follows.
                                            case 0:
                                                attacker.engaged = false;
                                                defender.engaged = false;
                                                battle = new Battle((byte) 1, new Piece(attacker), new Piece(defender));
                                                attacker.engaged = true;
                                                defender.engaged = true;
                                                attacker.revealed = false;
                                                defender.revealed = false;
                                                attackerSide = currentSide;
                                                break;
                                            case 1:
                                                attacker.engaged = false;
                                                defender.engaged = false;
                                                // When the computer attacks, the battle is built
                                                // with the pieces swapped. handleBattleEnd swaps
                                                // them back before comparing.
                                                if (sides[currentSide].control != 1) {
                                                    battle = new Battle((byte) 0, new Piece(attacker), new Piece(defender));
                                                } else {
                                                    battle = new Battle((byte) 0, new Piece(defender), new Piece(attacker));
                                                }
                                                attacker.revealed = false;
                                                defender.revealed = false;
                                                break;
                                            case 2:
                                                attacker.engaged = false;
                                                defender.engaged = false;
                                                if (sides[currentSide].control != 1) {
                                                    battle = new Battle((byte) 0, new Piece(attacker), new Piece(defender));
                                                } else {
                                                    battle = new Battle((byte) 0, new Piece(defender), new Piece(attacker));
                                                }
                                        }
                                }
                                // Both board pieces are hidden while the battle shows its copies;
                                // the end of the battle sets them back.
                                attacker.revealed = false;
                                defender.revealed = false;
                            }
                            // The new battle reports its end to handleBattleEnd through this
                            // listener.
                            if (battle != null) {
                                battle.listener = this;
                            }
                            // Any queued battle is consumed by the one just built.
                            pendingBattle = null;
                            subState = 1;
                            break;
                        case 1:
                            if (battle != null) {
                                battle.update(currentTime - frameStartTime);
                            }
                    }
            }
            // Runs in every state except on exit, pause or exception.
            turnTimer.tick();
            indicator.update();
            System.gc();
            frameStartTime = currentTime;
            long frameEndTime = System.currentTimeMillis();
            // Sleeps out the rest of a 100 ms frame. For example, 30 ms since the last frame ended
            // gives a 70 ms sleep. lastFrameTime is taken after the sleep, so the next frame is
            // measured from there.
            if (frameEndTime - lastFrameTime < 100L) {
                try {
                    Thread.sleep(100L - (frameEndTime - lastFrameTime));
                } catch (Exception ignored) {
                }
            }
            lastFrameTime = System.currentTimeMillis();
        } catch (Exception ex) {
            // Any exception drops the rest of the frame, including the timer tick and the pacing.
            ErrorReporter.report(ex);
        }
    }

    /**
     * Called by the cursor through owner. Event kind 0 is a pick, and in state 1 kinds 1 and 2 are
     * a drop and a finished move.
     */
    public final void handleCursorEvent(PointerEvent event) {
        switch (state) {
            case 0:
                switch (subState) {
                    case 0:
                        // The first pick becomes kind 5, the piece whose attack ends the game in
                        // state 2. With awaitingTurn, message 79 is shown before the second pick;
                        // otherwise the second pick starts at once.
                        if (event.target instanceof Cursor && event.kind == 0) {
                            Cursor cursor = (Cursor) event.target;
                            board.pieceAt(cursor.position.x, cursor.position.y).setKind((byte) 5);
                            cursor.refresh();
                            if (SaveData.get().awaitingTurn) {
                                messageId = 79;
                                dialogue.setText(texts.getText(messageId));
                                commandState = 0;
                                subState = 3;
                            } else {
                                commandState = 5;
                                subState = 1;
                            }
                        }
                        break;
                    case 1:
                        if (event.target instanceof Cursor && event.kind == 0) {
                            Cursor cursor = (Cursor) event.target;
                            // The second pick becomes kind 4, then randomFormation deals the rest,
                            // so both picks must be made before the random fill.
                            board.pieceAt(cursor.position.x, cursor.position.y).setKind((byte) 4);
                            cursor.controllable = false;
                            randomFormation();
                            if (SaveData.get().awaitingTurn) {
                                messageId = 80;
                                dialogue.setText(texts.getText(messageId));
                                commandState = 0;
                                subState = 3;
                            } else {
                                commandState = 2;
                                ScreenManager.setStatus("O", "P");
                                subState = 2;
                            }
                        }
                }
                break;
            case 1:
                if (event.target instanceof Cursor) {
                    switch (event.kind) {
                        case 0:
                            // A picked-up piece shows middle icon 1 and a dropped one icon 0.
                            commandState = 1;
                            break;
                        case 1:
                            commandState = 0;
                            break;
                        case 2:
                            // A finished move stops the timer, takes the piece's start cell and
                            // current cell, and resolves them in state 2.
                            turnTimer.stop();
                            Cursor cursor = (Cursor) event.target;
                            sourcePos.x = cursor.origin.x;
                            sourcePos.y = cursor.origin.y;
                            targetPos.x = cursor.position.x;
                            targetPos.y = cursor.position.y;
                            setState((byte) 2);
                    }
                }
        }
    }

    /**
     * Called when a battle animation ends. battle is cleared first, so drawing falls back to the
     * plain board until a new battle starts.
     */
    public final void handleBattleEnd(PointerEvent event) {
        if (!(event.target instanceof Battle)) {
            return;
        }
        battle = null;
        Battle completedBattle = (Battle) event.target;
        switch (state) {
            // State 3 replays a queued battle. It is entered only from a savedState of 3, which
            // the code sets only in games without an opponent, so no attacker swap is undone here.
            // The board pieces are shown again, then the result is applied.
            case 3:
                Piece boardPiece;
                if (completedBattle.defender != null && (boardPiece = board.pieceAt(completedBattle.defender.pos)) != null) {
                    boardPiece.revealed = true;
                }
                if (completedBattle.attacker != null && (boardPiece = board.pieceAt(completedBattle.attacker.pos)) != null) {
                    boardPiece.revealed = true;
                }
                pendingBattle = null;
                switch (completedBattle.kind) {
                    case 1:
                        setState((byte) 4);
                        return;
                    case 4:
                        // A replayed plain move now moves the board piece.
                        board.move(completedBattle.attacker.pos, completedBattle.defender.pos);
                        setState((byte) 1);
                        return;
                    case 0:
                        Piece attacker = completedBattle.attacker;
                        Piece defender = completedBattle.defender;
                        // compareUnits 2 removes the attacker, 1 removes the defender and moves
                        // the attacker onto its cell, and 0 changes nothing.
                        switch (compareUnits(attacker, defender)) {
                            case 2:
                                board.remove(attacker.pos);
                                break;
                            case 1:
                                board.remove(defender.pos);
                                board.move(attacker.pos, defender.pos);
                        }
                        setState((byte) 1);
                        return;
                    case 2:
                        board.pieceAt(completedBattle.defender.pos).revealed = true;
                        board.remove(completedBattle.attacker.pos);
                        setState((byte) 1);
                        return;
                    case 3:
                    default:
                        setState((byte) 1);
                }
                break;
            // In state 2 the first player sees the result of the move. Only event kind 0 is
            // handled here.
            case 2:
                if (event.kind == 0) {
                    switch (completedBattle.kind) {
                        case 2:
                            // A kind-2 battle, where the defender was kind 4, always costs the
                            // attacker its piece. If canRetreat then fails, the defending side is
                            // recorded in winnerSide and the game ends.
                            if (!canRetreat(completedBattle.attacker)) {
                                winnerSide = (currentSide + 1) % 2;
                                board.remove(completedBattle.attacker.pos);
                            } else if (opponent == null) {
                                pendingBattle = completedBattle;
                                savedState = 3;
                                setState((byte) 5);
                                break;
                            } else {
                                board.pieceAt(completedBattle.defender.pos).revealed = true;
                                board.remove(completedBattle.attacker.pos);
                                savedState = 1;
                                setState((byte) 5);
                                break;
                            }
                            setState((byte) 6);
                            break;
                        case 0:
                            Piece battleAttacker = completedBattle.attacker;
                            Piece battleDefender = completedBattle.defender;
                            // The battle was built from the computer's view when it attacked.
                            if (sides[currentSide].control == 1) {
                                Piece swapped = battleAttacker;
                                battleAttacker = battleDefender;
                                battleDefender = swapped;
                            }
                            // 1 means the attacker won, 2 the defender. If the losing side fails
                            // canRetreat, the other slot wins.
                            byte battleOutcome = compareUnits(battleAttacker, battleDefender);
                            switch (battleOutcome) {
                                case 1:
                                    if (!canRetreat(battleDefender)) {
                                        winnerSide = currentSide;
                                    }
                                    break;
                                case 2:
                                    if (!canRetreat(battleAttacker)) {
                                        winnerSide = (currentSide + 1) % 2;
                                    }
                            }
                            // A set winnerSide ends the game at once. Otherwise, two-human games
                            // queue the battle for the other player and apply it in state 3, while
                            // games against the computer apply the result to the board here.
                            if (winnerSide != -1) {
                                setState((byte) 6);
                            } else if (opponent == null) {
                                pendingBattle = completedBattle;
                                savedState = 3;
                                setState((byte) 5);
                                break;
                            } else {
                                // Against the computer the board is changed now and the surviving
                                // piece shown, then the turn passes to the other slot in state 1.
                                switch (battleOutcome) {
                                    case 1:
                                        board.remove(battleDefender.pos);
                                        board.move(battleAttacker.pos, battleDefender.pos);
                                        board.pieceAt(battleDefender.pos).revealed = true;
                                        break;
                                    case 2:
                                        board.remove(battleAttacker.pos);
                                        board.pieceAt(battleDefender.pos).revealed = true;
                                }
                                savedState = 1;
                                setState((byte) 5);
                                break;
                            }
                            break;
                        case 1:
                            // The tie is kept pending for the weapon pick. Against the computer
                            // both board pieces are shown at once; in two-player games they stay
                            // hidden for the hand-over.
                            pendingBattle = completedBattle;
                            if (opponent != null) {
                                Piece tieDefender;
                                if (completedBattle.defender != null && (tieDefender = board.pieceAt(completedBattle.defender.pos)) != null) {
                                    tieDefender.revealed = true;
                                }
                                Piece tieAttacker;
                                if (completedBattle.attacker != null && (tieAttacker = board.pieceAt(completedBattle.attacker.pos)) != null) {
                                    tieAttacker.revealed = true;
                                }
                            }
                            setState((byte) 4);
                            break;
                        // A plain move: two-player games queue it so the next player sees it;
                        // against the computer the piece is moved and shown now.
                        case 4:
                            if (opponent == null) {
                                pendingBattle = completedBattle;
                                savedState = 3;
                                setState((byte) 5);
                                break;
                            } else {
                                Point destination = completedBattle.defender.pos;
                                Piece movedPiece = board.pieceAt(completedBattle.attacker.pos);
                                movedPiece.revealed = true;
                                board.move(movedPiece.pos, destination);
                                savedState = 1;
                                setState((byte) 5);
                            }
                            break;
                        case 3:
                            setState((byte) 6);
                    }
                }
        }
    }

    /**
     * Called by the AI when its move is ready; state 1 reads it on the next update.
     */
    public final void handleMoveChosen() {
        moveChosen = true;
    }

    /**
     * Called by the turn timer. Event kind 0 in state 1 ends the turn without a move and hands
     * over to the other slot, which then also starts in state 1.
     */
    public final void handleTurnEnd(PointerEvent event) {
        switch (state) {
            case 1:
                if (event.kind == 0) {
                    turnTimer.cancel();
                    savedState = 1;
                    setState((byte) 5);
                }
                break;
        }
    }

    /**
     * Decides, from the piece's side, whether that side can play on after losing. The count
     * includes the given piece, still on the board: 3 or fewer gives false, 5 or more gives true.
     * With exactly 4, the first piece found that is not kind 5 or 4 and is not the given piece
     * decides: true if any of its four neighbours on the board is empty or enemy, else false.
     */
    private boolean canRetreat(Piece piece) {
        Vector sidePieces = board.piecesOf(piece.side);
        if (sidePieces.size() <= 3) {
            return false;
        }
        if (sidePieces.size() == 4) {
            for (int i = 0; i < sidePieces.size(); i++) {
                Piece bystander = (Piece) sidePieces.elementAt(i);
                if (bystander.kind != 5
                        && bystander.kind != 4 && !bystander.pos.sameAs(piece.pos)) {
                    for (int offset = -1; offset <= 1; offset += 2) {
                        for (int axis = 0; axis <= 1; axis++) {
                            // Axis 0 steps the column by offset and axis 1 steps the row, so the
                            // two loops visit left, above, right and below.
                            int neighborX = bystander.pos.x + (axis + 1) % 2 * offset;
                            int neighborY = bystander.pos.y + axis * offset;
                            Piece neighbor;
                            if (neighborX >= 0 && neighborX < 7 && neighborY >= 0 && neighborY < 6
                                    && ((neighbor = board.pieceAt(neighborX, neighborY)) == null || neighbor.side != bystander.side)) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            }
        }
        // Also reached with 4 pieces when no piece passes the filter.
        return true;
    }

    /**
     * Stops events and music and pauses the timer with the given time left; updateGame does
     * nothing until resumeGame.
     */
    public final void pauseGame(long remainingTime) {
        GameEvents.release();
        Music.get().stop();
        turnTimer.pause(remainingTime);
        paused = true;
    }

    /**
     * Leaves the screen the same way the exit path in updateGame does, and only if a pause is in
     * effect.
     */
    public final void resumeGame() {
        if (paused) {
            paused = false;
            Session.switchRequested = true;
            ScreenManager.show(2);
        }
    }

    public final void drawScene(Graphics graphics) {
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.setColor(0x8FBE01);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        // The end screen splits the space above the command bar in proportion to the result text,
        // the end sprite and one footer line. For example, with 178 pixels, two 20-pixel lines, a
        // 60-pixel sprite and a 14-pixel line, the total is 114 and the parts are 62, 93 and 21,
        // putting the text at y 11, the sprite centre at 108 and the footer at 165.
        if (state == 6) {
            int traySpace = getHeight() - commandsHeight;
            int totalHeight = promptLines.length * bigFont.getLineHeight() + endSprites.frameHeight + middleFont.getLineHeight();
            int msgHeight = promptLines.length * bigFont.getLineHeight() * traySpace / totalHeight;
            int gameOverHeight = endSprites.frameHeight * traySpace / totalHeight;
            int subHeight = middleFont.getLineHeight() * traySpace / totalHeight;
            int msgY = msgHeight / 2 - promptLines.length * bigFont.getLineHeight() / 2;
            bigFont.drawLines(graphics, promptLines, getWidth() / 2, msgY, 17);
            int gameOverY = msgHeight + gameOverHeight / 2;
            endSprites.draw(graphics, getWidth() / 2, gameOverY, 3);
            int footerY = msgHeight + gameOverHeight + subHeight / 2;
            middleFont.drawText(graphics, texts.getText(70), getWidth() / 2, footerY, 3);
            // The first-win dialogue is drawn over a full-screen tile fill, centred above the
            // command bar.
            if (subState == 1) {
                drawTiles(graphics);
                graphics.translate((getWidth() - dialogue.getWidth()) / 2, (getHeight() - commandsHeight - dialogue.height) / 2);
                dialogue.draw(graphics);
                graphics.translate(-(getWidth() - dialogue.getWidth()) / 2, -(getHeight() - commandsHeight - dialogue.height) / 2);
            }
        } else {
            // Anchor 20 is TOP | LEFT, so the header image sits at the top-left corner.
            graphics.drawImage(headerImage, 0, 0, 20);
            turnTimer.draw(graphics);
            rpsSprites.draw(graphics, rpsCenter.x, rpsCenter.y, 3);
            indicator.draw(graphics);
            graphics.setColor(0xA0C827);
            graphics.fillRect(margin, headerHeight, getWidth() - 2 * margin, getHeight() - headerHeight - commandsHeight);
            graphics.translate(boardX, boardY);
            Board.drawBackground(graphics);
            // Side whose hidden pieces are shown face up; -1 shows none.
            byte viewpoint;
            // In two-player games no hidden piece is shown during a hand-over or the restore
            // prompt, otherwise those of the side to move; against the computer the side of the
            // player's slot is shown.
            if (opponent == null) {
                viewpoint = (state == 5 || state == 7) ? -1 : sides[currentSide].side;
            } else {
                viewpoint = sides[currentSide].control == 0 ? sides[currentSide].side : sides[(currentSide + 1) % 2].side;
            }
            if (state == 2 || state == 3) {
                if (battle == null) {
                    board.drawGrid(graphics);
                    board.drawPieces(graphics, viewpoint);
                } else {
                    battle.draw(graphics, board.flipped);
                    board.drawGrid(graphics);
                    // While a battle is in phase 0 the pieces are drawn row by row, reversed when
                    // the board is, and after the last column of each row the battle's copies on
                    // that row are drawn face up, so pieces on lower rows overlap them.
                    if (battle.phase == 0) {
                        int startRow;
                        int endRow;
                        int step;
                        if (!board.flipped) {
                            startRow = 0;
                            endRow = 6;
                            step = 1;
                        } else {
                            startRow = 5;
                            endRow = -1;
                            step = -1;
                        }
                        Piece battleDefender = battle.defender;
                        Piece battleAttacker = battle.attacker;
                        for (int currentRow = startRow; currentRow != endRow; currentRow += step) {
                            for (int currentCol = 0; currentCol < 7; currentCol++) {
                                Piece tileOccupant = board.pieceAt(currentCol, currentRow);
                                if (tileOccupant != null) {
                                    tileOccupant.draw(graphics, viewpoint);
                                }
                                if (currentCol == 6) {
                                    if (battleDefender != null && battleDefender.pos.y == currentRow) {
                                        battleDefender.draw(graphics, battleDefender.side);
                                    }
                                    if (battleAttacker != null && battleAttacker.pos.y == currentRow) {
                                        battleAttacker.draw(graphics, battleAttacker.side);
                                    }
                                }
                            }
                        }
                    } else if (battle.kind == 2) {
                        Piece battleDefender = battle.defender;
                        Piece battleAttacker = battle.attacker;
                        int startRow;
                        int endRow;
                        int step;
                        Point animPos;
                        if (!board.flipped) {
                            startRow = 0;
                            endRow = 6;
                            step = 1;
                            animPos = new Point(battleDefender.pos.x * cellSize + cellSize / 2, (battleDefender.pos.y + 1) * cellSize);
                        } else {
                            startRow = 5;
                            endRow = -1;
                            step = -1;
                            animPos = new Point((7 - battleDefender.pos.x - 1) * cellSize + cellSize / 2, (6 - battleDefender.pos.y) * cellSize);
                        }
                        for (int currentRow = startRow; currentRow != endRow; currentRow += step) {
                            for (int currentCol = 0; currentCol < 7; currentCol++) {
                                Piece tileOccupant = board.pieceAt(currentCol, currentRow);
                                if (tileOccupant != null) {
                                    tileOccupant.draw(graphics, viewpoint);
                                }
                                if (currentCol == 6 && battleDefender != null && battleDefender.pos.y == currentRow) {
                                    battle.sprite.draw(graphics, animPos.x, animPos.y, 33);
                                }
                            }
                        }
                        if (battleAttacker.getAnimProgress() != 100) {
                            battleAttacker.draw(graphics, battleAttacker.side);
                        }
                    } else {
                        board.drawPieces(graphics, viewpoint);
                        battle.draw(graphics, viewpoint);
                    }
                }
            } else {
                board.drawGrid(graphics);
                cursor.draw(graphics);
                board.drawPieces(graphics, viewpoint);
            }
            graphics.translate(-boardX, -boardY);
            switch (state) {
                case 0:
                    // Formation prompts and dialogues are shown only when the slot to move is not
                    // the computer.
                    if (sides[currentSide].control != 0) {
                        break;
                    }
                    int promptId = -1;
                    switch (subState) {
                        case 0:
                            promptId = 27;
                            break;
                        case 1:
                            promptId = 28;
                            break;
                        case 2:
                            promptId = 29;
                            break;
                        case 3:
                        case 4:
                            graphics.translate((getWidth() - dialogue.getWidth()) / 2, (getHeight() - commandsHeight - dialogue.height) / 2);
                            dialogue.draw(graphics);
                            graphics.translate(-(getWidth() - dialogue.getWidth()) / 2, -(getHeight() - commandsHeight - dialogue.height) / 2);
                    }
                    if (promptId != -1) {
                        middleFont.drawText(graphics, texts.getText(promptId), getWidth() - 6, getWidth() >> 1, headerHeight + (getHeight() - commandsHeight - headerHeight >> 1), 65);
                    }
                    break;
                case 1:
                    if (subState != 1) {
                        break;
                    }
                    graphics.translate((getWidth() - dialogue.getWidth()) / 2, (getHeight() - commandsHeight - dialogue.height) / 2);
                    dialogue.draw(graphics);
                    graphics.translate(-(getWidth() - dialogue.getWidth()) / 2, -(getHeight() - commandsHeight - dialogue.height) / 2);
                    break;
                // The weapon row: a highlight panel under the choice, then three icons at a
                // quarter, a half and three quarters of the dialogue width. The chosen icon uses
                // the last frame of its row and the others the frame before it.
                case 4:
                    if (sides[currentSide].control == 1) {
                        break;
                    }
                    drawTiles(graphics);
                    graphics.translate((getWidth() - dialogue.getWidth()) / 2, (getHeight() - commandsHeight - dialogue.height) / 2);
                    dialogue.draw(graphics);
                    drawPanel(graphics, (choiceIndex + 1) * dialogue.getWidth() / 4 - weaponSprites.frameWidth / 2, dialogue.height - 10 - 10 - weaponSprites.frameHeight, weaponSprites.frameWidth, weaponSprites.frameHeight);
                    weaponSprites.setRow(5);
                    weaponSprites.setFrame(choiceIndex == 0 ? weaponSprites.frameCount - 1 : weaponSprites.frameCount - 2);
                    weaponSprites.draw(graphics, dialogue.getWidth() / 4 - weaponSprites.frameWidth / 6, dialogue.height - 10 - 10 - weaponSprites.frameHeight / 2, 3);
                    weaponSprites.setRow(3);
                    weaponSprites.setFrame(choiceIndex == 1 ? weaponSprites.frameCount - 1 : weaponSprites.frameCount - 2);
                    weaponSprites.draw(graphics, dialogue.getWidth() / 2 - weaponSprites.frameWidth / 6, dialogue.height - 10 - 10 - weaponSprites.frameHeight / 2, 3);
                    weaponSprites.setRow(1);
                    weaponSprites.setFrame(choiceIndex == 2 ? weaponSprites.frameCount - 1 : weaponSprites.frameCount - 2);
                    weaponSprites.draw(graphics, 3 * dialogue.getWidth() / 4 - weaponSprites.frameWidth / 6, dialogue.height - 10 - 10 - weaponSprites.frameHeight / 2, 3);
                    graphics.translate(-(getWidth() - dialogue.getWidth()) / 2, -(getHeight() - commandsHeight - dialogue.height) / 2);
                    break;
                // The hand-over prompt covers the board only in two-player games, so the next
                // player sees no hidden pieces.
                case 5:
                    if (opponent != null) {
                        break;
                    }
                    drawTiles(graphics);
                    graphics.translate((getWidth() - dialogue.getWidth()) / 2, (getHeight() - commandsHeight - dialogue.height) / 2);
                    dialogue.draw(graphics);
                    graphics.translate(-(getWidth() - dialogue.getWidth()) / 2, -(getHeight() - commandsHeight - dialogue.height) / 2);
                    break;
                case 7:
                    drawTiles(graphics);
                    graphics.translate((getWidth() - dialogue.getWidth()) / 2, (getHeight() - commandsHeight - dialogue.height) / 2);
                    dialogue.draw(graphics);
                    graphics.translate(-(getWidth() - dialogue.getWidth()) / 2, -(getHeight() - commandsHeight - dialogue.height) / 2);
            }
        }
    }

    /**
     * Draws the soft-key icons from their letter codes and records their widths for the tap tests;
     * the widths are cleared first, so a side with no icon takes no taps. Left and right share
     * frames except "B", which uses frame 0 on the left and 1 on the right.
     */
    public final void drawStatusBars(Graphics graphics, String leftAction, String rightAction) {
        leftStatusWidth = 0;
        rightStatusWidth = 0;
        int frameIndex = -1;
        if (leftAction.equals("O")) {
            frameIndex = 3;
        } else if (leftAction.equals("B")) {
            frameIndex = 0;
        } else if (leftAction.equals("C")) {
            frameIndex = 2;
        } else if (leftAction.equals("P")) {
            frameIndex = 4;
        }
        if (frameIndex != -1) {
            commandSprites.setFrame(frameIndex);
            leftStatusWidth = commandSprites.frameWidth + 6;
            commandSprites.draw(graphics, 2, getHeight() - 2, 36);
        }
        frameIndex = -1;
        if (rightAction.equals("O")) {
            frameIndex = 3;
        } else if (rightAction.equals("B")) {
            frameIndex = 1;
        } else if (rightAction.equals("C")) {
            frameIndex = 2;
        } else if (rightAction.equals("P")) {
            frameIndex = 4;
        }
        if (frameIndex != -1) {
            commandSprites.setFrame(frameIndex);
            rightStatusWidth = commandSprites.frameWidth + 6;
            commandSprites.draw(graphics, getWidth() - 2, getHeight() - 2, 40);
        }
        // The centre icon shows commandState as its frame and is skipped for -1.
        if (commandState != -1) {
            statusSprites.setFrame(commandState);
            centerStatusWidth = statusSprites.frameWidth + 6;
            statusSprites.draw(graphics, getWidth() >> 1, getHeight() - 4, 33);
        }
    }

    /**
     * Fills the whole screen with the tile image, hiding the board behind a dialogue.
     */
    private void drawTiles(Graphics graphics) {
        for (int tileX = 0; tileX < getWidth(); tileX += tileImage.getWidth()) {
            for (int tileY = 0; tileY < getHeight(); tileY += tileImage.getHeight()) {
                graphics.drawImage(tileImage, tileX, tileY, 20);
            }
        }
    }

    /**
     * Highlight box behind the chosen weapon icon: a filled rounded rectangle with a white
     * outline.
     */
    private static void drawPanel(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(0xA0C827);
        graphics.fillRoundRect(x, y, w, h, 8, 8);
        graphics.setColor(0xFFFFFF);
        graphics.drawRoundRect(x, y, w, h, 8, 8);
    }

    /**
     * Returns 1 when the attacker wins, 2 when the defender wins and 0 for a tie. Kind 2 beats 1,
     * 3 beats 2 and 1 beats 3; equal kinds, or any kind outside 1 to 3, give 0. For example,
     * attacker 3 against defender 2 gives 1.
     */
    public static byte compareUnits(Piece attacker, Piece defender) {
        if (attacker.kind == defender.kind) {
            return 0;
        }
        switch (defender.kind) {
            case 1:
                switch (attacker.kind) {
                    case 2:
                        return 1;
                    case 3:
                        return 2;
                    default:
                        return 0;
                }
            case 2:
                switch (attacker.kind) {
                    case 1:
                        return 2;
                    case 3:
                        return 1;
                    default:
                        return 0;
                }
            case 3:
                switch (attacker.kind) {
                    case 1:
                        return 1;
                    case 2:
                        return 2;
                    default:
                        return 0;
                }
            default:
                return 0;
        }
    }

    /**
     * Handles key codes and the codes that taps are turned into. Each direction has two codes that
     * act alike, and 16 and 131072 both confirm.
     */
    public final void handleKeyAction(int buttonCode) {
        switch (state) {
            case 6:
                switch (subState) {
                    case 0:
                        // While the end screen is showing, only the left soft key (1024) starts a
                        // new game through startRematch. The select keys only close the extra
                        // dialogue shown in subState 1.
                        if (buttonCode != 1024) {
                            break;
                        }
                        startRematch();
                        break;
                    case 1:
                        if (buttonCode != 16 && buttonCode != 131072) {
                            break;
                        }
                        ScreenManager.setStatus("O", "C");
                        commandState = -1;
                        subState = 0;
                }
                break;
            case 0:
                // The computer's formation takes no keys.
                if (sides[currentSide].control == 1) {
                    break;
                }
                switch (buttonCode) {
                    case 1:
                    case 16384:
                        switch (subState) {
                            case 3:
                                dialogue.selectPrevious();
                                break;
                            case 0:
                            case 1:
                                cursor.move((byte) 2);
                        }
                        break;
                    case 2:
                    case 1048576:
                        switch (subState) {
                            case 3:
                                dialogue.selectNext();
                                break;
                            case 0:
                            case 1:
                                cursor.move((byte) 0);
                        }
                        break;
                    case 4:
                    case 65536:
                        switch (subState) {
                            case 0:
                            case 1:
                                cursor.move((byte) 3);
                        }
                        break;
                    case 8:
                    case 262144:
                        switch (subState) {
                            case 0:
                            case 1:
                                cursor.move((byte) 1);
                        }
                        break;
                    case 16:
                    case 131072:
                        switch (subState) {
                            // Confirming message 83 shows message 77 next. Then 77 leads to 78, 78
                            // starts the first pick, 79 starts the second pick, and 80 ends the
                            // formation.
                            case 4:
                                messageId = 77;
                                dialogue.setText(texts.getText(messageId));
                                commandState = 0;
                                subState = 3;
                                ScreenManager.setStatus(null, "P");
                                break;
                            case 3:
                                switch (messageId) {
                                    case 77:
                                        messageId = 78;
                                        dialogue.setText(texts.getText(messageId));
                                        break;
                                    case 78:
                                        subState = 0;
                                        commandState = sides[currentSide].side == 0 ? (byte) 3 : (byte) 4;
                                        break;
                                    case 79:
                                        commandState = 5;
                                        subState = 1;
                                        break;
                                    case 80:
                                        ScreenManager.setStatus("O", "P");
                                        commandState = 2;
                                        subState = 2;
                                }
                                break;
                            // After both picks, confirm reshuffles the rest of the formation.
                            case 2:
                                randomFormation();
                                break;
                            case 1:
                            case 0:
                                cursor.select();
                        }
                        break;
                    case 1024:
                        switch (subState) {
                            // The left key skips the messages shown after a resume and clears
                            // awaitingTurn and the resumed setting, so they do not come back.
                            case 4:
                                commandState = sides[currentSide].side == 0 ? (byte) 3 : (byte) 4;
                                subState = 0;
                                SaveData.get().awaitingTurn = false;
                                Settings.get().setResumed(false);
                                ScreenManager.setStatus(null, "P");
                                break;
                            // The left key ends the formation. After slot 0, slot 1 forms next;
                            // after slot 1, the hand-over leads to state 1.
                            case 2:
                                if (currentSide == 0) {
                                    savedState = 0;
                                    setState((byte) 5);
                                    break;
                                }
                                savedState = 1;
                                setState((byte) 5);
                        }
                        break;
                }
                break;
            case 1:
                if (sides[currentSide].control == 1) {
                    break;
                }
                switch (subState) {
                    case 0:
                        switch (buttonCode) {
                            case 1:
                            case 16384:
                                cursor.move((byte) 2);
                                break;
                            case 2:
                            case 1048576:
                                cursor.move((byte) 0);
                                break;
                            case 4:
                            case 65536:
                                cursor.move((byte) 3);
                                break;
                            case 8:
                            case 262144:
                                cursor.move((byte) 1);
                                break;
                            case 16:
                            case 131072:
                                cursor.select();
                        }
                        break;
                    case 1:
                        switch (buttonCode) {
                            case 1:
                            case 16384:
                                dialogue.selectPrevious();
                                break;
                            case 2:
                            case 1048576:
                                dialogue.selectNext();
                                break;
                            case 16:
                            case 131072:
                                // Confirming message 81 starts the turn timer the same way
                                // setState(1) does, then clears awaitingTurn and the resumed
                                // setting.
                                ScreenManager.setStatus(null, "P");
                                if (Settings.get().isTimerEnabled() && sides[currentSide].control == 0) {
                                    SaveData saveForTimer = SaveData.get();
                                    if (saveForTimer.valid && saveForTimer.remainingTime != -1L) {
                                        turnTimer.setRemaining(saveForTimer.remainingTime);
                                        saveForTimer.remainingTime = -1L;
                                    } else {
                                        turnTimer.setRemaining(15000L);
                                    }
                                    turnTimer.listener = this;
                                }
                                turnTimer.start();
                                subState = 0;
                                messageId = 0;
                                cursor.controllable = true;
                                SaveData.get().awaitingTurn = false;
                                Settings.get().setResumed(false);
                        }
                }
                break;
            case 4:
                if (sides[currentSide].control == 1) {
                    break;
                }
                switch (buttonCode) {
                    case 4:
                    case 65536:
                        // Previous choice with wrap-around: adding 2 modulo 3 takes 0 to 2, 1 to 0
                        // and 2 to 1.
                        choiceIndex = (byte) ((choiceIndex + 3 - 1) % 3);
                        break;
                    case 8:
                    case 262144:
                        choiceIndex = (byte) ((choiceIndex + 1) % 3);
                        break;
                    case 16:
                    case 131072:
                        try {
                            // The tied piece of the slot to move: the tie starter's piece is at
                            // sourcePos and the other at targetPos.
                            int battleX = currentSide == attackerSide ? sourcePos.x : targetPos.x;
                            int battleY = currentSide == attackerSide ? sourcePos.y : targetPos.y;
                            switch (choiceIndex) {
                                case 0:
                                    board.pieceAt(battleX, battleY).setKind((byte) 2);
                                    break;
                                case 1:
                                    board.pieceAt(battleX, battleY).setKind((byte) 1);
                                    break;
                                case 2:
                                    board.pieceAt(battleX, battleY).setKind((byte) 3);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // When the tie starter picks first, the other slot picks next: in
                        // two-player games through a replay of the tie in state 3, which then
                        // leads back to state 4, and against the computer directly in state 4.
                        // After the second pick, state 2 fights the tie again with the new kinds.
                        if (currentSide == attackerSide) {
                            if (opponent == null) {
                                savedState = 3;
                            } else {
                                savedState = 4;
                            }
                        } else {
                            savedState = 2;
                        }
                        setState((byte) 5);
                        break;
                }
                break;
            case 5:
                // Only a slot without the computer confirms a hand-over; against the computer
                // updateGame continues by itself.
                if (sides[currentSide].control != 0) {
                    break;
                }
                switch (buttonCode) {
                    case 16:
                    case 131072:
                        setState(savedState);
                }
                break;
            case 7:
                switch (buttonCode) {
                    case 16:
                    case 131072:
                        // Enters the restored state, then puts the move cells on the battle copies
                        // for state 2, or hides the board pieces at the pending battle's cells for
                        // state 3.
                        setState(savedState);
                        if (savedState == 2) {
                            sourcePos = battle.attacker.pos;
                            targetPos = battle.defender.pos;
                        }
                        if (savedState == 3) {
                            Point attackerPos = pendingBattle.attacker.pos;
                            Piece pendingAttacker = board.pieceAt(attackerPos);
                            if (pendingAttacker != null) {
                                pendingAttacker.revealed = false;
                            }
                            Point defenderPos = pendingBattle.defender.pos;
                            Piece pendingDefender = board.pieceAt(defenderPos);
                            if (pendingDefender != null) {
                                pendingDefender.revealed = false;
                            }
                        }
                }
                break;
        }
        // Code 2048, from the right status icon, asks to leave, except during a hand-over, at the
        // restore prompt or while the first-win dialogue is up.
        if (buttonCode == 2048 && (state != 5 && state != 7 && (state != 6 || subState == 0))) {
            exitRequested = true;
        }
    }

    /**
     * Deals the side's formation at random: kinds 1 to 3 are cleared back to 0, then four
     * unassigned pieces get kind 2, four get kind 1 and every piece still kind 0 gets kind 3. The
     * count of 12 matches 14 pieces less the kind-5 and kind-4 picks.
     */
    private void randomFormation() {
        Vector sidePieces = board.piecesOf(sides[currentSide].side);
        for (int i = 0; i < sidePieces.size(); i++) {
            byte pieceKind = ((Piece) sidePieces.elementAt(i)).kind;
            if (pieceKind == 1 || pieceKind == 2 || pieceKind == 3) {
                ((Piece) sidePieces.elementAt(i)).setKind((byte) 0);
            }
        }
        int remaining = 12;
        // Each pick skips a random number of still unassigned pieces.
        for (int step = 0; step < 4; step++) {
            // The pick is counted among pieces still kind 0, in list order. For example, with a
            // pick of 3 the loop stops on the fourth kind-0 piece; remaining then drops by one for
            // the next pick.
            int pick = Rng.nextInt(remaining--);
            int index = 0;
            while (((Piece) sidePieces.elementAt(index)).kind != 0) {
                index++;
            }
            for (int skip = 0; skip < pick; skip++) {
                index++;
                while (((Piece) sidePieces.elementAt(index)).kind != 0) {
                    index++;
                }
            }
            ((Piece) sidePieces.elementAt(index)).setKind((byte) 2);
        }
        for (int step = 0; step < 4; step++) {
            int pick = Rng.nextInt(remaining--);
            int index = 0;
            while (((Piece) sidePieces.elementAt(index)).kind != 0) {
                index++;
            }
            for (int skip = 0; skip < pick; skip++) {
                index++;
                while (((Piece) sidePieces.elementAt(index)).kind != 0) {
                    index++;
                }
            }
            ((Piece) sidePieces.elementAt(index)).setKind((byte) 1);
        }
        // The pieces left unassigned after the eight picks become kind 3.
        for (int i = 0; i < sidePieces.size(); i++) {
            Piece leftover = (Piece) sidePieces.elementAt(i);
            if (leftover.kind == 0) {
                leftover.setKind((byte) 3);
            }
        }
    }
}
