/*
 * Cancels a player's own market order and moves its unsold quantity back into their market
 * inventory. On the server thread the handler first checks that the order exists, is owned by the
 * sender and still has quantity left. It then rebuilds the item stack, from the stored NBT when
 * present and otherwise from the item id. Only when the market inventory accepts the whole stack
 * does it cancel the order and free the listing slot. Afterwards the sender gets their updated
 * order list and every online player gets fresh browse data. Any exception thrown inside the
 * handler is reported to the player as a failure message.
 */
package com.example.examplemod.network;

import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.marketplace.MarketData;
import com.example.examplemod.marketplace.MarketOrder;
import com.example.examplemod.marketplace.PlayerMarketListings;
import com.mojang.logging.LogUtils;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

/**
 * Network packet: Cancel a market order and return the remaining items to the player's market inventory.
 */
public class UnlistOrderC2S {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    private final String orderId;
    
    public UnlistOrderC2S(String orderId) {
        this.orderId = orderId;
    }
    
    public String getOrderId() { return orderId; }
    
    public static void encode(UnlistOrderC2S packet, FriendlyByteBuf buf) {
        // The only field; decode reads it back with the matching call.
        buf.m_130070_(packet.orderId);
    }
    
    public static UnlistOrderC2S decode(FriendlyByteBuf buf) {
        return new UnlistOrderC2S(buf.m_130277_());
    }
    
