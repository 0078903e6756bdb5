/*
 * Snapshots a piece's side, kind, engaged and battling flags and board cell. It stores them as six
 * single bytes, and the reading constructor takes them back in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SavedUnit {
    public byte side;
    public byte kind;
    public boolean engaged;
    public boolean battling;
    public int x;
    public int y;

    SavedUnit(Piece piece) {
        side = piece.side;
        kind = piece.kind;
        engaged = piece.engaged;
        battling = piece.battling;
        // The piece must have a position; a null pos throws NullPointerException here.
        x = piece.pos.x;
        y = piece.pos.y;
    }

    SavedUnit(DataInputStream in) throws IOException {
        side = in.readByte();
        kind = in.readByte();
        engaged = in.readBoolean();
        battling = in.readBoolean();
        x = in.readByte();
        y = in.readByte();
    }

    void write(DataOutputStream out) throws IOException {
        out.writeByte(side);
        out.writeByte(kind);
        out.writeBoolean(engaged);
        out.writeBoolean(battling);
        // writeByte keeps only the low 8 bits and readByte is signed, so coordinates read back
        // unchanged only within -128 to 127.
        out.writeByte(x);
        out.writeByte(y);
    }
}
