// Stand-in for Minecraft's net.minecraft.server.MinecraftServer (plain host replacement, not the game's code).
package net.minecraft.server;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

/** The host's server: one overworld, a player list, the command dispatcher, the operators. */
public class MinecraftServer {
    private final Consumer<String> console;
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final Map<String, Integer> ops = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /** Host helper: a server on the given world folder; console output goes to the given sink. */
    public MinecraftServer(File worldDir, Consumer<String> console) {
        this.console = console;
        this.overworld = new ServerLevel(this, new File(worldDir, "data"));
    }

    /** overworld */
    public ServerLevel m_129783_() {
        return overworld;
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getCommands */
    public Commands m_129892_() {
        return commands;
    }

    /** createCommandSourceStack: the server console, permission level 4. */
    public CommandSourceStack m_129893_() {
        return new CommandSourceStack(this, overworld, null, 4);
    }

    /** sendSystemMessage: the console prints it. */
    public void m_213846_(Component message) {
        console.accept(message.getString());
    }

    /** getProfilePermissions: the operator level of that profile (0 for non-operators). */
    public int m_129944_(GameProfile profile) {
        return ops.getOrDefault(profile.getName(), 0);
    }

    /** Host helper: the operators by name with their levels (live map). */
    public Map<String, Integer> ops() {
        return ops;
    }
}
