package com.example.examplemod.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to Client: a purchase failed because the order is gone. The server has already shown
 * the reason in chat; the client asks for fresh browse data so the gone order drops out.
 */
public class BuyFailedS2C {
    private final String reason;

    public BuyFailedS2C(String reason) {
        this.reason = reason;
    }

    public static void encode(BuyFailedS2C packet, FriendlyByteBuf buf) {
        buf.m_130070_(packet.reason);
    }

    public static BuyFailedS2C decode(FriendlyByteBuf buf) {
        return new BuyFailedS2C(buf.m_130277_());
    }

    public static void handle(BuyFailedS2C packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> NetworkHandler.sendToServer(new RequestBrowseDataC2S()));
        ctx.get().setPacketHandled(true);
    }
}
