package unnamed;

/**
 * Holds one player's side, who controls it, and where its cursor stands.
 */
public final class PlayerSlot {
    public byte side;
    /** 0 a human, 1 the computer. */
    public byte control;
    public Point cursorPos;
}
