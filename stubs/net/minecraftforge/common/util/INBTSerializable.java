// Stand-in for Forge's net.minecraftforge.common.util.INBTSerializable (plain host replacement, not the game's code).
package net.minecraftforge.common.util;

import net.minecraft.nbt.Tag;

public interface INBTSerializable<T extends Tag> {
    T serializeNBT();

    void deserializeNBT(T nbt);
}
