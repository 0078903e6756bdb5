package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A full-screen canvas run by ScreenManager: loaded step by step behind the loading view, then
 * updated and painted frame by frame. Keys reach handleKeyAction as the screen's codes.
 */
public abstract class BaseScreen extends Canvas {
    public PointerEvent pointer = new PointerEvent();
    public int leftStatusWidth;
    public int rightStatusWidth;
    public int centerStatusWidth;
    /** 0 loading, 1 running, 2 left. */
    int stage;
    int loadedSteps;
    boolean pressPending;
    boolean releasePending;

    public abstract void loadResource(int step);

    public abstract int getLoadStepCount();

    public abstract void unloadResources();

    public abstract void updateGame();

    public abstract void drawScene(Graphics g);

    public abstract void drawStatusBars(Graphics g, String left, String right);

    public abstract void handleKeyAction(int code);

    public abstract void pauseGame(long now);

    public abstract void resumeGame();

    public abstract void saveGame(SaveData save);

    protected void paint(Graphics g) {
        // Painting holds the shared lock so a frame is never drawn while keys or updates change
        // the screen.
        synchronized (ScreenManager.lock) {
            if (stage == 0) {
                LoadingImages.draw(g, getWidth(), getHeight(), loadedSteps, getLoadStepCount());
            } else if (stage == 1) {
                drawScene(g);
                drawStatusBars(g, ScreenManager.leftStatus, ScreenManager.rightStatus);
            }
        }
    }

    /**
     * Number key n gives 1 << (12 + n), the soft keys 1024 (left) and 2048 (right); other keys go
     * by game action: UP 1, DOWN 2, LEFT 4, RIGHT 8, FIRE 16.
     */
    protected void keyPressed(int keyCode) {
        int code;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // KEY_NUM0 gives 4096 and KEY_NUM9 gives 2097152, above the soft key bits, so codes
            // never share a bit.
            code = 1 << (12 + keyCode - KEY_NUM0);
        } else if (keyCode == -6) {
            code = 1024;
        } else if (keyCode == -7) {
            code = 2048;
        } else {
            switch (getGameAction(keyCode)) {
                case UP:
                    code = 1;
                    break;
                case DOWN:
                    code = 2;
                    break;
                case LEFT:
                    code = 4;
                    break;
                case RIGHT:
                    code = 8;
                    break;
                case FIRE:
                    code = 16;
                    break;
                // Keys with no mapped game action are dropped.
                default:
                    return;
            }
        }
        synchronized (ScreenManager.lock) {
            // Keys that arrive while loading or after leaving are dropped.
            if (stage == 1) {
                handleKeyAction(code);
            }
        }
    }

    /** Pointer presses and releases take effect at the start of the next frame. */
    protected void pointerPressed(int x, int y) {
        // Only the place and a flag are stored here; nothing acts on the press until the next
        // frame.
        synchronized (ScreenManager.lock) {
            pointer.x = x;
            pointer.y = y;
            pressPending = true;
        }
    }

    protected void pointerReleased(int x, int y) {
        synchronized (ScreenManager.lock) {
            pointer.x = x;
            pointer.y = y;
            releasePending = true;
        }
    }

    protected void pointerDragged(int x, int y) {
        // A drag moves the pointer place but sets no pending flag.
        synchronized (ScreenManager.lock) {
            pointer.x = x;
            pointer.y = y;
        }
    }
}
