/*
 * Handles a client request to buy up to a given quantity of one item from active sell orders
 * priced at or below a cap, cheapest first. The handler filters and sorts orders from MarketData
 * and builds a purchase plan limited by both the requested quantity and the buyer's credit
 * balance. It then locks every planned order through TransactionValidator before any credits move.
 * With all locks held, it charges the buyer, fills each order, records purchase and sale stats,
 * and removes emptied orders. It then syncs credits, collect data and browse data to the buyer,
 * the sellers and every online player, and the finally block releases the locks with a flag saying
 * whether the purchase completed.
 */
package com.example.examplemod.network;

import com.example.examplemod.CreditsManager;
import com.example.examplemod.marketplace.AutoStockService;
import com.example.examplemod.marketplace.MarketData;
import com.example.examplemod.marketplace.MarketOrder;
import com.example.examplemod.marketplace.PlayerMarketListings;
import com.example.examplemod.marketplace.PurchaseData;
import com.example.examplemod.marketplace.SoldStatsService;
import com.example.examplemod.marketplace.TransactionValidator;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

/**
 * Packet sent from client to server to execute a multi-seller purchase.
 * Buys from multiple sellers, cheapest first.
 */
public class MultiSellerPurchaseC2S {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Compared with equals against each order's item id, so it must match the stored id string
     * exactly, including any namespace prefix.
     */
    private final String itemId;
    /**
     * Upper bound on units bought across all sellers; the plan may end with fewer if orders run
     * out or credits fall short.
     */
    private final int requestedQuantity;
    /**
     * Inclusive price cap: an order priced exactly at this value is still eligible.
     */
    private final long maxPricePerUnit;

    public MultiSellerPurchaseC2S(String itemId, int requestedQuantity, long maxPricePerUnit) {
        this.itemId = itemId;
        this.requestedQuantity = requestedQuantity;
        this.maxPricePerUnit = maxPricePerUnit;
    }

    public String getItemId() {
        return itemId;
    }

    public int getRequestedQuantity() {
        return requestedQuantity;
    }

    public long getMaxPricePerUnit() {
        return maxPricePerUnit;
    }

    /**
     * Writes the string, the int and the long in that order; decode must read the same three
     * fields in the same order or the values shift.
     */
    public static void encode(MultiSellerPurchaseC2S packet, FriendlyByteBuf buf) {
        buf.m_130070_(packet.itemId);
        buf.m_130130_(packet.requestedQuantity);
        buf.m_130103_(packet.maxPricePerUnit);
    }

    public static MultiSellerPurchaseC2S decode(FriendlyByteBuf buf) {
        return new MultiSellerPurchaseC2S(
            buf.m_130277_(),
            buf.m_130242_(),
            buf.m_130258_()
        );
    }

