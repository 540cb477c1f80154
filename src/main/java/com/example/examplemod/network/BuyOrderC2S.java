/*
 * Carries a buy request (an order id and a quantity) from client to server, and on the server
 * thread runs the whole purchase. It first checks that the order exists, is a sell order and is
 * active, then takes a per-order lock from TransactionValidator before changing any state. While
 * holding the lock it clamps the quantity to what remains, checks and deducts the buyer's credits,
 * resolves the item and fills the order; when nothing remains it cancels the order and frees the
 * seller's slot. It then records the purchase and the sale, messages both sides, and syncs
 * credits, browse data and collect data to clients. A finally block releases the lock with a flag
 * that is true only when every step completed.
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
 * Packet sent from client to server to buy an item
 */
public class BuyOrderC2S {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Used both to look up the MarketOrder and as the key for the TransactionValidator lock.
     */
    private final String orderId;
    /**
     * The requested amount; it may exceed what the order still holds and is clamped later, while
     * zero or negative values are rejected once the lock is held.
     */
    private final long quantity;
    
    public BuyOrderC2S(String orderId, long quantity) {
        this.orderId = orderId;
        this.quantity = quantity;
    }
    
    public String getOrderId() {
        return orderId;
    }
    
    public long getQuantity() {
        return quantity;
    }
    
    /**
     * Writes the order id before the quantity; decode must read the fields in this same order.
     */
    public static void encode(BuyOrderC2S packet, FriendlyByteBuf buf) {
        buf.m_130070_(packet.orderId);
        buf.m_130103_(packet.quantity);
    }
    
    public static BuyOrderC2S decode(FriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the first read becomes orderId
        // and the second becomes quantity.
        return new BuyOrderC2S(buf.m_130277_(), buf.m_130258_());
    }
    
