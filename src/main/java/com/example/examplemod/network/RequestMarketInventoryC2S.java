/*
 * An empty request answered with the sender's market inventory. The server gets the player's
 * capability, and SyncMarketInventoryS2C.of builds a reply from copies of its non-empty slots and
 * its version.
 */
package com.example.examplemod.network;

import com.example.examplemod.capability.MarketInventoryCapability;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to Server: asks for the market inventory; the reply is SyncMarketInventoryS2C.
 */
public class RequestMarketInventoryC2S {

    public static void encode(RequestMarketInventoryC2S packet, FriendlyByteBuf buf) {
        // Empty packet
    }

    public static RequestMarketInventoryC2S decode(FriendlyByteBuf buf) {
        return new RequestMarketInventoryC2S();
    }

    public static void handle(RequestMarketInventoryC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            MarketInventoryCapability marketInventory = MarketInventoryCapability.getMarketInventory(player);
            // A player without the capability gets no reply, so the client keeps the inventory
            // copy it already had.
            if (marketInventory == null) return;

            // On receipt the client empties every slot missing from the reply, so this reply
            // replaces the client's whole copy.
            NetworkHandler.sendToPlayer(player, SyncMarketInventoryS2C.of(marketInventory));
        });
        ctx.get().setPacketHandled(true);
    }
}
