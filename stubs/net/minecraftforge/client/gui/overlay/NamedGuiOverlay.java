// Stand-in for Forge's net.minecraftforge.client.gui.overlay.NamedGuiOverlay (plain host replacement, not Forge's code).
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

/** One HUD overlay, compared by identity. */
public final class NamedGuiOverlay {
    public NamedGuiOverlay(ResourceLocation id) {
    }
}
