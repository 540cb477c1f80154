// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData (plain host replacement, not the game's code).
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {
    private boolean dirty;

    /** save: writes this data into the given tag and returns it. */
    public abstract CompoundTag m_7176_(CompoundTag tag);

    /** setDirty */
    public void m_77762_() {
        m_77760_(true);
    }

    public void m_77760_(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean m_77764_() {
        return dirty;
    }

    /** save(File): the data under "data", written with the NBT codec. */
    public void m_77757_(File file) {
        if (!m_77764_()) {
            return;
        }
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        try {
            NbtIo.write(root, file);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save data " + this, e);
        }
        m_77760_(false);
    }
}
