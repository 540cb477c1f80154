/*
 * Carries the outcome of one purchase from server to client. On the client, handle queues the
 * display onto the main thread, and there it is printed into the local player's chat. The six
 * fields travel in a fixed order: encode writes them and decode reads them back in that same
 * order, so a new field must go into both at the same position. Both the wording from
 * getDisplayText and the chat color depend on success.
 */
package com.example.examplemod.network;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to Client: the result of a failed or partly filled purchase. The client shows it to the
 * buyer; multi-seller failures reach the player only this way.
 */
public class BuyResultS2C {
    private final String orderId;
    private final boolean success;
    private final String message;
    private final int availableQty;
    private final int purchasedQty;
    private final long totalCost;

    public BuyResultS2C(String orderId, boolean success, String message, int availableQty, int purchasedQty, long totalCost) {
        this.orderId = orderId;
        this.success = success;
        this.message = message;
        this.availableQty = availableQty;
        this.purchasedQty = purchasedQty;
        this.totalCost = totalCost;
    }

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public int getPurchasedQty() { return purchasedQty; }

    /**
     * Writes orderId, success, message, availableQty, purchasedQty and totalCost in that order.
     * decode passes its reads straight into the constructor, and Java evaluates arguments left to
     * right, so the two orders must stay identical.
     */
    public static void encode(BuyResultS2C packet, FriendlyByteBuf buf) {
        buf.m_130070_(packet.orderId);
        buf.writeBoolean(packet.success);
        buf.m_130070_(packet.message);
        buf.m_130130_(packet.availableQty);
        buf.m_130130_(packet.purchasedQty);
        buf.m_130103_(packet.totalCost);
    }

    public static BuyResultS2C decode(FriendlyByteBuf buf) {
        return new BuyResultS2C(buf.m_130277_(), buf.readBoolean(), buf.m_130277_(),
            buf.m_130242_(), buf.m_130242_(), buf.m_130258_());
    }

    public static void handle(BuyResultS2C packet, Supplier<NetworkEvent.Context> ctx) {
        // unsafeRunWhenOn runs ClientHandler only on the client, so a dedicated server never loads
        // it or the Minecraft class it uses.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHandler.show(packet))
        );
        ctx.get().setPacketHandled(true);
    }

    /**
     * The text shown: the failure reason, or for a partial fill what was bought of what was
     * available and its cost.
     */
    public String getDisplayText() {
        // A failure shows only the server's text. For example, success true, message "Partly
        // filled", purchasedQty 3, availableQty 5 and totalCost 150 give "Partly filled: bought 3
        // (5 available) for 150 credits".
        if (!success) {
            return message;
        }
        return message + ": bought " + purchasedQty + " (" + availableQty + " available) for " + totalCost + " credits";
    }

    private static class ClientHandler {
        static void show(BuyResultS2C packet) {
            Minecraft mc = Minecraft.m_91087_();
            // With no local player the result is dropped without any message.
            if (mc.f_91074_ == null) return;
            // A partial fill is shown in yellow and a failure in red.
            mc.f_91074_.m_5661_(
                Component.m_237113_(packet.getDisplayText())
                    .m_130940_(packet.success ? ChatFormatting.YELLOW : ChatFormatting.RED),
                false
            );
        }
    }
}
