package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The cursor of the side to move. Modes: 0 setup, select an own piece of kind 0; 1 choose an own
 * piece that moves; 2 a piece is picked up at origin. It tells its owner through handleCursorEvent:
 * kind 0 an own piece selected, kind 1 the pick cancelled, kind 2 a move from origin to position.
 */
public final class Cursor {
    private final Board board;
    private final SpriteSheet sprite;
    public GameScreen owner;
    public byte side;
    public boolean flipped;
    public int mode;
    public boolean controllable;
    public Point position = new Point();
    public Point origin = new Point();

    public Cursor(Board board, SpriteSheet sprite) {
        this.board = board;
        this.sprite = sprite;
    }

    public final void setPosition(Point position) {
        this.position = position.copy();
    }

    /** Shows the board selection only while a piece is picked up. */
    public final void refresh() {
        if (mode == 2) {
            board.select(origin);
        } else {
            board.clearSelection();
        }
        // Sprite row 1 while a piece is held, row 0 otherwise.
        sprite.setRow(mode == 2 ? 1 : 0);
    }

    /** Turns the board and the cursor over for the other player, with no piece picked up. */
    public final void reset() {
        // Each call turns the view over, so it must run exactly once per change of side.
        flipped = !flipped;
        board.setFlipped(flipped);
        mode = 1;
        refresh();
    }

    /** Directions on screen: 0 down, 1 right, 2 up, 3 left. */
    public final void move(byte dir) {
        if (!controllable) {
            return;
        }
        int dx = Board.stepX(dir);
        int dy = Board.stepY(dir);
        // Directions are on screen; on a flipped board they are reversed to become board steps.
        if (flipped) {
            dx = -dx;
            dy = -dy;
        }
        // While a piece is held the step is measured from its origin, so it only reaches the four
        // neighbours.
        int x = (mode == 2 ? origin.x : position.x) + dx;
        int y = (mode == 2 ? origin.y : position.y) + dy;
        if (!Board.onBoard(x, y)) {
            return;
        }
        if (mode != 2) {
            position = new Point(x, y);
            return;
        }
        Piece there = board.pieceAt(x, y);
        // A step onto an own piece is ignored; an empty cell or an enemy reports a move, and the
        // mode stays 2.
        if (there == null || there.side != side) {
            position = new Point(x, y);
            board.clearSelection();
            owner.handleCursorEvent(new PointerEvent(this, 2));
        }
    }

    public final void select() {
        if (!controllable) {
            return;
        }
        Piece piece = board.pieceAt(position);
        // Selecting while holding cancels the pick and puts the cursor back on the origin.
        if (mode == 2) {
            mode = 1;
            position = origin.copy();
            refresh();
            owner.handleCursorEvent(new PointerEvent(this, 1));
        } else if (piece != null && piece.side == side && (mode == 0 ? piece.kind == 0 : piece.kind >= 1 && piece.kind <= 3)) {
            // In setup, mode 0, the piece is only reported and not picked up.
            if (mode == 1) {
                origin = position.copy();
                mode = 2;
                refresh();
            }
            owner.handleCursorEvent(new PointerEvent(this, 0));
        }
    }

    public final void draw(Graphics g) {
        // The cursor is hidden while a piece walks.
        if (!controllable || Piece.moving) {
            return;
        }
        sprite.advance();
        int cell = GameScreen.cellSize;
        sprite.draw(g, Piece.screenColumn(position.x) * cell + cell / 2, Piece.screenRow(position.y) * cell + cell / 2, Graphics.HCENTER | Graphics.VCENTER);
    }
}
