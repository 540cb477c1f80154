// Stand-in for Minecraft's net.minecraft.commands.arguments.UuidArgument (plain host replacement, not the game's code).
package net.minecraft.commands.arguments;

import java.util.UUID;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

/** A UUID in its usual hex-and-dashes form. */
public class UuidArgument implements ArgumentType<UUID> {
    public static final SimpleCommandExceptionType f_113847_ =
            new SimpleCommandExceptionType(Component.m_237113_("Invalid UUID"));

    /** uuid() */
    public static UuidArgument m_113850_() {
        return new UuidArgument();
    }

    /** getUuid(ctx, name) */
    public static UUID m_113853_(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, UUID.class);
    }

    /**
     * No getExamples override exists here, so brigadier's default empty list applies, while the
     * game's UuidArgument offers a sample UUID as its example.
     */
    @Override
    public UUID parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && isUuidChar(reader.peek())) {
            reader.skip();
        }
        String text = reader.getString().substring(start, reader.getCursor());
        try {
            UUID uuid = UUID.fromString(text);
            if (!text.isEmpty()) {
                return uuid;
            }
        } catch (IllegalArgumentException ignored) {
            // reported below
        }
        reader.setCursor(start);
        throw f_113847_.createWithContext(reader);
    }

    private static boolean isUuidChar(char c) {
        return c == '-' || (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }
}
