/*
 * Carries the sender's chosen CoinSide to the server, which passes it with the sender to
 * TradeManager.chooseCoinflipSide on the main thread.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.CoinFlipOverlayState;
import com.example.examplemod.trade.TradeManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: the asked player picks heads or tails; the coin is thrown.
 */
public class ChooseCoinflipSideC2S {

    private final CoinFlipOverlayState.CoinSide side;

    public ChooseCoinflipSideC2S(CoinFlipOverlayState.CoinSide side) {
        this.side = side;
    }

    public static void encode(ChooseCoinflipSideC2S packet, FriendlyByteBuf buf) {
        // The side travels as its enum ordinal in a varint, so client and server need the same
        // CoinSide constant order.
        buf.m_130130_(packet.side.ordinal());
    }

    public static ChooseCoinflipSideC2S decode(FriendlyByteBuf buf) {
        // Decode maps the varint back by indexing values(); for example, ordinal 1 becomes the
        // second declared constant.
        return new ChooseCoinflipSideC2S(CoinFlipOverlayState.CoinSide.values()[buf.m_130242_()]);
    }

    public static void handle(ChooseCoinflipSideC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) {
                return;
            }
            TradeManager.get(player.m_284548_()).chooseCoinflipSide(player, packet.side);
        });
        ctx.get().setPacketHandled(true);
    }
}
