package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One move on the board. Kinds: 0 a fight with a winner, 1 a tie, 2 a trap, 3 the flag taken,
 * 4 a move onto an empty cell. Phase 0: the attacker's copy walks to the defender's cell; phase
 * 1: the kind's animation; phase 2: ended, the listener told once.
 */
public final class Battle {
    public static SpriteSheet blueRsSprites;
    public static SpriteSheet bluePrSprites;
    public static SpriteSheet blueSpSprites;
    public static SpriteSheet redRsSprites;
    public static SpriteSheet redPrSprites;
    public static SpriteSheet redSpSprites;
    public static SpriteSheet tieRSprites;
    public static SpriteSheet tiePSprites;
    public static SpriteSheet tieSSprites;
    public static SpriteSheet winnerSprites;
    public static SpriteSheet trapSprites;
    private static final int WALK_MS = 600;
    private static final int TICK_MS = 100;

    public byte kind;
    public Piece attacker;
    public Piece defender;
    public int phase;
    public SpriteSheet sprite;
    public GameScreen listener;
    private int elapsed;
    private boolean told;

    public Battle(byte kind, Piece attacker, Piece defender) {
        this.kind = kind;
        this.attacker = attacker;
        this.defender = defender;
        if (kind == 4) {
            // The defender is the mover's copy at the target cell: only the walking copy shows.
            defender.revealed = false;
        }
        prepare();
    }

    /** The animation of the kind, from the shared sprites loaded by the game screen. */
    private SpriteSheet animation() {
        switch (kind) {
            case 0: {
                // Any result other than 1 counts as a win for the defender.
                Piece winner = GameScreen.compareUnits(attacker, defender) == 1 ? attacker : defender;
                switch (winner.kind) {
                    case 1:
                        return winner.side == 0 ? blueRsSprites : redRsSprites;
                    case 2:
                        return winner.side == 0 ? bluePrSprites : redPrSprites;
                    // Kind 3, scissors.
                    default:
                        return winner.side == 0 ? blueSpSprites : redSpSprites;
                }
            }
            case 1:
                return attacker.kind == 1 ? tieRSprites : attacker.kind == 2 ? tiePSprites : tieSSprites;
            case 2:
                return trapSprites;
            case 3:
                // The winner sheet is shared, so its row is set to the attacker's side each time
                // the battle is prepared.
                winnerSprites.setRow(attacker.side);
                return winnerSprites;
            default:
                return null;
        }
    }

    /** Sets the battle back to its start, for a replay. */
    public final void prepare() {
        phase = 0;
        elapsed = 0;
        told = false;
        // The walk aims at the defender's own pos object.
        attacker.walkTarget = defender.pos;
        attacker.progress = 0;
        sprite = animation();
        if (sprite != null) {
            // The sheets are shared statics, so each battle or replay restarts at frame 0.
            sprite.setFrame(0);
        }
    }

    /** Jumps to the end without telling the listener. */
    public final void finish() {
        phase = 2;
        attacker.progress = 100;
        told = true;
        // Clears the shared moving flag so the cursor draws again.
        Piece.moving = false;
    }

    /** Advances by the elapsed time; at the end, tells the listener once. */
    public final void update(long ms) {
        if (phase == 0) {
            Piece.moving = true;
            elapsed += (int) ms;
            // At 300 ms elapsed the progress is 50; it is capped at 100.
            attacker.progress = Math.min(100, elapsed * 100 / WALK_MS);
            if (attacker.progress == 100) {
                Piece.moving = false;
                elapsed = 0;
                // Kind 4 has no animation and skips straight to the end.
                phase = sprite == null ? 2 : 1;
            }
        } else if (phase == 1) {
            // A long frame plays several 100 ms ticks; the loop stops as soon as the animation
            // ends.
            for (elapsed += (int) ms; elapsed >= TICK_MS && phase == 1; elapsed -= TICK_MS) {
                if (sprite.advance()) {
                    phase = 2;
                }
            }
        }
        // The told flag keeps the listener from being called again on later updates.
        if (phase == 2 && !told) {
            told = true;
            if (listener != null) {
                listener.handleBattleEnd(new PointerEvent(this, 0));
            }
        }
    }

    /** Under the grid: marks the two cells of the battle. */
    public final void draw(Graphics g, boolean flipped) {
        int cell = GameScreen.cellSize;
        g.setColor(0xF0E890);
        Point[] cells = {attacker.pos, defender.pos};
        for (int i = 0; i < cells.length; i++) {
            // A flipped board mirrors cells: column 6 - x and row 5 - y, the last column and row.
            int col = flipped ? 6 - cells[i].x : cells[i].x;
            int row = flipped ? 5 - cells[i].y : cells[i].y;
            g.fillRect(col * cell, row * cell, cell, cell);
        }
    }

    /** Over the pieces: the animation on the defender's cell. */
    public final void draw(Graphics g, byte viewpoint) {
        if (phase == 1) {
            int cell = GameScreen.cellSize;
            sprite.draw(g, Piece.screenColumn(defender.pos.x) * cell + cell / 2, Piece.screenRow(defender.pos.y) * cell + cell / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
