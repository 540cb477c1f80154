// Stand-in for Minecraft's net.minecraft.commands.arguments.EntityArgument (plain host replacement, not the game's code).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** A single player, given by name (or @s). */
public class EntityArgument implements ArgumentType<EntitySelector> {
    public static final SimpleCommandExceptionType f_91439_ =
            new SimpleCommandExceptionType(Component.m_237113_("No player was found"));
    public static final SimpleCommandExceptionType f_91436_ =
            new SimpleCommandExceptionType(Component.m_237113_("Invalid name or UUID"));
    /**
     * The game's message names the unknown selector; this one is fixed text.
     */
    public static final SimpleCommandExceptionType f_91437_ =
            new SimpleCommandExceptionType(Component.m_237113_("Unknown selector type"));

    private EntityArgument() {
    }

    /** player() */
    public static EntityArgument m_91466_() {
        return new EntityArgument();
    }

    /** getPlayer(ctx, name) */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).m_121163_(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Only @s is taken here; the game's argument also accepts @p, @a, @r and @e with bracketed
        // options, and a UUID in place of a name.
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (reader.canRead() && reader.peek() == 's') {
                reader.skip();
                return new EntitySelector(null);
            }
            reader.setCursor(start);
            throw f_91437_.createWithContext(reader);
        }
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        String name = reader.getString().substring(start, reader.getCursor());
        if (name.isEmpty() || name.length() > 16) {
            reader.setCursor(start);
            throw f_91436_.createWithContext(reader);
        }
        return new EntitySelector(name);
    }
}
