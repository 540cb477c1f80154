package com.example.examplemod.marketplace.network;

import com.example.examplemod.marketplace.gui.CustomMarketScreen;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to Client: open the market screen (sent by /market after the stall data).
 */
public class OpenMarketScreenPacket {

    public static void encode(OpenMarketScreenPacket packet, FriendlyByteBuf buf) {
        // Empty packet
    }

    public static OpenMarketScreenPacket decode(FriendlyByteBuf buf) {
        return new OpenMarketScreenPacket();
    }

    public static void handle(OpenMarketScreenPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHandler.openScreen())
        );
        ctx.get().setPacketHandled(true);
    }

    /**
     * Client-only code, kept apart so a dedicated server never loads Minecraft.
     */
    private static class ClientHandler {
        static void openScreen() {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) {
                mc.m_91152_(new CustomMarketScreen(mc.f_91074_));
            }
        }
    }
}
