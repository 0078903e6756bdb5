package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** The 7 by 6 board. Drawing is relative to the board's top left corner. */
public final class Board {
    public static final int COLUMNS = 7;
    public static final int ROWS = 6;
    /**
     * Cells are stored row by row: (3, 2) is at index 17.
     */
    private final Piece[] cells = new Piece[COLUMNS * ROWS];
    public boolean flipped;
    /** The cell of a picked-up piece, or null. */
    private Point selection;

    public final void place(Piece piece, Point pos) {
        piece.setPosition(pos);
        // The piece's old cell is not cleared here; move removes it first.
        cells[pos.y * COLUMNS + pos.x] = piece;
    }

    public final Piece pieceAt(Point pos) {
        return pieceAt(pos.x, pos.y);
    }

    static boolean onBoard(int x, int y) {
        return x >= 0 && x < COLUMNS && y >= 0 && y < ROWS;
    }

    /** The column step of a direction: 0 down (row + 1), 1 right (column + 1), 2 up, 3 left. */
    static int stepX(int dir) {
        return dir == 1 ? 1 : dir == 3 ? -1 : 0;
    }

    static int stepY(int dir) {
        return dir == 0 ? 1 : dir == 2 ? -1 : 0;
    }

    /** Returns null off the board. */
    public final Piece pieceAt(int x, int y) {
        if (!onBoard(x, y)) {
            return null;
        }
        return cells[y * COLUMNS + x];
    }

    public final Piece remove(Point pos) {
        Piece piece = pieceAt(pos);
        cells[pos.y * COLUMNS + pos.x] = null;
        return piece;
    }

    public final void move(Point from, Point to) {
        place(remove(from), to.copy());
    }

    /** The side's pieces in board order, row by row from row 0. */
    public final Vector piecesOf(byte side) {
        Vector pieces = new Vector();
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] != null && cells[i].side == side) {
                pieces.addElement(cells[i]);
            }
        }
        return pieces;
    }

    public final void clear() {
        for (int i = 0; i < cells.length; i++) {
            cells[i] = null;
        }
        setFlipped(false);
        clearSelection();
    }

    public final void setFlipped(boolean flipped) {
        this.flipped = flipped;
        // The static flag on Piece is kept equal to the board's, for the screen mappings.
        Piece.boardFlipped = flipped;
    }

    final void select(Point pos) {
        selection = pos.copy();
    }

    public final void clearSelection() {
        selection = null;
    }

    /** The grid lines, and the picked piece's cell with the cells it may move to. */
    public final void drawGrid(Graphics g) {
        int cell = GameScreen.cellSize;
        if (selection != null) {
            Piece picked = pieceAt(selection);
            // Direction 4 steps by 0, so the last pass marks the picked cell itself in the
            // brighter colour.
            for (int dir = 0; dir < 5; dir++) {
                int x = selection.x + stepX(dir);
                int y = selection.y + stepY(dir);
                Piece there = pieceAt(x, y);
                // A neighbour is marked when it is empty, holds the other side's piece, or the
                // picked cell is empty.
                if (onBoard(x, y) && (dir == 4 || there == null || picked == null || there.side != picked.side)) {
                    g.setColor(dir == 4 ? 0xFFFF60 : 0xD8F080);
                    // The inset of 1 keeps the grid lines visible over the fill.
                    g.fillRect(Piece.screenColumn(x) * cell + 1, Piece.screenRow(y) * cell + 1, cell - 1, cell - 1);
                }
            }
        }
        g.setColor(0x5A7A00);
        // The <= draws the closing line, giving 8 vertical and 7 horizontal lines.
        for (int col = 0; col <= COLUMNS; col++) {
            g.drawLine(col * cell, 0, col * cell, ROWS * cell);
        }
        for (int row = 0; row <= ROWS; row++) {
            g.drawLine(0, row * cell, COLUMNS * cell, row * cell);
        }
    }

    /** Draws the pieces from the top of the screen down, so lower rows overlap upper ones. */
    public final void drawPieces(Graphics g, byte viewpoint) {
        for (int screenRow = 0; screenRow < ROWS; screenRow++) {
            int y = Piece.screenRow(screenRow);
            for (int x = 0; x < COLUMNS; x++) {
                Piece piece = pieceAt(x, y);
                if (piece != null) {
                    piece.draw(g, viewpoint);
                }
            }
        }
    }

    public static void drawBackground(Graphics g) {
        int cell = GameScreen.cellSize;
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLUMNS; col++) {
                // Cells where row + col is even take the lighter shade.
                g.setColor((row + col) % 2 == 0 ? 0xB8D850 : 0xA8CC3C);
                g.fillRect(col * cell, row * cell, cell, cell);
            }
        }
    }
}
