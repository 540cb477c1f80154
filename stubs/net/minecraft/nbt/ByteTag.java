// Stand-in for Minecraft's net.minecraft.nbt.ByteTag (plain host replacement, not the game's code).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Unlike the game's ByteTag, equals isn't overridden, so equal bytes match only as one instance.
 */
public class ByteTag extends NumericTag {
    private final byte data;

    private ByteTag(byte data) {
        this.data = data;
    }

    /** valueOf */
    public static ByteTag m_128266_(byte data) {
        return new ByteTag(data);
    }

    @Override
    public byte m_7060_() {
        return TAG_BYTE;
    }

    @Override
    public ByteTag m_6426_() {
        return this;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeByte(data);
    }

    static ByteTag read(DataInput in) throws IOException {
        return new ByteTag(in.readByte());
    }

    @Override
    public long m_7046_() {
        return data;
    }

    @Override
    public Number m_8103_() {
        return data;
    }

    @Override
    public String toString() {
        return data + "b";
    }
}
