package unnamed;

import javax.microedition.lcdui.Graphics;

/** Shows whose turn it is: the first frame for side 0, the last for side 1, turning between. */
public final class Indicator {
    private final SpriteSheet sprite;
    private Point position = new Point();
    private int targetFrame;
    public boolean animating;

    public Indicator(SpriteSheet sprite) {
        this.sprite = sprite;
    }

    public final void setPosition(Point position) {
        this.position = position.copy();
    }

    public final void setSide(byte side) {
        // Side 1's target is the last frame.
        targetFrame = side == 0 ? 0 : sprite.frameCount - 1;
        animating = sprite.getFrame() != targetFrame;
    }

    /** Turns one frame toward the side's frame. */
    public final void update() {
        int frame = sprite.getFrame();
        if (frame != targetFrame) {
            // One frame per update, so turning from frame 0 to frame 7 takes 7 updates.
            sprite.setFrame(frame < targetFrame ? frame + 1 : frame - 1);
        }
        // Animating is false once the side's frame is reached.
        animating = sprite.getFrame() != targetFrame;
    }

    public final void draw(Graphics g) {
        sprite.draw(g, position.x, position.y, Graphics.HCENTER | Graphics.VCENTER);
    }
}
