// Stand-in for Minecraft's net.minecraft.nbt.NbtIo (plain host replacement, not the game's code).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Binary NBT codec: a root compound is written as type byte 10, an empty name, then its payload.
 * Used by FriendlyByteBuf.writeNbt/readNbt and by the host's saved-data and player files.
 */
public class NbtIo {
    private NbtIo() {
    }

    /** write a root compound to a DataOutput */
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.m_6434_(out);
    }

    /** read a root compound from a DataInput (what write(CompoundTag, DataOutput) wrote) */
    public static CompoundTag read(DataInput in) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) {
            throw new IOException("Root tag must be a named compound tag, found type " + type);
        }
        in.readUTF();
        return CompoundTag.read(in, 0);
    }

    /** write a root compound to a stream (the stream is not closed) */
    public static void write(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        write(tag, (DataOutput) d);
        d.flush();
    }

    /** read a root compound from a stream */
    public static CompoundTag read(InputStream in) throws IOException {
        return read((DataInput) new DataInputStream(in));
    }

    /** write a root compound to a file (parent folders created; written to a temp file, then moved) */
    public static void write(CompoundTag tag, File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp))) {
            write(tag, out);
        }
        java.nio.file.Files.move(tmp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** read a root compound from a file; null when the file does not exist */
    public static CompoundTag read(File file) throws IOException {
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            return read(in);
        }
    }

    static Tag readPayload(byte type, DataInput in, int depth) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE: return ByteTag.read(in);
            case Tag.TAG_INT: return IntTag.read(in);
            case Tag.TAG_LONG: return LongTag.read(in);
            case Tag.TAG_STRING: return StringTag.read(in);
            case Tag.TAG_LIST: return ListTag.read(in, depth);
            case Tag.TAG_COMPOUND: return CompoundTag.read(in, depth);
            case Tag.TAG_INT_ARRAY: return IntArrayTag.read(in);
            default: throw new IOException("Unsupported NBT tag type " + type);
        }
    }
}
