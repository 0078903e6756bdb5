/*
 * Snapshots a Battle's kind, attacker and defender, and writes or reads them in a fixed order: the
 * kind byte, then the attacker unit, then the defender unit.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A battle's kind and its two pieces: first the attacker, second the defender. */
public final class SavedBattle {
    public byte type;
    public SavedUnit first;
    public SavedUnit second;

    SavedBattle(Battle battle) {
        type = battle.kind;
        first = new SavedUnit(battle.attacker);
        second = new SavedUnit(battle.defender);
    }

    /**
     * Reads in the same order write uses, so the two must change together.
     */
    SavedBattle(DataInputStream in) throws IOException {
        type = in.readByte();
        first = new SavedUnit(in);
        second = new SavedUnit(in);
    }

    void write(DataOutputStream out) throws IOException {
        out.writeByte(type);
        first.write(out);
        second.write(out);
    }
}
