/*
 * Holds the menu's options in one instance, read from the "settings" store on the first get and
 * rewritten whole by choose and setResumed. The record holds aiLevel as an int, then playerSide,
 * the timer flag, the mirrored flag and the resumed flag. Fields left unread by a missing or short
 * record keep their defaults: level 1, side 0, timer on, not mirrored, resumed.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** The menu's options, kept in a record store. */
public final class Settings {
    private static Settings instance;
    /** -1 two players, else the computer's level 1 to 3. */
    public int aiLevel = 1;
    /**
     * Used by Menu as the Side choice index: 0 is Blue, 1 is Red.
     */
    public byte playerSide;
    private boolean timerEnabled = true;
    private boolean mirrored;
    private boolean resumed = true;

    public static Settings get() {
        if (instance == null) {
            instance = new Settings();
            DataInputStream in = Storage.read("settings");
            if (in != null) {
                try {
                    instance.aiLevel = in.readInt();
                    instance.playerSide = in.readByte();
                    instance.timerEnabled = in.readBoolean();
                    instance.mirrored = in.readBoolean();
                    instance.resumed = in.readBoolean();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return instance;
    }

    public boolean isMirrored() {
        return mirrored;
    }

    public boolean isTimerEnabled() {
        return timerEnabled;
    }

    public boolean isResumed() {
        return resumed;
    }

    /**
     * The store keeps one record, so every option is rewritten along with this flag.
     */
    public void setResumed(boolean resumed) {
        this.resumed = resumed;
        save();
    }

    /** Stores the menu's choices. */
    void choose(int aiLevel, byte playerSide, boolean timerEnabled, boolean mirrored) {
        this.aiLevel = aiLevel;
        this.playerSide = playerSide;
        this.timerEnabled = timerEnabled;
        this.mirrored = mirrored;
        save();
    }

    /**
     * The write order must match the read order in get.
     */
    private void save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(aiLevel);
            out.writeByte(playerSide);
            out.writeBoolean(timerEnabled);
            out.writeBoolean(mirrored);
            out.writeBoolean(resumed);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        Storage.write("settings", bytes);
    }
}
