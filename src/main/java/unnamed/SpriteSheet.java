package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** An image cut into columns (frames) and rows; each frame may last a number of ticks. */
public final class SpriteSheet {
    private final Image image;
    /**
     * ticks[row][frame] is how many advance calls a frame lasts. When ticks is null, every call
     * moves on one frame.
     */
    private final int[][] ticks;
    public final int frameWidth;
    public final int frameHeight;
    public final int frameCount;
    private int frame;
    private int row;
    private int elapsed;

    public SpriteSheet(Image image, int columns, int rows, int[][] ticks) {
        this.image = image;
        this.ticks = ticks;
        // Integer division, so 100 pixels in 3 columns gives frames of 33 and leaves 1 pixel
        // unused.
        frameWidth = image.getWidth() / columns;
        frameHeight = image.getHeight() / rows;
        frameCount = columns;
    }

    public final void setFrame(int frame) {
        this.frame = frame;
        elapsed = 0;
    }

    public final void setRow(int row) {
        this.row = row;
    }

    public final int getFrame() {
        return frame;
    }

    /** Counts one tick; returns true when the last frame has ended and the sheet wrapped to 0. */
    public final boolean advance() {
        // A tick count of 0 or 1 moves on every call, since ++elapsed is already 1.
        if (ticks != null && ++elapsed < ticks[row][frame]) {
            return false;
        }
        elapsed = 0;
        // Returns true only on the call that lands back on frame 0.
        frame = (frame + 1) % frameCount;
        return frame == 0;
    }

    public final void draw(Graphics g, int x, int y, int anchor) {
        g.drawRegion(image, frame * frameWidth, row * frameHeight, frameWidth, frameHeight, Sprite.TRANS_NONE, x, y, anchor);
    }
}
