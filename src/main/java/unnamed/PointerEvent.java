package unnamed;

/**
 * Either an event from a game part to its listener (target and kind), or the pointer state of a
 * screen (x, y, pressed, released).
 */
public final class PointerEvent {
    public Object target;
    public int kind;
    public int x;
    public int y;
    public boolean pressed;
    public boolean released;

    public PointerEvent() {
    }

    /**
     * Builds a part-to-listener event. x, y, pressed and released keep their defaults.
     */
    public PointerEvent(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }
}