    /**
     * Only the debug log runs on the receiving thread; everything inside the queued lambda runs
     * later as one unit of server work.
     */
    public static void handle(BuyOrderC2S packet, Supplier<NetworkEvent.Context> ctx) {
        LOGGER.debug("[Buy] BuyOrderC2S received - OrderId: {}, Qty: {}", packet.orderId, packet.quantity);
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A packet with no sending player is dropped without any reply.
            if (player == null) {
                LOGGER.warn("[Buy Debug] Player is null!");
                return;
            }
            
            Level level = player.m_9236_();
            // The pattern binding both checks and casts the level; any other level type aborts
            // before market data is touched.
            if (!(level instanceof ServerLevel serverLevel)) {
                LOGGER.warn("[Buy Debug] Not a server level!");
                return;
            }
            
            LOGGER.debug("[Buy] Processing purchase for player: {}", player.m_36316_().getName());
            
            try {
                MarketData marketData = MarketData.get(serverLevel);
                // This path only shows a chat message; no result packet is sent to the client.
                if (marketData == null) {
                    player.m_5661_(Component.m_237113_("Market data not available!").m_130940_(ChatFormatting.RED), true);
                    return;
                }
                
                // Look up the order
                MarketOrder order = marketData.getOrder(packet.orderId);
                // This is the only failure path that sends BuyFailedS2C, so the client can drop a
                // listing that has already vanished.
                if (order == null) {
                    player.m_5661_(
                            Component.m_237113_(
                                    "Item no longer available!")
                                    .m_130940_(ChatFormatting.RED),
                            true);
                    // Send failure response for UI removal
                    NetworkHandler.sendToPlayer(player,
                            new BuyFailedS2C("Item no longer available"));
                    LOGGER.warn("[Market] Purchase failed - Order {} not found", packet.orderId);
                    return;
                }
                
                // ATOMIC TRANSACTION: Validate order is still a SELL order and active
                if (order.getType() != MarketOrder.OrderType.SELL) {
                    player.m_5661_(Component.m_237113_("Invalid order type!").m_130940_(ChatFormatting.RED), true);
                    LOGGER.warn("[Market] Purchase failed - Order {} is not a sell order", packet.orderId);
                    return;
                }
                
                // CRITICAL: Check if order is active to prevent stale data race conditions
                if (!order.isActive()) {
                    player.m_5661_(Component.m_237113_("Order is no longer active!").m_130940_(ChatFormatting.RED), true);
                    LOGGER.warn("[Market] Purchase failed - Order {} is not active (status: {})", packet.orderId, order.getStatus());
                    return;
                }
                
                // ATOMIC TRANSACTION: Use TransactionValidator to prevent race conditions
                TransactionValidator.TransactionResult lockResult =
                    TransactionValidator.tryAcquireLock(packet.orderId, player.m_20148_(), packet.quantity);
                
                // When the lock is refused, the validator's failureReason is shown as-is and
                // nothing has changed yet; the try/finally starts after this check, so no release
                // is made for a lock that was never granted.
                if (!lockResult.success) {
                    player.m_5661_(
                        Component.m_237113_(lockResult.failureReason).m_130940_(ChatFormatting.YELLOW),
                        true
                    );
                    LOGGER.warn("[Market] Purchase blocked by TransactionValidator: {}", lockResult.failureReason);
                    return;
                }
                
                // Starts false so that every early return inside the try below releases the lock
                // as a failure.
                boolean transactionSuccessful = false;
                try {
                    // ATOMIC TRANSACTION: Get remaining quantity (order already locked)
                    long remainingQuantity = order.getRemainingQuantity();
                    // Starts as the requested amount and is lowered only by the
                    // partial-fulfillment branch below.
                    long actualPurchaseQty = packet.quantity;
                    
                    LOGGER.debug("[Buy] Initial values - Requested qty: {}, Remaining in order: {}", packet.quantity, remainingQuantity);
                    
                    // Enhanced logging for purchase protection monitoring
                    LOGGER.debug("[Purchase Protection] Order {}: Player {} requesting {} units, {} remaining (Thread: {})", 
                        packet.orderId.substring(0, 8), player.m_36316_().getName(), packet.quantity, remainingQuantity, 
                        Thread.currentThread().getName());
                    
                    // Validate requested quantity
                    if (packet.quantity <= 0) {
                        // The failure reply carries the current remaining count, cast to int, with
                        // zero bought and zero cost.
                        NetworkHandler.sendToPlayer(player, new BuyResultS2C(packet.orderId, false, "Invalid quantity", (int) remainingQuantity, 0, 0L));
                        LOGGER.warn("[Market] Purchase failed - Invalid quantity: {}", packet.quantity);
                        return;
                    }
                    
                    // Partial fulfillment logic
                    if (packet.quantity > remainingQuantity) {
                        // An empty order that slipped past the active check is rejected here
                        // instead of being bought at quantity zero.
                        if (remainingQuantity <= 0) {
                            NetworkHandler.sendToPlayer(player, new BuyResultS2C(packet.orderId, false, "Item no longer available!", 0, 0, 0L));
                            LOGGER.warn("[Market] Purchase failed - No items available. Requested: {}", packet.quantity);
                            return;
                        }
                        // For example, a request for 10 against 4 remaining buys 4 units.
                        actualPurchaseQty = remainingQuantity;
                        LOGGER.debug("[Buy] Partial fulfillment - Requested: {}, Available: {}, Will purchase: {}", packet.quantity, remainingQuantity, actualPurchaseQty);
                    }
                    
                    // ATOMIC TRANSACTION: Capture current order price (order already validated and locked)
                    long currentPrice = order.getPricePerUnit();
                    // The price is read only after the lock is held; continuing the example, 4
                    // units at 25 each cost 100.
                    long totalCost = actualPurchaseQty * currentPrice;
                    
                    // ATOMIC TRANSACTION: Validate player credits
                    CreditsManager creditsManager = CreditsManager.get(serverLevel);
                    long playerCredits = creditsManager.getCredits(player.m_20148_());
                    // The shortfall is checked before any deduction, so this return changes no
                    // balances and sends no result packet.
                    if (playerCredits < totalCost) {
                        player.m_5661_(Component.m_237113_("Insufficient credits! Need " + totalCost + ", have " + playerCredits).m_130940_(ChatFormatting.RED), true);
                        LOGGER.warn("[Market] Purchase failed - Insufficient credits. Player: {}, Required: {}, Available: {}", player.m_36316_().getName(), totalCost, playerCredits);
                        return;
                    }
                    
                    // ATOMIC TRANSACTION: Execute the state changes
                    LOGGER.debug("[Buy] ATOMIC EXECUTION START - Order {}: {} purchasing {} units for {} credits (validated remaining: {})", 
                        packet.orderId.substring(0, 8), player.m_36316_().getName(), actualPurchaseQty, totalCost, order.getRemainingQuantity());
                    LOGGER.debug("[Buy] Processing purchase: Order {} by {} - {} items at {} each (total: {})", 
                        packet.orderId, player.m_36316_().getName(), actualPurchaseQty, currentPrice, totalCost);
                    
                    // ATOMIC TRANSACTION: Deduct credits from buyer (order already locked and validated)
                    creditsManager.deductCredits(player.m_20148_(), totalCost);
                    // The balance is captured right after the deduction and is what the final
                    // SyncCreditsS2C reports.
                    long buyerBalanceAfter = creditsManager.getCredits(player.m_20148_());
                    
                    // Resolve the ordered item
                    Item item = serverLevel.m_9598_()
                        .m_175515_(Registries.f_256913_)
                        .m_6612_(new ResourceLocation(order.getItemId())).orElse(null);
                    // An unknown item id refunds exactly totalCost and resyncs the refunded
                    // balance; the order stays untouched because the fill happens only after this
                    // check.
                    if (item == null) {
                        // ROLLBACK: Refund buyer if item doesn't exist
                        creditsManager.addCredits(player.m_20148_(), totalCost);
                        player.m_5661_(Component.m_237113_("Item no longer exists!").m_130940_(ChatFormatting.RED), true);
                        LOGGER.error("[Market] Purchase failed - Invalid item: {}. Credits refunded to {}", order.getItemId(), player.m_36316_().getName());
                        // CATCH-UP SYNC: Ensure client sees correct refunded balance after rollback
                        NetworkHandler.sendToPlayer(player, new SyncCreditsS2C(creditsManager.getCredits(player.m_20148_())));
                        return;
                    }
                    
                    // Handle partial fulfillment - seller payment covers what was sold
                    int purchasedQty = (int) actualPurchaseQty;
                    // Uses the int quantity at the same unit price, so 4 units at 25 also give
                    // 100; this is the amount recorded for the seller.
                    long sellerPayment = purchasedQty * currentPrice;
                    
                    LOGGER.debug("[Buy] About to fill order - actualPurchaseQty: {}, purchasedQty (int): {}, totalCost: {}", actualPurchaseQty, purchasedQty, totalCost);
                    
                    // Reduces the order's remaining quantity; it runs only after the credits are
                    // taken and the item is resolved, so a failed purchase never consumes stock.
                    order.fill(purchasedQty);
                    marketData.m_77762_();
                    
                    LOGGER.debug("[Buy] Order {} filled {} items - remaining: {}, status: {}", 
                        order.getOrderId(), purchasedQty, order.getRemainingQuantity(), order.getStatus());
                    
                    // ATOMIC TRANSACTION: Handle partial vs complete fulfillment
                    ServerPlayer seller = serverLevel.m_7654_().m_6846_().m_11259_(order.getPlayerUUID());
                    
                    // Either test ends the order; buying all 4 of 4 leaves 0 remaining, so the
                    // order is cancelled.
                    if (order.isFilled() || order.getRemainingQuantity() <= 0) {
                        // Order completely filled - cancel and free slot
                        marketData.cancelOrder(order.getOrderId());
                        
                        // Free the slot for the seller
                        if (order.getSlotNumber() > 0) {
                            // Only positive slot numbers are freed; an order with slot 0 or below
                            // leaves the listings untouched.
                            PlayerMarketListings playerListings = PlayerMarketListings.get(serverLevel);
                            playerListings.freeSlot(order.getPlayerUUID(), order.getSlotNumber());
                            LOGGER.debug("[Buy] Order {} completed - freed slot {} for seller {}", order.getOrderId(), order.getSlotNumber(), order.getPlayerUUID());
                        }
                    } else {
                        // Order partially filled - keep it in market with reduced quantity
                        LOGGER.debug("[Buy] Order {} partially filled - remaining: {}", order.getOrderId(), order.getRemainingQuantity());
                    }
                    
                    // If seller is online, run auto-stock and refresh their listings
                    if (seller != null) {
                        // Auto-stock runs after the fill or cancel, and the seller's order list is
                        // read afterwards, so the synced list reflects both.
                        AutoStockService.processAutoStock(seller);
                        NetworkHandler.sendToPlayer(seller, new SyncMyOrdersS2C(marketData.getPlayerOrders(seller.m_20148_())));
                    }
                    
                    // Record purchase for buyer's collect screen
                    PurchaseData purchaseData = PurchaseData.get(serverLevel);
                    // Collection later happens through CollectPurchaseC2S, which reads purchases
                    // from this same PurchaseData.
                    purchaseData.recordPurchase(
                        player.m_20148_(),              // buyer UUID
                        order.getPlayerUUID(),          // seller UUID
                        order.getItemId(),              // item ID
                        order.getItemStackNBT(),        // item NBT data
                        purchasedQty,                   // quantity purchased
                        sellerPayment,                  // total paid
                        System.currentTimeMillis()      // timestamp
                    );
                    
                    // Record sold stats for seller's tracking
                    ItemStack soldStack;
                    // A non-empty stored tag rebuilds the exact stack; otherwise a single unit of
                    // the resolved item is used. The sold count is passed separately as
                    // purchasedQty.
                    if (order.getItemStackNBT() != null && !order.getItemStackNBT().m_128456_()) {
                        soldStack = ItemStack.m_41712_(order.getItemStackNBT());
                    } else {
                        soldStack = new ItemStack(item, 1);
                    }
                    
                    SoldStatsService.recordSale(
                        serverLevel,
                        soldStack,
                        order.getPlayerUUID(),      // seller UUID
                        player.m_20148_(),          // buyer UUID
                        purchasedQty,
                        currentPrice
                    );
                    
                    // The market, purchase and credits stores each get the same call, and only
                    // after all of their changes are made.
                    marketData.m_77762_();
                    purchaseData.m_77762_();
                    creditsManager.m_77762_();
                    
                    // Notify seller if online
                    if (seller != null) {
                        // The seller's message reports sellerPayment, which is computed the same
                        // way as the buyer's cost.
                        seller.m_5661_(Component.m_237113_("✓ Sold " + purchasedQty + " items for " + sellerPayment + " credits!").m_130940_(ChatFormatting.GOLD), false);
                    }
                    
                    // For example, "minecraft:iron_ingot" is shown as "Iron ingot".
                    String itemName = formatItemName(order.getItemId());
                    player.m_5661_(Component.m_237113_("✓ Purchased " + purchasedQty + "x " + itemName + " for " + totalCost + " credits!").m_130940_(ChatFormatting.GREEN), false);
                    
                    // Send result packet with partial fulfillment data
                    // Only need special handling for partial fulfillment - full success handled by SyncCreditsS2C
                    if (actualPurchaseQty < packet.quantity) {
                        // Sent only when the request was clamped, and remainingQuantity is the
                        // value read before the fill. A request for 10 against 4 remaining reports
                        // 4 remaining, 4 bought and a cost of 100.
                        NetworkHandler.sendToPlayer(player, new BuyResultS2C(packet.orderId, true, "Partial fulfillment", (int) remainingQuantity, (int) actualPurchaseQty, totalCost));
                    }
                    
                    // Always send authoritative credits update to buyer
                    NetworkHandler.sendToPlayer(player, new SyncCreditsS2C(buyerBalanceAfter));
                    
                    // Broadcast updated market data to ALL players
                    LOGGER.debug("[Market Sync] Broadcasting market update to all {} players after purchase by {}", serverLevel.m_7654_().m_6846_().m_11309_(), player.m_36316_().getName());
                    // The market data is fetched again after all changes, and every online player
                    // receives it, including the buyer and the seller.
                    MarketData freshData = MarketData.get(serverLevel);
                    
                    // Send to all online players
                    for (ServerPlayer onlinePlayer : serverLevel.m_7654_().m_6846_().m_11314_()) {
                        // A new SyncBrowseDataS2C is built for each recipient.
                        NetworkHandler.sendToPlayer(onlinePlayer, new SyncBrowseDataS2C(freshData));
                        LOGGER.debug("[Market Sync] Sent fresh market data to player: {}", onlinePlayer.m_36316_().getName());
                    }
                    
                    // Buyer and seller get collect data built from the same PurchaseData, each
                    // selected by their own UUID.
                    NetworkHandler.sendToPlayer(player, new SyncCollectDataS2C(purchaseData, player.m_20148_()));
                    // Sync collect data to seller if online
                    if (seller != null) {
                        NetworkHandler.sendToPlayer(seller, new SyncCollectDataS2C(purchaseData, seller.m_20148_()));
                    }
                    
                    // Log successful transaction
                    LOGGER.info("[Market] Purchase completed successfully: {} bought {}x{} for {} credits from {}", 
                        player.m_36316_().getName(), purchasedQty, itemName, totalCost, 
                        seller != null ? seller.m_36316_().getName() : order.getPlayerUUID());
                    
                    // Set as the last step, so any return or exception before this line releases
                    // the lock as a failure.
                    transactionSuccessful = true;
                } finally {
                    // Always release the lock, indicating success or failure
                    TransactionValidator.releaseLock(packet.orderId, player.m_20148_(), transactionSuccessful);
                }
            } catch (Exception e) {
                // This also catches exceptions thrown while the lock was held; by then the finally
                // block has already released it.
                e.printStackTrace();
                player.m_5661_(Component.m_237113_("Failed to buy: " + e.getMessage()).m_130940_(ChatFormatting.RED), true);
            }
        });
        // Marked handled as soon as the work is queued, before that work has run.
        ctx.get().setPacketHandled(true);
    }
    
    /**
     * Drops everything up to and including the first colon, upper-cases only the first remaining
     * character and turns underscores into spaces, so "minecraft:diamond_sword" becomes "Diamond
     * sword".
     */
    private static String formatItemName(String itemId) {
        if (itemId.contains(":")) {
            itemId = itemId.substring(itemId.indexOf(":") + 1);
        }
        return itemId.substring(0, 1).toUpperCase() + itemId.substring(1).replace("_", " ");
    }
}
