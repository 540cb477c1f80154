/*
 * Lets a player switch auto-stock on or off for one of their own sell orders. The client sends an
 * order id and the new setting. On the server thread the handler looks up the order and refuses
 * unknown ids, orders owned by someone else, and non-SELL orders, logging a warning without
 * telling the player. Otherwise it stores the flag, calls m_77762_ on the market data, sends the
 * player a confirmation, and resends their full order list.
 */
package com.example.examplemod.network;

import com.example.examplemod.marketplace.MarketData;
import com.example.examplemod.marketplace.MarketOrder;
import com.mojang.logging.LogUtils;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

/**
 * Network packet: Player toggles auto-stock on an active sell listing.
 * Auto-stock only applies to SELL orders (players selling items).
 */
public class ToggleAutoStockC2S {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    private final String orderId;
    private final boolean enabled;
    
    public ToggleAutoStockC2S(String orderId, boolean enabled) {
        this.orderId = orderId;
        this.enabled = enabled;
    }
    
    public static void encode(ToggleAutoStockC2S packet, FriendlyByteBuf buf) {
        // The order id goes first and the flag second; decode must read them in this order.
        buf.m_130070_(packet.orderId);
        buf.writeBoolean(packet.enabled);
    }
    
    public static ToggleAutoStockC2S decode(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so the id is read before the boolean, matching
        // encode.
        return new ToggleAutoStockC2S(buf.m_130277_(), buf.readBoolean());
    }
    
    public static void handle(ToggleAutoStockC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Without a sending player there is no owner to check against, so the request is
            // ignored.
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            
            ServerLevel level = (ServerLevel) player.m_9236_();
            MarketData marketData = MarketData.get(level);
            
            // The setting is applied only after three checks pass: the order exists, belongs to
            // the sender and is a SELL order. Each failing check just returns.
            MarketOrder order = marketData.getOrder(packet.orderId);
            
            if (order == null) {
                LOGGER.warn("[AutoStock] Order {} not found", packet.orderId);
                return;
            }
            
            // Verify player owns this order
            if (!order.getPlayerUUID().equals(player.m_20148_())) {
                LOGGER.warn("[AutoStock] Player {} tried to toggle auto-stock on order {} owned by {}", 
                    player.m_36316_().getName(), packet.orderId, order.getPlayerUUID());
                return;
            }
            
            // Auto-stock only makes sense for SELL orders
            if (order.getType() != MarketOrder.OrderType.SELL) {
                LOGGER.warn("[AutoStock] Cannot enable auto-stock on BUY order {}", packet.orderId);
                return;
            }
            
            // Update auto-stock setting
            order.setAutoStock(packet.enabled);
            marketData.m_77762_();
            
            LOGGER.info("[AutoStock] Player {} {} auto-stock on order {} ({})", 
                player.m_36316_().getName(), packet.enabled ? "enabled" : "disabled", 
                packet.orderId.substring(0, 8), order.getItemId());
            
            player.m_5661_(
                Component.m_237113_("Auto-stock " + (packet.enabled ? "enabled" : "disabled") + " for " + order.getItemId())
                    .m_130940_(packet.enabled ? ChatFormatting.GREEN : ChatFormatting.YELLOW),
                true
            );
            
            // Sync updated orders to player
            NetworkHandler.sendToPlayer(player, new SyncMyOrdersS2C(marketData.getPlayerOrders(player.m_20148_())));
        });
        // Runs right away, while the lambda above runs later on the server thread.
        ctx.get().setPacketHandled(true);
    }
}
