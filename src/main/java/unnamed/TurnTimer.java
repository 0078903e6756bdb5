/*
 * Counts down a turn against the system clock. While running, the time left comes from a deadline;
 * while stopped, it is kept in remaining. setRemaining loads a time, start turns it into a
 * deadline, and stop or pause fold the deadline back into remaining. tick ends an expired count
 * and notifies the GameScreen listener. draw shows a sprite frame chosen from the seconds left
 * and, when a time is set, the seconds rounded up.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** Counts down a turn; -1 remaining means no turn time is set. */
public final class TurnTimer {
    private final SpriteSheet sprite;
    private final BitmapFont font;
    private Point position = new Point();
    private long remaining = -1L;
    private long deadline;
    private boolean running;
    public GameScreen listener;

    public TurnTimer(SpriteSheet sprite, BitmapFont font) {
        this.sprite = sprite;
        this.font = font;
    }

    public final void setPosition(Point position) {
        this.position = position.copy();
    }

    public final void setRemaining(long remaining) {
        this.remaining = remaining;
        // Loading a new time also stops any running count.
        running = false;
    }

    public final long getRemaining() {
        return running ? Math.max(0L, deadline - System.currentTimeMillis()) : remaining;
    }

    /** Counts down from the remaining time, if one is set. */
    public final void start() {
        // With -1 loaded, start does nothing and the timer stays idle.
        if (remaining >= 0L) {
            deadline = System.currentTimeMillis() + remaining;
            running = true;
        }
    }

    /** Stops where it stands, keeping the remaining time. */
    public final void stop() {
        remaining = getRemaining();
        running = false;
    }

    /** Stops and drops the remaining time. */
    public final void cancel() {
        running = false;
        remaining = -1L;
    }

    public final void pause(long now) {
        if (running) {
            // Unlike stop, this measures against the time passed in rather than reading the clock.
            remaining = Math.max(0L, deadline - now);
            running = false;
        }
    }

    /** On expiry, tells the listener once. */
    public final void tick() {
        if (running && System.currentTimeMillis() >= deadline) {
            // running is cleared before notifying, so later ticks do nothing and handleTurnEnd
            // fires once per start.
            running = false;
            remaining = 0L;
            if (listener != null) {
                listener.handleTurnEnd(new PointerEvent(this, 0));
            }
        }
    }

    public final void draw(Graphics g) {
        long left = getRemaining();
        // Rounds up: 1500 ms left shows 2 and 1 ms shows 1, while -1 gives 0 and is not drawn.
        int seconds = (int) ((left + 999L) / 1000L);
        // With 4 frames, 6 seconds picks frame 2; with no time set, frame 0 is shown.
        sprite.setFrame(left < 0L ? 0 : seconds % sprite.frameCount);
        sprite.draw(g, position.x, position.y, Graphics.HCENTER | Graphics.VCENTER);
        if (left >= 0L) {
            font.drawText(g, String.valueOf(seconds), position.x, position.y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
