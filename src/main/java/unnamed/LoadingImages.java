package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The loading view's three images, dropped by the game screen's last loading step. */
public final class LoadingImages {
    public static Image refereeImage;
    public static Image flowerImage;
    public static Image fightersImage;

    private LoadingImages() {
    }

    static void load() {
        refereeImage = ResourceLoader.loadImage("load_referee.png");
        flowerImage = ResourceLoader.loadImage("flower.png");
        fightersImage = ResourceLoader.loadImage("load_fighters.png");
    }

    /** Draws the loading view with a progress bar of done out of total steps. */
    static void draw(Graphics g, int width, int height, int done, int total) {
        g.setColor(0x8FBE01);
        g.fillRect(0, 0, width, height);
        // The three images are drawn only after load() has run. The flower sits at the referee's
        // right edge, because the referee is centred on width / 2.
        if (refereeImage != null) {
            g.drawImage(refereeImage, width / 2, height / 3, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(flowerImage, width / 2 + refereeImage.getWidth() / 2, height / 3, Graphics.LEFT | Graphics.VCENTER);
            g.drawImage(fightersImage, width / 2, height * 2 / 3, Graphics.HCENTER | Graphics.VCENTER);
        }
        int barWidth = width * 3 / 4;
        int barY = height - 20;
        g.setColor(0xFFFFFF);
        g.drawRect((width - barWidth) / 2, barY, barWidth, 6);
        // total must be above zero. With width 240 the bar is 180 wide, and 2 of 4 steps fill 90
        // of it.
        g.fillRect((width - barWidth) / 2, barY, barWidth * done / total, 6);
    }
}
