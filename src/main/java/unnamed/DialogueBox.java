package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A box of wrapped text as wide as the arrow strips, with an arrow strip above and below the
 * lines (row 0 and row 1 of the arrows), shown when the text can scroll that way.
 */
public final class DialogueBox {
    private static final int PADDING = 4;
    private final SpriteSheet arrows;
    private final BitmapFont font;
    private final int maxHeight;
    private String[] lines = new String[0];
    private int scroll;
    private int visibleLines;
    public int width;
    public int height;
    public int x;
    public int topY;
    public int bottomY;
    public int buttonHeight;

    public DialogueBox(SpriteSheet arrows, BitmapFont font, int maxHeight) {
        this.arrows = arrows;
        this.font = font;
        this.maxHeight = maxHeight;
        width = arrows.frameWidth;
        buttonHeight = arrows.frameHeight;
    }

    public final int getWidth() {
        return width;
    }

    /** Wraps the text, sizes the box to it within the maximum height and scrolls to the top. */
    public final void setText(String text) {
        lines = font.wrap(text, width - 2 * PADDING);
        scroll = 0;
        int room = (maxHeight - 2 * buttonHeight - 2 * PADDING) / font.getLineHeight();
        // At least one line is shown even when the maximum is too small, so the height may then
        // exceed it.
        visibleLines = Math.min(lines.length, Math.max(1, room));
        height = visibleLines * font.getLineHeight() + 2 * buttonHeight + 2 * PADDING;
    }

    public final void selectNext() {
        // Scrolling stops when the last line is in view, so the last page stays full.
        if (scroll + visibleLines < lines.length) {
            scroll++;
        }
    }

    public final void selectPrevious() {
        if (scroll > 0) {
            scroll--;
        }
    }

    /** Draws at the translation origin and records that screen place for pointer tests. */
    public final void draw(Graphics g) {
        // The place is taken from the translation, so the caller must translate before drawing.
        x = g.getTranslateX();
        topY = g.getTranslateY();
        // bottomY is the top of the lower arrow strip.
        bottomY = topY + height - buttonHeight;
        g.setColor(0xFFFFFF);
        g.fillRoundRect(0, 0, width, height, 8, 8);
        g.setColor(0x000000);
        g.drawRoundRect(0, 0, width - 1, height - 1, 8, 8);
        if (scroll > 0) {
            arrows.setRow(0);
            arrows.draw(g, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (scroll + visibleLines < lines.length) {
            arrows.setRow(1);
            arrows.draw(g, 0, height - buttonHeight, Graphics.TOP | Graphics.LEFT);
        }
        String[] shown = new String[visibleLines];
        // Before any text is set no lines are visible, and the copy takes nothing.
        System.arraycopy(lines, scroll, shown, 0, visibleLines);
        font.drawLines(g, shown, width / 2, buttonHeight + PADDING, Graphics.TOP | Graphics.HCENTER);
    }
}
