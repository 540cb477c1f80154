/*
 * Empty client-to-server request answered by SyncTradeListingsS2C.sendToPlayer, which builds the
 * listings as the sender sees them and sends them back to that sender alone.
 */
package com.example.examplemod.trade.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: the Trade tab asks for the listings; the reply goes to the sender only.
 */
public class RequestTradeListingsC2S {

    public RequestTradeListingsC2S() {
    }

    public static void encode(RequestTradeListingsC2S packet, FriendlyByteBuf buf) {
    }

    public static RequestTradeListingsC2S decode(FriendlyByteBuf buf) {
        return new RequestTradeListingsC2S();
    }

    public static void handle(RequestTradeListingsC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) {
                return;
            }
            // Unlike broadcastToAll, this reaches only the asker, so asking adds no traffic to
            // other players' connections.
            SyncTradeListingsS2C.sendToPlayer(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
