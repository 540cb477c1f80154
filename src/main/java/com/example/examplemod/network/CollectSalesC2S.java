/*
 * Pays a seller for one recorded sale. On the server thread, it looks up the purchase record by id
 * and checks that the sender is the record's seller and that the credits are not yet collected. It
 * then flags the record as collected, adds its totalPrice to the sender's balance and resends the
 * sender's purchase records. Each refusal tells the sender why and changes no data.
 */
package com.example.examplemod.network;

import com.example.examplemod.CreditsManager;
import com.example.examplemod.marketplace.PurchaseData;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to Server: the seller collects the credits of one sale. This is the only way a seller
 * is paid.
 */
public class CollectSalesC2S {
    private final String purchaseId;

    public CollectSalesC2S(String purchaseId) {
        this.purchaseId = purchaseId;
    }

    public static void encode(CollectSalesC2S packet, FriendlyByteBuf buf) {
        buf.m_130070_(packet.purchaseId);
    }

    public static CollectSalesC2S decode(FriendlyByteBuf buf) {
        return new CollectSalesC2S(buf.m_130277_());
    }

    public static void handle(CollectSalesC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A packet with no sending player is ignored.
            if (player == null) return;

            try {
                ServerLevel serverLevel = (ServerLevel) player.m_9236_();
                PurchaseData purchaseData = PurchaseData.get(serverLevel);

                CompoundTag purchaseTag = purchaseData.getPurchaseData(packet.purchaseId);
                if (purchaseTag == null) {
                    player.m_5661_(Component.m_237113_("Purchase not found!").m_130940_(ChatFormatting.RED), true);
                    return;
                }

                // The record's seller UUID must equal the sender's, so a buyer or anyone else who
                // knows the id is refused.
                if (!purchaseTag.m_128342_("seller").equals(player.m_20148_())) {
                    player.m_5661_(Component.m_237113_("You are not the seller of this sale!").m_130940_(ChatFormatting.RED), true);
                    return;
                }

                // The collected flag stops a second request for the same id from paying twice.
                if (purchaseTag.m_128471_("sellerCollected")) {
                    player.m_5661_(
                        Component.m_237113_("These credits have already been collected!").m_130940_(ChatFormatting.YELLOW),
                        true
                    );
                    return;
                }

                long totalPrice = purchaseTag.m_128454_("totalPrice");
                // The flag is set inside the same queued server task that pays out, so a repeat
                // request queued behind this one sees the record as already collected.
                purchaseData.markSellerCollected(packet.purchaseId);
                CreditsManager.get(serverLevel).addCreditsAndSync(player, totalPrice);

                player.m_5661_(
                    Component.m_237113_("Collected " + totalPrice + " credits!").m_130940_(ChatFormatting.GREEN),
                    false
                );

                // Resending every record lets the client's collect list show this sale as
                // collected without another request.
                NetworkHandler.sendToPlayer(player, new SyncCollectDataS2C(purchaseData, player.m_20148_()));
            } catch (Exception e) {
                // The stack trace goes to standard error, and the exception message is shown to
                // the player.
                e.printStackTrace();
                player.m_5661_(
                    Component.m_237113_("Failed to collect: " + e.getMessage()).m_130940_(ChatFormatting.RED),
                    true
                );
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