    public static void handle(UnlistOrderC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // Without a sending player there is no owner or inventory, so nothing happens.
            if (player == null) return;
            
            try {
                ServerLevel serverLevel = (ServerLevel) player.m_9236_();
                MarketData marketData = MarketData.get(serverLevel);
                
                MarketOrder order = marketData.getOrder(packet.orderId);
                
                if (order == null) {
                    player.m_5661_(
                        Component.m_237113_("Order not found!")
                            .m_130940_(ChatFormatting.RED),
                        true
                    );
                    return;
                }
                
                if (!order.getPlayerUUID().equals(player.m_20148_())) {
                    player.m_5661_(
                        Component.m_237113_("You don't own this order!")
                            .m_130940_(ChatFormatting.RED),
                        true
                    );
                    return;
                }
                
                // Only the unsold part goes back: an order of 64 with 40 filled returns 24.
                long remainingQty = order.getRemainingQuantity();
                LOGGER.info("[UnlistOrder DEBUG] Order {} - quantity={}, filled={}, remaining={}", 
                    order.getOrderId().substring(0, 8),
                    order.getQuantity(), 
                    order.getFilledQuantity(), 
                    remainingQty);
                
                // Zero or less means nothing is left to return, so a fully filled order cannot be
                // unlisted and stays as it is.
                if (remainingQty <= 0) {
                    player.m_5661_(
                        Component.m_237113_("This order has already been fulfilled!")
                            .m_130940_(ChatFormatting.RED),
                        true
                    );
                    return;
                }
                
                ItemStack itemStack;
                
                // Try to restore the exact item from stored NBT
                CompoundTag storedNBT = order.getItemStackNBT();
                // Stored NBT is tried first so the returned stack keeps its data. The registry
                // lookup by id is the fallback, both here on a bad parse and in the branch below.
                if (storedNBT != null && !storedNBT.m_128456_()) {
                    itemStack = ItemStack.m_41712_(storedNBT);
                    if (!itemStack.m_41619_()) {
                        // remainingQty is a long and is cast to int here and in both fallback
                        // branches.
                        itemStack.m_41764_((int) remainingQty);
                        LOGGER.info("[UnlistOrder] Restored ItemStack from NBT: {} x{}", 
                            itemStack.m_41786_().getString(), remainingQty);
                    } else {
                        // This branch and the one below build a plain stack from the item id
                        // alone. An id missing from the registry ends the request with a message
                        // before the order is touched.
                        LOGGER.warn("[UnlistOrder] Failed to parse stored NBT, falling back to basic item: {}", order.getItemId());
                        // Fallback to basic item if NBT parsing fails
                        Registry<Item> itemRegistry = serverLevel.m_9598_().m_175515_(Registries.f_256913_);
                        ResourceLocation itemRL = new ResourceLocation(order.getItemId());
                        // orElse(null) turns a missing registry entry into the null check that
                        // follows.
                        Item item = itemRegistry.m_6612_(itemRL).orElse(null);
                        if (item == null) {
                            player.m_5661_(
                                Component.m_237113_("Item no longer exists!")
                                    .m_130940_(ChatFormatting.RED),
                                true
                            );
                            return;
                        }
                        itemStack = new ItemStack(item, (int) remainingQty);
                    }
                } else {
                    // No NBT stored - create basic item
                    LOGGER.warn("[UnlistOrder] Order has no stored NBT, creating basic item: {}", order.getItemId());
                    Registry<Item> itemRegistry = serverLevel.m_9598_().m_175515_(Registries.f_256913_);
                    ResourceLocation itemRL = new ResourceLocation(order.getItemId());
                    Item item = itemRegistry.m_6612_(itemRL).orElse(null);
                    if (item == null) {
                        player.m_5661_(
                            Component.m_237113_("Item no longer exists!")
                                .m_130940_(ChatFormatting.RED),
                            true
                        );
                        return;
                    }
                    itemStack = new ItemStack(item, (int) remainingQty);
                }
                
                // Get market inventory capability - CHECK BEFORE TOUCHING THE ORDER
                MarketInventoryCapability marketInventory = 
                    MarketInventoryCapability.getMarketInventory(player);
                
                // CRITICAL: Check if we can insert WITHOUT modifying order state
                if (!marketInventory.canInsert(itemStack)) {
                    player.m_5661_(
                        Component.m_237113_("Market inventory is full! Free up space first.")
                            .m_130940_(ChatFormatting.RED),
                        true
                    );
                    return;
                }
                
                // NOW it's safe to insert
                ItemStack leftover = marketInventory.insertItem(itemStack);
                
                // Calculate how much was inserted
                int inserted = (int) remainingQty - leftover.m_41613_();
                
                // If we get here and leftover is not empty, insertItem is buggy
                if (inserted < remainingQty) {
                    LOGGER.error("[UnlistOrder] CRITICAL: canInsert returned true but insertion was partial! " +
                        "Expected: {}, Inserted: {}, Leftover: {}", 
                        remainingQty, inserted, leftover.m_41613_());
                    // Order state is STILL unchanged - safe to abort
                    player.m_5661_(
                        Component.m_237113_("Failed to return all items! Order remains active. Please try again.")
                            .m_130940_(ChatFormatting.RED),
                        true
                    );
                    return;
                }
                
                // ONLY NOW is it safe to cancel the order
                // Cancelling only after every item has been inserted means the order is never
                // removed without its goods being returned.
                marketData.cancelOrder(packet.orderId);
                // Read after cancellation and used only in the success log line.
                int afterCount = marketData.getPlayerOrders(player.m_20148_()).size();

                // Free the slot using stored slot number
                PlayerMarketListings playerListings = PlayerMarketListings.get(serverLevel);
                // A stored slot number above zero is freed directly. Otherwise the slot is looked
                // up by listing id, and a result of zero or less frees nothing. The logged
                // freedSlot is whichever number was found last, even when nothing was freed.
                int slotNumber = order.getSlotNumber();
                if (slotNumber > 0) {
                    playerListings.freeSlot(player.m_20148_(), slotNumber);
                } else {
                    // Fallback: try to find slot by listing ID
                    slotNumber = playerListings.getSlotByListingId(player.m_20148_(), packet.orderId);
                    if (slotNumber > 0) {
                        playerListings.freeSlot(player.m_20148_(), slotNumber);
                    }
                }

                LOGGER.info("Unlist success: orderId={}, player={}, freedSlot={}, remainingOrders={}",
                    packet.orderId, player.m_36316_().getName(), slotNumber, afterCount);
                
                // Used only in the chat text; the order still carries the raw id.
                String itemName = formatItemName(order.getItemId());
                // Reports the inserted count, which equals remainingQty on this path.
                player.m_5661_(
                    Component.m_237113_("✓ Unlisted " + inserted + "x " + itemName + ". Items returned to market inventory.")
                        .m_130940_(ChatFormatting.GREEN),
                    false
                );
                
                // Sync orders to the player
                NetworkHandler.sendToPlayer(player, new SyncMyOrdersS2C(
                    marketData.getPlayerOrders(player.m_20148_())
                ));
                
                // Broadcast market update to ALL players (not just the canceller)
                LOGGER.info("[Market Sync] Broadcasting market update to all {} players after order cancellation by {}", 
                    serverLevel.m_7654_().m_6846_().m_11309_(),
                    player.m_36316_().getName());
                
                // Each online player, the canceller included, gets a new SyncBrowseDataS2C built
                // from the same market data, so every browse view is refreshed, not just the
                // canceller's.
                for (ServerPlayer onlinePlayer : serverLevel.m_7654_().m_6846_().m_11314_()) {
                    NetworkHandler.sendToPlayer(onlinePlayer, new SyncBrowseDataS2C(marketData));
                }
                
            } catch (Exception e) {
                e.printStackTrace();
                player.m_5661_(
                    Component.m_237113_("Failed to unlist: " + e.getMessage())
                        .m_130940_(ChatFormatting.RED),
                    true
                );
            }
        });
        ctx.get().setPacketHandled(true);
    }
    
    /**
     * Strips everything up to the first colon, upper-cases the first letter and turns underscores
     * into spaces, so "minecraft:oak_log" becomes "Oak log".
     */
    private static String formatItemName(String itemId) {
        if (itemId.contains(":")) {
            itemId = itemId.substring(itemId.indexOf(":") + 1);
        }
        return itemId.substring(0, 1).toUpperCase() + itemId.substring(1).replace("_", " ");
    }
}
