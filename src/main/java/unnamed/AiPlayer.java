package unnamed;

import java.util.Vector;

/**
 * The computer's side. Level 1 plays at random; level 2 sets its flag on its back row behind the
 * trap and prefers attacks; level 3 also advances toward the other side's back row when it cannot
 * attack. It looks at the board only, where the other side's kinds are hidden from it.
 */
public final class AiPlayer {
    private final PlayerSlot slot;
    private final byte slotIndex;
    private final Board board;
    public int level;
    public GameScreen listener;
    public Point source;
    public Point target;

    public AiPlayer(PlayerSlot slot, byte slotIndex, int level, Board board) {
        this.slot = slot;
        this.slotIndex = slotIndex;
        this.level = level;
        this.board = board;
    }

    /** Rows grow toward slot 0's home; this side advances by -1 from slot 0, +1 from slot 1. */
    private int forward() {
        return slotIndex == 0 ? -1 : 1;
    }

    /** The whole setup of its own pieces: a flag, a trap, then 4 rock, 4 paper, 4 scissors. */
    public final void play() {
        // The side's pieces come in board order, row by row, so the random picks below index a
        // stable list.
        Vector pieces = board.piecesOf(slot.side);
        Piece flag;
        Piece trap;
        if (level == 1) {
            // Level 1 draws the flag and the trap from anywhere and redraws the trap until it
            // differs, so this side needs at least two pieces.
            flag = (Piece) pieces.elementAt(Rng.nextInt(pieces.size()));
            do {
                trap = (Piece) pieces.elementAt(Rng.nextInt(pieces.size()));
            } while (trap == flag);
        } else {
            // Slot 0's back row is row 5 and its trap goes on row 4; slot 1's back row is row 0
            // and its trap on row 1.
            int backRow = slotIndex == 0 ? Board.ROWS - 1 : 0;
            int column = Rng.nextInt(Board.COLUMNS);
            flag = board.pieceAt(column, backRow);
            trap = board.pieceAt(column, backRow + forward());
        }
        // Every kind is cleared first, so the scan below collects exactly the pieces other than
        // the flag and the trap.
        for (int i = 0; i < pieces.size(); i++) {
            ((Piece) pieces.elementAt(i)).setKind((byte) 0);
        }
        flag.setKind((byte) 5);
        trap.setKind((byte) 4);
        Vector rest = new Vector();
        for (int i = 0; i < pieces.size(); i++) {
            if (((Piece) pieces.elementAt(i)).kind == 0) {
                rest.addElement(pieces.elementAt(i));
            }
        }
        // Kinds cycle 1, 2, 3 while the pieces are drawn at random, so 12 remaining pieces get 4
        // of each in shuffled places.
        for (int dealt = 0; !rest.isEmpty(); dealt++) {
            Piece piece = (Piece) rest.elementAt(Rng.nextInt(rest.size()));
            rest.removeElement(piece);
            piece.setKind((byte) (dealt % 3 + 1));
        }
    }

    /** Picks a legal move into source and target and asks the listener for the turn. */
    public final void prepare() {
        Vector moves = new Vector();
        Vector attacks = new Vector();
        Vector advances = new Vector();
        Vector pieces = board.piecesOf(slot.side);
        for (int i = 0; i < pieces.size(); i++) {
            Piece piece = (Piece) pieces.elementAt(i);
            // Only kinds 1 to 3 move; 0 (unset), 4 (trap) and 5 (flag) stay put.
            if (piece.kind < 1 || piece.kind > 3) {
                continue;
            }
            for (int dir = 0; dir < 4; dir++) {
                int x = piece.pos.x + Board.stepX(dir);
                int y = piece.pos.y + Board.stepY(dir);
                if (!Board.onBoard(x, y)) {
                    continue;
                }
                Piece there = board.pieceAt(x, y);
                if (there != null && there.side == slot.side) {
                    continue;
                }
                Point[] move = {piece.pos, new Point(x, y)};
                moves.addElement(move);
                if (there != null) {
                    attacks.addElement(move);
                } else if (y - piece.pos.y == forward()) {
                    advances.addElement(move);
                }
            }
        }
        // With no legal move, source and target keep their old values and the listener is not
        // called.
        if (moves.isEmpty()) {
            return;
        }
        Vector choices = moves;
        // Attacks win over advances at level 2 and up; advances count only at level 3.
        if (level >= 2 && !attacks.isEmpty()) {
            choices = attacks;
        } else if (level >= 3 && !advances.isEmpty()) {
            choices = advances;
        }
        Point[] move = (Point[]) choices.elementAt(Rng.nextInt(choices.size()));
        source = move[0].copy();
        target = move[1].copy();
        if (listener != null) {
            listener.handleMoveChosen();
        }
    }

    /** The weapon after a tie: 1 rock, 2 paper, 3 scissors. */
    public final byte chooseWeapon() {
        return (byte) (Rng.nextInt(3) + 1);
    }
}
