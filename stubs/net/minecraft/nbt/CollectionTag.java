// Stand-in for Minecraft's net.minecraft.nbt.CollectionTag (plain host replacement, not the game's code).
package net.minecraft.nbt;

import java.util.AbstractList;

public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
    /** getElementType */
    public abstract byte m_7264_();
}
