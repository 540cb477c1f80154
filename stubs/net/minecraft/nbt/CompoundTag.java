// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag (plain host replacement, not the game's code).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class CompoundTag implements Tag {
    private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");
    private final Map<String, Tag> tags = new HashMap<>();

    public CompoundTag() {
    }

    @Override
    public byte m_7060_() {
        return TAG_COMPOUND;
    }

    /** getAllKeys */
    public Set<String> m_128431_() {
        return tags.keySet();
    }

    /** size */
    public int m_128440_() {
        return tags.size();
    }

    /** isEmpty */
    public boolean m_128456_() {
        return tags.isEmpty();
    }

    /** put: stores the given instance, returns the previous tag or null */
    public Tag m_128365_(String key, Tag tag) {
        if (tag == null) {
            throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        }
        return tags.put(key, tag);
    }

    /** putByte */
    public void m_128344_(String key, byte v) {
        tags.put(key, ByteTag.m_128266_(v));
    }

    /** putInt */
    public void m_128405_(String key, int v) {
        tags.put(key, IntTag.m_128679_(v));
    }

    /** putLong */
    public void m_128356_(String key, long v) {
        tags.put(key, LongTag.m_128882_(v));
    }

    /** putString */
    public void m_128359_(String key, String v) {
        tags.put(key, StringTag.m_129297_(v));
    }

    /** putBoolean (a byte 1/0) */
    public void m_128379_(String key, boolean v) {
        tags.put(key, ByteTag.m_128266_((byte) (v ? 1 : 0)));
    }

    /** putUUID: stored as an int array of four ints */
    public void m_128362_(String key, UUID id) {
        long m = id.getMostSignificantBits();
        long l = id.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[]{(int) (m >> 32), (int) m, (int) (l >> 32), (int) l}));
    }

    /** getUUID: throws when absent or not a 4-int array */
    public UUID m_128342_(String key) {
        Tag t = tags.get(key);
        if (!(t instanceof IntArrayTag a) || a.m_128648_().length != 4) {
            throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + t);
        }
        int[] v = a.m_128648_();
        return new UUID((long) v[0] << 32 | (v[1] & 0xFFFFFFFFL), (long) v[2] << 32 | (v[3] & 0xFFFFFFFFL));
    }

    /** getTagType: 0 when absent */
    public byte m_128435_(String key) {
        Tag t = tags.get(key);
        return t == null ? TAG_END : t.m_7060_();
    }

    /** contains */
    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    /** contains(key, type); type 99 = any number */
    public boolean m_128425_(String key, int type) {
        int t = m_128435_(key);
        if (t == type) {
            return true;
        }
        return type == TAG_ANY_NUMERIC && t >= TAG_BYTE && t <= TAG_DOUBLE;
    }

    private NumericTag number(String key) {
        return tags.get(key) instanceof NumericTag n ? n : null;
    }

    /** getByte */
    public byte m_128445_(String key) {
        NumericTag n = number(key);
        return n == null ? 0 : n.m_7063_();
    }

    /** getInt */
    public int m_128451_(String key) {
        NumericTag n = number(key);
        return n == null ? 0 : n.m_7047_();
    }

    /** getLong */
    public long m_128454_(String key) {
        NumericTag n = number(key);
        return n == null ? 0L : n.m_7046_();
    }

    /** getBoolean */
    public boolean m_128471_(String key) {
        return m_128445_(key) != 0;
    }

    /** getString: "" when absent or not a string */
    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag s ? s.m_7916_() : "";
    }

    /** getCompound: a new empty compound when absent */
    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** getList(key, elementType): empty when absent or holding another element type */
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag l) {
            if (!l.isEmpty() && l.m_7264_() != type) {
                return new ListTag();
            }
            return l;
        }
        return new ListTag();
    }

    /** remove */
    public void m_128473_(String key) {
        tags.remove(key);
    }

    /** merge */
    public CompoundTag m_128391_(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            if (e.getValue() instanceof CompoundTag c && tags.get(e.getKey()) instanceof CompoundTag mine) {
                mine.m_128391_(c);
            } else {
                tags.put(e.getKey(), e.getValue().m_6426_());
            }
        }
        return this;
    }

    /** copy (deep) */
    @Override
    public CompoundTag m_6426_() {
        CompoundTag c = new CompoundTag();
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            c.tags.put(e.getKey(), e.getValue().m_6426_());
        }
        return c;
    }

    private List<String> sortedKeys() {
        List<String> keys = new ArrayList<>(tags.keySet());
        Collections.sort(keys);
        return keys;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        // Keys are written in sorted order, while the game's writer follows the map's iteration
        // order, so the bytes can differ even though both read back to an equal compound.
        for (String key : sortedKeys()) {
            Tag t = tags.get(key);
            out.writeByte(t.m_7060_());
            out.writeUTF(key);
            t.m_6434_(out);
        }
        out.writeByte(TAG_END);
    }

    /**
     * Unlike the game's reader, no size accounter is passed or charged here, so this depth cap is
     * the only limit on input.
     */
    static CompoundTag read(DataInput in, int depth) throws IOException {
        if (depth > 512) {
            throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        }
        CompoundTag c = new CompoundTag();
        byte type;
        while ((type = in.readByte()) != TAG_END) {
            String key = in.readUTF();
            c.tags.put(key, NbtIo.readPayload(type, in, depth + 1));
        }
        return c;
    }

    @Override
    public boolean equals(Object o) {
        // Byte and int tags here compare by identity, unlike the game's, so compounds built
        // separately with equal numbers are unequal. A copy's byte and int entries still match the
        // source's, because those tags copy to themselves.
        return o == this || o instanceof CompoundTag c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    /** SNBT with the keys sorted (deterministic for equal tags) */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (String key : sortedKeys()) {
            if (b.length() > 1) {
                b.append(',');
            }
            b.append(SIMPLE_KEY.matcher(key).matches() ? key : StringTag.quote(key)).append(':').append(tags.get(key));
        }
        return b.append('}').toString();
    }
}
