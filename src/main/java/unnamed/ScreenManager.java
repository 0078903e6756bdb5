package unnamed;

import javax.microedition.lcdui.Display;

/** Shows screen 1, the game screen, or screen 2, the menu, and runs the game screen's frames. */
public final class ScreenManager {
    /** Held while a screen loads, updates, paints or takes input. */
    static final Object lock = new Object();
    static String leftStatus = "";
    static String rightStatus = "";
    private static BaseScreen gameScreen;
    private static int delayMs;

    private ScreenManager() {
    }

    public static void show(int id) {
        synchronized (lock) {
            if (gameScreen != null) {
                // Leaving the game screen: it is saved and unloaded, and never updated or painted again.
                SaveData.get().save();
                gameScreen.unloadResources();
                // Stage 2 makes the running thread's checks end its loop.
                gameScreen.stage = 2;
                gameScreen = null;
            }
            Display display = Display.getDisplay(Game.get());
            if (id == 1) {
                // Cleared so the new game screen inherits no switch request, abort or error from
                // the last one.
                Session.switchRequested = false;
                Session.aborted = false;
                Session.failing = false;
                leftStatus = "";
                rightStatus = "";
                delayMs = 0;
                final BaseScreen screen = new GameScreen();
                screen.setFullScreenMode(true);
                gameScreen = screen;
                // Loaded before the screen is shown, so its first paint can draw the loading view.
                LoadingImages.load();
                display.setCurrent(screen);
                // Loading and frames run on their own thread, so show() returns at once.
                new Thread(new Runnable() {
                    public void run() {
                        runScreen(screen);
                    }
                }).start();
            } else {
                display.setCurrent(new Menu());
            }
        }
    }

    /** The game screen while it runs, else null. */
    static BaseScreen runningScreen() {
        // Null while the screen is loading (stage 0) and after it has been left (stage 2).
        return gameScreen != null && gameScreen.stage == 1 ? gameScreen : null;
    }

    private static void runScreen(BaseScreen screen) {
        for (int step = 1; step <= screen.getLoadStepCount(); step++) {
            synchronized (lock) {
                // Checked at every step, so a screen left in mid-load stops loading.
                if (screen.stage != 0) {
                    return;
                }
                screen.loadResource(step);
                screen.loadedSteps = step;
            }
            // The lock is released before this, because painting takes the lock. serviceRepaints
            // waits for the paint, so holding the lock here would block.
            screen.repaint();
            screen.serviceRepaints();
        }
        synchronized (lock) {
            // Only a screen still loading becomes running. One left meanwhile stays at 2.
            if (screen.stage == 0) {
                screen.stage = 1;
            }
        }
        while (true) {
            int wait;
            synchronized (lock) {
                if (screen.stage != 1 || Session.switchRequested) {
                    return;
                }
                // Pending input is handed to this frame and then cleared, so each press or release
                // reaches exactly one update.
                screen.pointer.pressed = screen.pressPending;
                screen.pointer.released = screen.releasePending;
                screen.pressPending = false;
                screen.releasePending = false;
                screen.updateGame();
                if (screen.stage != 1) {
                    return;
                }
            }
            screen.repaint();
            screen.serviceRepaints();
            synchronized (lock) {
                // Cleared only after the paint, so both the update and the paint saw the input.
                screen.pointer.pressed = false;
                screen.pointer.released = false;
                // A requested delay applies to one frame only.
                wait = delayMs;
                delayMs = 0;
            }
            try {
                // The short wait lets input in between frames.
                Thread.sleep(Math.max(wait, 20));
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    /** The soft-key labels; null shows none. */
    public static void setStatus(String left, String right) {
        leftStatus = left == null ? "" : left;
        rightStatus = right == null ? "" : right;
    }

    /** The frame loop waits this long before its next frame. */
    public static void delay(int ms) {
        delayMs = ms;
    }
}
