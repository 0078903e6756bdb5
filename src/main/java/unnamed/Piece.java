package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A warrior. Kinds: 0 unset, 1 rock, 2 paper, 3 scissors, 4 trap, 5 flag; only 1 to 3 move.
 * warriors.png holds a column each for a plain warrior, a trap and a flag, a row for each side;
 * weapons.png holds a row for each weapon and side (scissors, rock, paper), frame 0 on pieces.
 */
public final class Piece {
    public static Image warriorsImage;
    public static Image shadowImage;
    public static Image weaponsImage;
    /** Pieces are drawn mirrored. */
    public static boolean mirrored;
    /** True while a piece walks. */
    public static boolean moving;
    /** The board is drawn turned, column 6 - x and row 5 - y. */
    static boolean boardFlipped;

    public byte side;
    public byte kind;
    public Point pos;
    public boolean engaged;
    public boolean battling;
    /** Drawn on the board at all. */
    public boolean revealed = true;
    private boolean hidden;
    /** The cell this piece walks to, and how far it has come, 0 to 100. */
    Point walkTarget;
    int progress;

    public Piece(byte side, byte kind) {
        this.side = side;
        this.kind = kind;
    }

    public Piece(Piece other) {
        side = other.side;
        kind = other.kind;
        // The position is copied so the two pieces never share one Point. walkTarget and progress
        // are not copied.
        pos = other.pos == null ? null : other.pos.copy();
        engaged = other.engaged;
        battling = other.battling;
        revealed = other.revealed;
        hidden = other.hidden;
    }

    public final void setKind(byte kind) {
        this.kind = kind;
    }

    public final void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public final void setPosition(Point pos) {
        // Stores a copy, so later changes to the caller's Point do not move the piece.
        this.pos = pos.copy();
    }

    public final int getAnimProgress() {
        return progress;
    }

    static int screenColumn(int x) {
        return boardFlipped ? 6 - x : x;
    }

    static int screenRow(int y) {
        return boardFlipped ? 5 - y : y;
    }

    /** Face up exactly when its side is the viewpoint; -1 shows none. */
    public final void draw(Graphics g, byte viewpoint) {
        if (!revealed) {
            return;
        }
        int cell = GameScreen.cellSize;
        int left = screenColumn(pos.x) * cell;
        int top = screenRow(pos.y) * cell;
        if (walkTarget != null) {
            // This moves linearly toward the target. With a cell of 20, going from column 1 (20)
            // to column 2 (40) at progress 50 gives left 30.
            left += (screenColumn(walkTarget.x) * cell - left) * progress / 100;
            top += (screenRow(walkTarget.y) * cell - top) * progress / 100;
        }
        int centreX = left + cell / 2;
        int bottom = top + cell;
        int transform = mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        g.drawImage(shadowImage, centreX, bottom, Graphics.HCENTER | Graphics.BOTTOM);
        // A viewpoint of -1 matches no side, so every piece is drawn face down.
        boolean faceUp = viewpoint == side;
        // A face-up trap (4) uses column 1 and a face-up flag (5) uses column 2. Warriors and
        // face-down pieces use column 0.
        int column = faceUp && kind >= 4 ? kind - 3 : 0;
        int width = warriorsImage.getWidth() / 3;
        int height = warriorsImage.getHeight() / 2;
        // side must be 0 or 1, since the sheet has two rows.
        g.drawRegion(warriorsImage, column * width, side * height, width, height, transform, centreX, bottom, Graphics.HCENTER | Graphics.BOTTOM);
        if (faceUp && kind >= 1 && kind <= 3) {
            // This maps scissors 3 to 0, rock 1 to 1 and paper 2 to 2, matching the row order in
            // weapons.png. For example, paper on side 1 uses row 2 * 2 + 1 = 5.
            int weapon = kind % 3;
            int iconWidth = weaponsImage.getWidth() / 3;
            int iconHeight = weaponsImage.getHeight() / 6;
            g.drawRegion(weaponsImage, 0, (weapon * 2 + side) * iconHeight, iconWidth, iconHeight, transform, centreX, bottom - height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
