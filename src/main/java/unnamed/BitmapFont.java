package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws text either from a glyph strip image described by a .des resource, or with a system font
 * in one colour. A .des file is text: the line height on the first line, then one line per glyph
 * holding the character, a space, its x in the image, a space and its width.
 */
public final class BitmapFont {
    private Image glyphs;
    private String chars;
    private int[] glyphX;
    private int[] glyphWidth;
    private Font font;
    private int colour;
    private int lineHeight;

    public BitmapFont(Image glyphs, String desPath) throws FontLoadException {
        InputStream in = getClass().getResourceAsStream(desPath);
        // A missing resource is reported as a FontLoadException.
        if (in == null) {
            throw new FontLoadException("no font description " + desPath);
        }
        try {
            Vector lines = TextTable.readLines(in);
            lineHeight = Integer.parseInt(((String) lines.elementAt(0)).trim());
            int count = lines.size() - 1;
            StringBuffer charList = new StringBuffer();
            glyphX = new int[count];
            glyphWidth = new int[count];
            for (int i = 0; i < count; i++) {
                String line = (String) lines.elementAt(i + 1);
                // The character is at index 0 and the numbers start at index 2: "A 12 7" gives x
                // 12 and width 7.
                charList.append(line.charAt(0));
                String numbers = line.substring(2).trim();
                int space = numbers.indexOf(' ');
                glyphX[i] = Integer.parseInt(numbers.substring(0, space));
                glyphWidth[i] = Integer.parseInt(numbers.substring(space + 1).trim());
            }
            chars = charList.toString();
            // The image is kept only after the whole description has been read.
            this.glyphs = glyphs;
        } catch (IOException ex) {
            throw new FontLoadException("unreadable font description " + desPath);
        } catch (RuntimeException ex) {
            throw new FontLoadException("unreadable font description " + desPath);
        }
    }

    public BitmapFont(Font font, int colour) {
        this.font = font;
        this.colour = colour;
        lineHeight = font.getHeight();
    }

    public int getLineHeight() {
        return lineHeight;
    }

    private int stringWidth(String text) {
        if (font != null) {
            return font.stringWidth(text);
        }
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            int glyph = chars.indexOf(text.charAt(i));
            // Characters not in the font take half the line height, as drawLines also skips them;
            // the two must stay equal.
            width += glyph == -1 ? lineHeight / 2 : glyphWidth[glyph];
        }
        return width;
    }

    /** Breaks the text into lines at spaces so that each fits the width where a word allows. */
    public String[] wrap(String text, int width) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        // The test uses <= so the text after the last space is still taken; an empty text gives
        // one empty line.
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end == -1) {
                end = text.length();
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            // A single word wider than the width is never split; it gets a line of its own.
            if (line.length() > 0 && stringWidth(joined) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            start = end + 1;
        }
        lines.addElement(line);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        drawLines(g, new String[]{text}, x, y, anchor);
    }

    public void drawText(Graphics g, String text, int width, int x, int y, int anchor) {
        drawLines(g, wrap(text, width), x, y, anchor);
    }

    /**
     * Places the block of lines by the anchor: LEFT, HCENTER or RIGHT across, TOP, VCENTER, or
     * BOTTOM and BASELINE (the block's bottom) down. Each line is aligned the same way across.
     */
    public void drawLines(Graphics g, String[] lines, int x, int y, int anchor) {
        int top = y;
        int blockHeight = lines.length * lineHeight;
        // Three lines of height 10 centred on y 50 start at top 35.
        if ((anchor & Graphics.VCENTER) != 0) {
            top = y - blockHeight / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            top = y - blockHeight;
        }
        if (font != null) {
            // The system font and colour are set once for the whole block.
            g.setFont(font);
            g.setColor(colour);
        }
        for (int i = 0; i < lines.length; i++) {
            int left = x;
            int width = stringWidth(lines[i]);
            if ((anchor & Graphics.HCENTER) != 0) {
                left = x - width / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                left = x - width;
            }
            int lineTop = top + i * lineHeight;
            if (font != null) {
                // The left edge is already computed, so each line is drawn from its top left.
                g.drawString(lines[i], left, lineTop, Graphics.TOP | Graphics.LEFT);
                continue;
            }
            for (int c = 0; c < lines[i].length(); c++) {
                int glyph = chars.indexOf(lines[i].charAt(c));
                if (glyph == -1) {
                    left += lineHeight / 2;
                    continue;
                }
                // Glyphs lie on one strip starting at y 0, each lineHeight tall.
                g.drawRegion(glyphs, glyphX[glyph], 0, glyphWidth[glyph], lineHeight, Sprite.TRANS_NONE, left, lineTop, Graphics.TOP | Graphics.LEFT);
                left += glyphWidth[glyph];
            }
        }
    }
}
