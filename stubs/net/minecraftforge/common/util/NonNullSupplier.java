// Stand-in for Forge's net.minecraftforge.common.util.NonNullSupplier (plain host replacement, not the game's code).
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullSupplier<T> {
    T get();
}
