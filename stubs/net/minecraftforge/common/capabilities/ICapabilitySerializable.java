// Stand-in for Forge's net.minecraftforge.common.capabilities.ICapabilitySerializable (plain host replacement, not the game's code).
package net.minecraftforge.common.capabilities;

import net.minecraft.nbt.Tag;
import net.minecraftforge.common.util.INBTSerializable;

public interface ICapabilitySerializable<T extends Tag> extends ICapabilityProvider, INBTSerializable<T> {
}
