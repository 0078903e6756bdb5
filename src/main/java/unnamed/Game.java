/*
 * The first startApp loads the text table, fetches the Settings, SaveData and Records singletons
 * and shows screen 2; later calls find texts set and resume the running screen instead. Pausing
 * and destruction save the game under ScreenManager.lock, and the static instance lets other code
 * reach the MIDlet.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/** The MIDlet: opens the menu, and pauses, resumes and saves the game screen with the host. */
public final class Game extends MIDlet {
    private static Game instance;
    private TextTable texts;

    public Game() {
        instance = this;
    }

    public static Game get() {
        return instance;
    }

    public TextTable getTexts() {
        return texts;
    }

    protected void startApp() throws MIDletStateChangeException {
        // A null texts marks the first start; a failed text load aborts startup through
        // MIDletStateChangeException.
        if (texts == null) {
            try {
                texts = new TextTable("/res/texts.txt");
            } catch (IOException ex) {
                throw new MIDletStateChangeException(ex.getMessage());
            }
            Settings.get();
            SaveData.get();
            Records.get();
            ScreenManager.show(2);
            return;
        }
        synchronized (ScreenManager.lock) {
            BaseScreen screen = ScreenManager.runningScreen();
            if (screen != null) {
                screen.resumeGame();
            }
        }
    }

    protected void pauseApp() {
        synchronized (ScreenManager.lock) {
            BaseScreen screen = ScreenManager.runningScreen();
            if (screen != null) {
                screen.pauseGame(System.currentTimeMillis());
            }
            SaveData.get().save();
        }
    }

    protected void destroyApp(boolean unconditional) {
        synchronized (ScreenManager.lock) {
            SaveData.get().save();
        }
    }

    /**
     * Calls destroyApp itself before notifyDestroyed, because the host does not call destroyApp
     * after notifyDestroyed.
     */
    void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
