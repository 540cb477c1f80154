// Stand-in for Minecraft's net.minecraft.server.players.PlayerList (plain host replacement, not the game's code).
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** The online players, in join order. The host adds and removes them as they log in and out. */
public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();

    /** Host helper: a player joins (or replaces the one with the same UUID, as on respawn). */
    public void add(ServerPlayer player) {
        ServerPlayer old = playersByUUID.put(player.m_20148_(), player);
        if (old != null) {
            players.set(players.indexOf(old), player);
        } else {
            players.add(player);
        }
    }

    /** remove */
    public void m_11286_(ServerPlayer player) {
        if (playersByUUID.get(player.m_20148_()) == player) {
            playersByUUID.remove(player.m_20148_());
            players.remove(player);
        }
    }

    /** getPlayer(UUID): null when offline. */
    public ServerPlayer m_11259_(UUID uuid) {
        return playersByUUID.get(uuid);
    }

    /** getPlayerByName (case-insensitive, as the game's). */
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) {
            if (p.m_36316_().getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    /** getPlayerCount */
    public int m_11309_() {
        return players.size();
    }

    /** getPlayers */
    public List<ServerPlayer> m_11314_() {
        return Collections.unmodifiableList(players);
    }
}
