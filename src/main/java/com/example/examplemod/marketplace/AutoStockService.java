package com.example.examplemod.marketplace;

import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.util.ItemStackIdentity;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/**
 * Service that handles automatic restocking for auto-stock orders.
 *
 * Adds quantity to active sell orders marked as auto-stock,
 * pulling matching items from the player's market capability inventory.
 */
public class AutoStockService {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Maximum remaining items an order can hold through auto-stocking.
     */
    public static final int MAX_AUTO_STOCK_QUANTITY = 256;

    /**
     * Process all auto-stock orders for a player.
     * Transfers matching items from market capability inventory to order slots.
     *
     * @param player The server player
     * @return Total number of items transferred to orders
     */
    public static int processAutoStock(ServerPlayer player) {
        LOGGER.info("[AutoStock DEBUG] processAutoStock called for player {} at {}",
                player.m_36316_().getName(), System.currentTimeMillis());

        // The cast assumes the player's level is a ServerLevel; any other level type throws
        // ClassCastException here.
        ServerLevel level = (ServerLevel) player.m_9236_();
        MarketData marketData = MarketData.get(level);
        MarketInventoryCapability marketInv = MarketInventoryCapability.getMarketInventory(player);

        // With no market inventory there is nothing to pull from, so no order is touched and
        // nothing is broadcast.
        if (marketInv == null) {
            return 0;
        }

        UUID playerUUID = player.m_20148_();
        int totalTransferred = 0;

        // Get all player's active autostock sell orders
        List<MarketOrder> orders = new java.util.ArrayList<>();
        // Only active SELL orders flagged auto-stock qualify; BUY orders and inactive listings are
        // never topped up.
        for (MarketOrder order : marketData.getPlayerOrders(playerUUID)) {
            if (order.getType() == MarketOrder.OrderType.SELL &&
                order.isActive() &&
                order.isAutoStock()) {
                orders.add(order);
            }
        }

        if (orders.isEmpty()) {
            return 0;
        }

        // Sort by creation time (older orders first)
        orders.sort(java.util.Comparator.comparingLong(MarketOrder::getCreatedTime));

        LOGGER.debug("[AutoStock] Processing {} auto-stock orders for {}", orders.size(), player.m_36316_().getName());

        // All orders draw from the same inventory, so an older order drains matching stacks first;
        // a newer order for the same item gets only what is left.
        for (MarketOrder order : orders) {
            int transferred = transferMatchingItems(order, marketInv, level);
            if (transferred > 0) {
                totalTransferred += transferred;
                // Every log that shortens an order id with substring(0, 8) needs ids of at least 8
                // characters, or it throws StringIndexOutOfBoundsException.
                LOGGER.info("[AutoStock] Restocked {} x{} to order {} (now {} total)",
                        order.getItemId(), transferred, order.getOrderId().substring(0, 8),
                        order.getQuantity());
            }
        }

        // Only a pass that moved items saves and broadcasts, so an empty pass costs no network
        // traffic.
        if (totalTransferred > 0) {
            // Mark market data dirty and broadcast update to all players
            marketData.m_77762_();
            MarketData.broadcastMarketUpdate(level, "auto-stock");
        }

        return totalTransferred;
    }

    /**
     * Transfer matching items from market capability inventory to an order.
     * Transfers from any slot containing the same item type, up to MAX_AUTO_STOCK_QUANTITY.
     *
     * @param order     The sell order to fill
     * @param marketInv The player's market capability inventory
     * @param level     Server level for registry access
     * @return Number of items transferred
     */
    private static int transferMatchingItems(MarketOrder order, MarketInventoryCapability marketInv, ServerLevel level) {
        String orderItemId = order.getItemId();
        int transferred = 0;

        // Room is measured against the remaining (unfilled) quantity
        long currentRemaining = order.getRemainingQuantity();
        long totalQuantity = order.getQuantity();
        long filledQuantity = order.getFilledQuantity();
        // Room is the cap minus the unfilled remainder, not minus the total. With 200 remaining
        // there is room for 56; with 300 remaining, max(0, -44) gives 0.
        int roomLeft = (int) Math.max(0, MAX_AUTO_STOCK_QUANTITY - currentRemaining);

        LOGGER.info("[AutoStock DEBUG] Order {} - total={}, filled={}, remaining={}, roomLeft={}",
                order.getOrderId().substring(0, 8), totalQuantity, filledQuantity, currentRemaining, roomLeft);

        // Already at max capacity
        if (roomLeft <= 0) {
            LOGGER.debug("[AutoStock] Order {} already at max {} remaining items, skipping",
                    order.getOrderId().substring(0, 8), MAX_AUTO_STOCK_QUANTITY);
            return 0;
        }

        LOGGER.debug("[AutoStock] Order {} has {} remaining, room for {} more (max {})",
                order.getOrderId().substring(0, 8), currentRemaining, roomLeft, MAX_AUTO_STOCK_QUANTITY);

        // Scan through all slots looking for matching items
        for (int i = 0; i < marketInv.getSlots() && roomLeft > 0; i++) {
            ItemStack stack = marketInv.getStackInSlot(i);

            if (stack.m_41619_()) {
                continue;
            }

            // Check if item matches the order
            String stackItemId = getItemId(stack, level);
            String stackBaseIdentity = ItemStackIdentity.getBaseIdentityKey(stack);
            // A stack matches on either its registry id or its base identity key, so an order
            // stored under either form picks it up.
            boolean matches = orderItemId.equals(stackItemId) || orderItemId.equals(stackBaseIdentity);
            matches = matches && ItemStack.m_150942_(stack, ItemStack.m_41712_(order.getItemStackNBT()));

            if (matches) {
                // Transfer up to roomLeft items from this stack
                int toExtract = Math.min(stack.m_41613_(), roomLeft);
                // Progress is counted from the returned stack, not from toExtract, because the
                // slot may hand back fewer items.
                ItemStack extracted = marketInv.extractItem(i, toExtract, false);

                if (!extracted.m_41619_()) {
                    // Add items to order
                    order.addQuantity(extracted.m_41613_());
                    transferred += extracted.m_41613_();
                    // The loop ends once this reaches 0. With room 56 and a slot of 64, 56 move
                    // and 8 stay in the slot.
                    roomLeft -= extracted.m_41613_();

                    LOGGER.debug("[AutoStock] Transferred {} from slot {} to order {} (now {}/{})",
                            extracted.m_41613_(), i, order.getOrderId().substring(0, 8),
                            order.getQuantity(), MAX_AUTO_STOCK_QUANTITY);
                }
            }
        }

        return transferred;
    }

    /**
     * Get the registry name of an item stack as a string.
     *
     * @param stack The item stack
     * @param level Server level for registry access
     * @return Item ID string (e.g., "minecraft:netherite_sword")
     */
    private static String getItemId(ItemStack stack, ServerLevel level) {
        Registry<Item> itemRegistry = level.m_9598_().m_175515_(Registries.f_256913_);
        net.minecraft.resources.ResourceLocation key = itemRegistry.m_7981_(stack.m_41720_());
        // A stack with no registry key compares as "minecraft:air" rather than null, so equals()
        // above never sees a null.
        return key != null ? key.toString() : "minecraft:air";
    }
}
