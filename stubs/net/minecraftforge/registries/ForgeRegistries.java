// Stand-in for Forge's net.minecraftforge.registries.ForgeRegistries (plain host replacement, not the game's code).
package net.minecraftforge.registries;

import net.minecraft.world.inventory.MenuType;

public class ForgeRegistries {
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = new ForgeRegistry<>();
}
