/*
 * Holds the one saved game, read from the "save" record store on the first get and written back by
 * save. save first lets the registered owner screen fill the fields. It then writes a valid flag
 * and, only when that flag is set, the turn state, timer, sides, controllers, options, the units
 * and up to two battles. read must take the same fields back in the same order. A read error sets
 * valid to false, so the menu does not offer Continue.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/** The saved game, kept in a record store; its owner, the game screen, fills it on saving. */
public final class SaveData {
    private static SaveData instance;
    private static BaseScreen owner;
    public boolean valid;
    public boolean awaitingTurn;
    public byte state;
    public byte currentSide;
    public byte attackerSide;
    /**
     * -1 means no turn time is set, the same convention TurnTimer uses.
     */
    public long remainingTime = -1L;
    public byte firstSide;
    /**
     * Read back as exactly two bytes.
     */
    public byte[] controllers;
    public int aiLevel;
    public boolean piecesMirrored;
    public boolean mirror;
    /**
     * Holds SavedUnit snapshots, one per piece added.
     */
    public Vector units = new Vector();
    public SavedBattle battle;
    public SavedBattle pending;

    public static SaveData get() {
        if (instance == null) {
            instance = new SaveData();
            DataInputStream in = Storage.read("save");
            if (in != null) {
                try {
                    instance.read(in);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    instance.valid = false;
                }
            }
        }
        return instance;
    }

    public static void setOwner(BaseScreen screen) {
        owner = screen;
    }

    public void addUnit(Piece piece) {
        // Appends a snapshot of the piece's side, kind, flags and cell; earlier units stay in the
        // vector.
        units.addElement(new SavedUnit(piece));
    }

    public void setBattle(Battle battle) {
        this.battle = new SavedBattle(battle);
    }

    public void setPendingBattle(Battle battle) {
        pending = new SavedBattle(battle);
    }

    /** Asks the owner, if there is one, to fill this in, then writes the record store. */
    void save() {
        // owner is null until setOwner is called; without an owner, the fields are written as they
        // stand.
        if (owner != null) {
            owner.saveGame(this);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeBoolean(valid);
            if (valid) {
                out.writeBoolean(awaitingTurn);
                out.writeByte(state);
                out.writeByte(currentSide);
                out.writeByte(attackerSide);
                out.writeLong(remainingTime);
                out.writeByte(firstSide);
                out.write(controllers);
                out.writeInt(aiLevel);
                out.writeBoolean(piecesMirrored);
                out.writeBoolean(mirror);
                // The unit count is written as one byte and read back with readByte.
                out.writeByte(units.size());
                for (int i = 0; i < units.size(); i++) {
                    ((SavedUnit) units.elementAt(i)).write(out);
                }
                // Each battle is preceded by a presence flag, so a null battle takes one byte.
                // With battle set and pending null, the output is true, the battle's bytes, then
                // false.
                SavedBattle[] battles = {battle, pending};
                for (int i = 0; i < battles.length; i++) {
                    out.writeBoolean(battles[i] != null);
                    if (battles[i] != null) {
                        battles[i].write(out);
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // The store is written even after a write error, holding whatever bytes were produced
        // before it.
        Storage.write("save", bytes);
    }

    private void read(DataInputStream in) throws IOException {
        valid = in.readBoolean();
        // An invalid save holds nothing after the flag, so reading stops here.
        if (!valid) {
            return;
        }
        awaitingTurn = in.readBoolean();
        state = in.readByte();
        currentSide = in.readByte();
        attackerSide = in.readByte();
        remainingTime = in.readLong();
        firstSide = in.readByte();
        controllers = new byte[2];
        in.readFully(controllers);
        aiLevel = in.readInt();
        piecesMirrored = in.readBoolean();
        mirror = in.readBoolean();
        // Units are appended to the vector; get calls read only on a freshly made instance.
        int count = in.readByte();
        for (int i = 0; i < count; i++) {
            units.addElement(new SavedUnit(in));
        }
        battle = in.readBoolean() ? new SavedBattle(in) : null;
        pending = in.readBoolean() ? new SavedBattle(in) : null;
    }
}
