// Stand-in for Minecraft's net.minecraft.commands.arguments.selector.EntitySelector (plain host replacement, not the game's code).
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

/** A parsed player selector: a player name, or @s (the source itself). */
public class EntitySelector {
    private final String playerName;

    public EntitySelector(String playerName) {
        this.playerName = playerName;
    }

    /** findSinglePlayer */
    public ServerPlayer m_121163_(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = playerName == null
                ? source.m_230896_()
                : source.m_81377_().m_6846_().m_11255_(playerName);
        if (player == null) {
            throw EntityArgument.f_91439_.create();
        }
        return player;
    }
}
