// Stand-in for Minecraft's net.minecraft.world.item.Rarity (plain host replacement, not the game's code).
package net.minecraft.world.item;

import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Style;

public enum Rarity {
    COMMON(ChatFormatting.WHITE),
    UNCOMMON(ChatFormatting.YELLOW),
    RARE(ChatFormatting.AQUA),
    EPIC(ChatFormatting.LIGHT_PURPLE);

    /** color */
    public final ChatFormatting f_43022_;

    Rarity(ChatFormatting color) {
        this.f_43022_ = color;
    }

    /** Forge: the style change this rarity applies to names */
    public UnaryOperator<Style> getStyleModifier() {
        return style -> style.m_131140_(f_43022_);
    }
}
