// Stand-in for Minecraft's net.minecraft.network.chat.Component (plain host replacement, not the game's code).
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends Message, FormattedText {
    /** the plain text: own contents (translations resolved) followed by the siblings' text */
    @Override
    String getString();

    /** getStyle */
    Style m_7383_();

    /** getVisualOrderText */
    default FormattedCharSequence m_7532_() {
        return FormattedCharSequence.m_13714_(getString(), m_7383_());
    }

    /** literal */
    static MutableComponent m_237113_(String text) {
        return MutableComponent.literal(text);
    }

    /** translatable */
    static MutableComponent m_237115_(String key) {
        return MutableComponent.translatable(key, null, new Object[0]);
    }

    /** translatable with arguments */
    static MutableComponent m_237110_(String key, Object... args) {
        return MutableComponent.translatable(key, null, args);
    }

    /** translatableWithFallback */
    static MutableComponent m_264568_(String key, String fallback) {
        return MutableComponent.translatable(key, fallback, new Object[0]);
    }

    /** empty */
    static MutableComponent m_237119_() {
        return MutableComponent.literal("");
    }
}