    /**
     * The log line runs on the calling network thread, while all market work is deferred into
     * enqueueWork; the packet is marked handled right away, not when that work finishes.
     */
    public static void handle(MultiSellerPurchaseC2S packet, Supplier<NetworkEvent.Context> ctx) {
        LOGGER.info("[MultiSeller] Purchase request - Item: {}, Qty: {}, MaxPrice: {}", 
            packet.itemId, packet.requestedQuantity, packet.maxPricePerUnit);
        
        ctx.get().enqueueWork(() -> {
            ServerPlayer buyer = ctx.get().getSender();
            // No sender means there is no player to charge, so the work is dropped without a
            // reply.
            if (buyer == null) return;

            Level level = buyer.m_9236_();
            if (!(level instanceof ServerLevel serverLevel)) return;

            // Track locked orders for cleanup
            List<String> lockedOrderIds = new ArrayList<>();
            // Passed to every lock release in the finally block, so it must only become true after
            // every sync step has run without throwing.
            boolean purchaseSuccessful = false;

            try {
                MarketData marketData = MarketData.get(serverLevel);
                if (marketData == null) {
                    NetworkHandler.sendToPlayer(buyer, new BuyResultS2C("", false, "Market data not available", 0, 0, 0));
                    return;
                }

                // Find all matching sell orders (price <= maxPrice, sorted by cheapest first)
                List<MarketOrder> matchingOrders = new ArrayList<>();
                // Only active SELL orders for the exact item id and within the price cap qualify;
                // buy orders and inactive ones are skipped.
                for (MarketOrder order : marketData.getAllOrders()) {
                    if (order.getType() == MarketOrder.OrderType.SELL &&
                        order.isActive() &&
                        order.getItemId().equals(packet.itemId) &&
                        order.getPricePerUnit() <= packet.maxPricePerUnit) {
                        matchingOrders.add(order);
                    }
                }

                // Sort by cheapest first
                matchingOrders.sort(Comparator.comparingLong(MarketOrder::getPricePerUnit));

                // Checked after sorting, but an empty list sorts trivially, so the early reply
                // costs nothing extra.
                if (matchingOrders.isEmpty()) {
                    NetworkHandler.sendToPlayer(buyer, new BuyResultS2C("", false, "No matching items available at that price", 0, 0, 0));
                    return;
                }

                // Buyer's current balance
                CreditsManager creditsManager = CreditsManager.get(serverLevel);
                // Read once here; the plan below is budgeted against this snapshot, not re-read
                // before the deduction.
                long buyerCredits = creditsManager.getCredits(buyer.m_20148_());

                // Calculate actual purchases we can afford
                long totalCost = 0;
                int totalQuantityPurchased = 0;
                List<PurchaseItem> purchasePlan = new ArrayList<>();

                // Greedy planning over the cheapest-first list. Example: 100 credits, request 10,
                // orders of 5 at 10 and 10 at 15. The first gives 5 for 50. The second wants 5 for
                // 75, which would exceed 100, so (100 - 50) / 15 = 3 units for 45. The plan is 8
                // units for 95 credits.
                for (MarketOrder order : matchingOrders) {
                    if (totalQuantityPurchased >= packet.requestedQuantity) {
                        break; // Got enough
                    }

                    // Remaining quantity is narrowed to int so it can be compared with the int
                    // request.
                    int availableQty = (int) order.getRemainingQuantity();
                    int qtyToBuy = Math.min(availableQty, packet.requestedQuantity - totalQuantityPurchased);
                    
                    // Skips orders with nothing left, without ending the loop.
                    if (qtyToBuy <= 0) continue;

                    long costForThis = qtyToBuy * order.getPricePerUnit();
                    
                    // Check if we can afford this
                    if (totalCost + costForThis > buyerCredits) {
                        // Can afford partial quantity?
                        int affordableQty = (int) ((buyerCredits - totalCost) / order.getPricePerUnit());
                        // Integer division truncates, so any leftover smaller than one unit's
                        // price ends planning here; later orders cost at least as much, since the
                        // list is sorted.
                        if (affordableQty <= 0) {
                            break; // Can't afford any more
                        }
                        qtyToBuy = Math.min(qtyToBuy, affordableQty);
                        costForThis = qtyToBuy * order.getPricePerUnit();
                    }

                    if (qtyToBuy > 0) {
                        purchasePlan.add(new PurchaseItem(order, qtyToBuy, costForThis));
                        totalCost += costForThis;
                        totalQuantityPurchased += qtyToBuy;
                    }
                }

                // Reached when even the first, cheapest order cannot be afforded for one unit,
                // since every other exit from the loop leaves at least one plan entry.
                if (purchasePlan.isEmpty()) {
                    NetworkHandler.sendToPlayer(buyer, new BuyResultS2C("", false, "Insufficient credits", 0, 0, 0));
                    return;
                }

                // === LOCK ALL ORDERS ===
                boolean allLocksAcquired = true;
                // Locks are taken in plan order and acquisition stops at the first failure, so
                // lockedOrderIds holds exactly the orders locked so far.
                for (PurchaseItem item : purchasePlan) {
                    TransactionValidator.TransactionResult lockResult = 
                        TransactionValidator.tryAcquireLock(
                            item.order.getOrderId(), 
                            buyer.m_20148_(), 
                            item.quantity
                        );
                    
                    if (lockResult.success) {
                        lockedOrderIds.add(item.order.getOrderId());
                    } else {
                        allLocksAcquired = false;
                        LOGGER.warn("[MultiSeller] Failed to lock order {}: {}", 
                            item.order.getOrderId().substring(0, 8), lockResult.failureReason);
                        break;
                    }
                }

                // All-or-nothing: if any order could not be locked, every lock already taken is
                // released with a false outcome and nothing is charged.
                if (!allLocksAcquired) {
                    // Release any locks we acquired
                    for (String orderId : lockedOrderIds) {
                        TransactionValidator.releaseLock(orderId, buyer.m_20148_(), false);
                    }
                    NetworkHandler.sendToPlayer(buyer, new BuyResultS2C("", false, 
                        "Some items are being purchased by others", 0, 0, 0));
                    return;
                }

                // === EXECUTE THE PURCHASE ===
                creditsManager.deductCredits(buyer.m_20148_(), totalCost);

                // Credits have already been taken for the full plan total at this point, so each
                // order's share below comes from item.cost, not a new calculation.
                PurchaseData purchaseData = PurchaseData.get(serverLevel);
                
                // Process each seller's portion
                for (PurchaseItem item : purchasePlan) {
                    MarketOrder order = item.order;
                    int orderQuantity = item.quantity;
                    
                    // Fill the order
                    order.fill(orderQuantity);

                    // Record the purchase
                    purchaseData.recordPurchase(
                        buyer.m_20148_(),
                        order.getPlayerUUID(),
                        order.getItemId(),
                        order.getItemStackNBT(),
                        orderQuantity,
                        item.cost,
                        System.currentTimeMillis()
                    );

                    // Create ItemStack for stats
                    ItemStack purchasedStack;
                    // Prefers the order's stored NBT so the stats stack keeps its exact data.
                    // Otherwise it builds a one-count stack from the registry entry for the id,
                    // falling back to the empty stack when the lookup gives null.
                    if (order.getItemStackNBT() != null && !order.getItemStackNBT().m_128456_()) {
                        purchasedStack = ItemStack.m_41712_(order.getItemStackNBT());
                    } else {
                        Item item_obj = serverLevel.m_9598_()
                            .m_175515_(Registries.f_256913_)
                            .m_7745_(new ResourceLocation(order.getItemId()));
                        purchasedStack = item_obj != null ?
                            new ItemStack(item_obj, 1) : ItemStack.f_41583_;
                    }

                    // Record sold stats
                    if (!purchasedStack.m_41619_()) {
                        // Skipped for an empty stack, so an id that resolves to no item still
                        // completes the purchase but records no sale stats.
                        SoldStatsService.recordSale(
                            serverLevel,
                            purchasedStack,
                            order.getPlayerUUID(),
                            buyer.m_20148_(),
                            orderQuantity,
                            order.getPricePerUnit()
                        );
                    }

                    // Remove fully purchased orders
                    if (order.isFilled() || order.getRemainingQuantity() <= 0) {
                        // An order counts as finished if either check says so; it is then removed
                        // from MarketData through cancelOrder.
                        marketData.cancelOrder(order.getOrderId());
                        
                        // Free up the slot
                        if (order.getSlotNumber() > 0) {
                            // Slot numbers of zero or below are treated as having no listing slot
                            // to free.
                            PlayerMarketListings playerListings = PlayerMarketListings.get(serverLevel);
                            playerListings.freeSlot(order.getPlayerUUID(), order.getSlotNumber());
                        }
                    }

                    // Auto-stock for seller
                    ServerPlayer seller = serverLevel.m_7654_()
                        .m_6846_()
                        .m_11259_(order.getPlayerUUID());
                    // Offline sellers get no auto-stock run and no order sync here; their purchase
                    // record is still stored above. A seller with several orders in the plan goes
                    // through this step once per order.
                    if (seller != null) {
                        AutoStockService.processAutoStock(seller);
                        NetworkHandler.sendToPlayer(seller, 
                            new SyncMyOrdersS2C(marketData.getPlayerOrders(seller.m_20148_())));
                    }
                }

                // Mark data as dirty
                marketData.m_77762_();
                purchaseData.m_77762_();
                creditsManager.m_77762_();

                // Notify buyer
                String itemName = formatItemName(packet.itemId);
                buyer.m_5661_(
                    Component.m_237113_("\u2713 Purchased " + totalQuantityPurchased + "x " + itemName + " for " + totalCost + " credits!")
                        .m_130940_(ChatFormatting.GREEN),
                    false);

                // If purchased less than requested, inform client
                if (totalQuantityPurchased < packet.requestedQuantity) {
                    // Sent only on a short fill, with success true so the client can show the
                    // partial count and total cost; a full fill relies on the chat message alone.
                    NetworkHandler.sendToPlayer(buyer, 
                        new BuyResultS2C("", true, "Partial fulfillment", totalQuantityPurchased, totalQuantityPurchased, totalCost));
                }

                // Sync buyer's credits
                NetworkHandler.sendToPlayer(buyer, 
                    new SyncCreditsS2C(creditsManager.getCredits(buyer.m_20148_())));

                // Sync buyer's collect data
                NetworkHandler.sendToPlayer(buyer, 
                    new SyncCollectDataS2C(purchaseData, buyer.m_20148_()));

                // Sync sellers' collect data
                Set<UUID> sentToSellers = new HashSet<>();
                // The UUID set ensures each seller is synced at most once even when several of
                // their orders were in the plan; offline sellers are added too, so they are not
                // looked up again.
                for (PurchaseItem item : purchasePlan) {
                    UUID sellerUUID = item.order.getPlayerUUID();
                    if (!sentToSellers.contains(sellerUUID)) {
                        ServerPlayer seller = serverLevel.m_7654_()
                            .m_6846_()
                            .m_11259_(sellerUUID);
                        if (seller != null) {
                            NetworkHandler.sendToPlayer(seller, 
                                new SyncCollectDataS2C(purchaseData, sellerUUID));
                        }
                        sentToSellers.add(sellerUUID);
                    }
                }

                // === BROADCAST UPDATED MARKETPLACE TO ALL PLAYERS ===
                LOGGER.info("[Market Sync] Broadcasting market update to all {} players after multi-seller purchase by {}",
                    serverLevel.m_7654_().m_6846_().m_11309_(),
                    buyer.m_36316_().getName());

                // Fetched again for the broadcast, so every online player, buyer and sellers
                // included, receives the market state after fills and removals.
                MarketData freshMarketData = MarketData.get(serverLevel);
                for (ServerPlayer onlinePlayer : serverLevel.m_7654_()
                        .m_6846_()
                        .m_11314_()) {
                    NetworkHandler.sendToPlayer(onlinePlayer, new SyncBrowseDataS2C(freshMarketData));
                }

                purchaseSuccessful = true;

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception after locking leaves purchaseSuccessful false, and the buyer gets
                // the exception message in the failure reply.
                NetworkHandler.sendToPlayer(buyer, new BuyResultS2C("", false, "Purchase failed: " + e.getMessage(), 0, 0, 0));
            } finally {
                // Always release locks
                for (String orderId : lockedOrderIds) {
                    // Runs on every exit from the try, including the early returns, whose lock
                    // lists are empty before the lock phase.
                    TransactionValidator.releaseLock(orderId, buyer.m_20148_(), purchaseSuccessful);
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Strips everything up to the first colon, capitalises the first letter and turns underscores
     * into spaces, so "minecraft:diamond_sword" becomes "Diamond sword"; the part after the colon
     * must have at least one character for substring(0, 1).
     */
    private static String formatItemName(String itemId) {
        if (itemId.contains(":")) {
            itemId = itemId.substring(itemId.indexOf(":") + 1);
        }
        return itemId.substring(0, 1).toUpperCase() + itemId.substring(1).replace("_", " ");
    }

    /**
     * Helper class for multi-seller purchase planning.
     */
    private static class PurchaseItem {
        /**
         * Kept as a reference, so fill and cancel calls act on the same order objects MarketData
         * returned.
         */
        final MarketOrder order;
        /**
         * Units planned for this order, already limited by the remaining request, the stock and
         * the budget.
         */
        final int quantity;
        /**
         * Always quantity times the order's unit price; the entries' costs add up to the total
         * deducted from the buyer.
         */
        final long cost;

        PurchaseItem(MarketOrder order, int quantity, long cost) {
            this.order = order;
            this.quantity = quantity;
            this.cost = cost;
        }
    }
}
