/*
 * Handles a client request to list items from the player's market inventory as one sell order.
 * encode and decode carry four values: item id, slot hint, quantity and price. On the server
 * thread, handle first finds the item: it tries the requested slot, then scans every slot for the
 * same registry id. It then checks quantity, stack size, price and the player's free listing
 * slots. It assigns a listing slot, builds and registers the MarketOrder, and only then extracts
 * the items, undoing the order and slot if the extract comes up short. Last, it resyncs the
 * sender's market inventory and sends fresh browse data to every online player.
 */
package com.example.examplemod.network;

import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.marketplace.MarketData;
import com.example.examplemod.marketplace.MarketOrder;
import com.example.examplemod.marketplace.PlayerMarketListings;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

/**
 * Packet to create a sell order from market inventory.
 */
public class CreateSellOrderC2S {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Registry id string, compared against key.toString() of each stack's item, so it must use
     * that same form.
     */
    private final String itemId;
    /**
     * Only a hint: a wrong or out-of-range value falls back to a full scan, not a rejection.
     */
    private final int slotIndex;
    /**
     * Taken as sent here and clamped in handle, not validated at decode time.
     */
    private final int quantity;
    /**
     * Not clamped anywhere; handle only rejects values of zero or below.
     */
    private final long pricePerItem;
    
    public CreateSellOrderC2S(String itemId, int slotIndex, int quantity, long pricePerItem) {
        this.itemId = itemId;
        this.slotIndex = slotIndex;
        this.quantity = quantity;
        this.pricePerItem = pricePerItem;
    }
    
    public String getItemId() { return itemId; }
    public int getSlotIndex() { return slotIndex; }
    public int getQuantity() { return quantity; }
    public long getPricePerItem() { return pricePerItem; }
    
    /**
     * Field order here (string, int, int, long) must match the reads in decode, or every later
     * value is misread.
     */
    public static void encode(CreateSellOrderC2S packet, FriendlyByteBuf buf) {
        buf.m_130070_(packet.itemId);
        buf.writeInt(packet.slotIndex);
        buf.writeInt(packet.quantity);
        buf.m_130103_(packet.pricePerItem);
    }
    
    /**
     * Reads in the same order encode writes, and passes the values straight to the constructor in
     * its argument order.
     */
    public static CreateSellOrderC2S decode(FriendlyByteBuf buf) {
        return new CreateSellOrderC2S(
            buf.m_130277_(),
            buf.readInt(),
            buf.readInt(),
            buf.m_130258_()
        );
    }
    
    /**
     * The debug log runs on the network thread before any checks. All validation and market
     * changes happen inside the queued work.
     */
    public static void handle(CreateSellOrderC2S packet, Supplier<NetworkEvent.Context> ctx) {
        LOGGER.debug("[CreateSellOrder] Handler called - itemId={}, qty={}, price={}", 
            packet.itemId, packet.quantity, packet.pricePerItem);
            
        // Runs the body on the main server thread, so inventory and market data are changed in
        // step with the game rather than from the network thread.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // Without a sender there is no inventory or market to act on, so the request is
            // dropped.
            if (player == null) {
                LOGGER.warn("[CreateSellOrder] Player is null!");
                return;
            }
            
            LOGGER.debug("[CreateSellOrder] Processing for player: {}", player.m_36316_().getName());
            
            MarketInventoryCapability marketInventory = MarketInventoryCapability.getMarketInventory(player);
            // Without a market inventory the player gets a red message and nothing else happens.
            if (marketInventory == null) {
                player.m_5661_(
                    Component.m_237113_("You don't have a market inventory!")
                        .m_130940_(ChatFormatting.RED), 
                    true
                );
                return;
            }
            
            // IMPORTANT: Verify this is the right item by searching inventory for matching item ID
            String requestedItemId = packet.itemId;
            int requestedSlot = packet.slotIndex;
            LOGGER.debug("[CreateSellOrder] Requested item ID: {}, slot: {}, qty: {}, price: {}", 
                requestedItemId, requestedSlot, packet.quantity, packet.pricePerItem);
            
            // First try the slot index if it's valid
            int foundSlot = -1;
            // foundSlot -1 and this starting stack act as "not found" markers. The check before
            // extraction tests both.
            net.minecraft.world.item.ItemStack foundItem = net.minecraft.world.item.ItemStack.f_41583_;
            
            // Maps each stack's item to its registry key. If the key is null, the id falls back to
            // "minecraft:air", so that stack matches only a request for that id.
            var itemRegistry = player.m_9236_().m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_256913_);
            
            // The bounds check keeps a negative or too-large client index from reaching
            // getStackInSlot. Such an index goes straight to the scan.
            if (requestedSlot >= 0 && requestedSlot < marketInventory.getSlots()) {
                net.minecraft.world.item.ItemStack slotStack = marketInventory.getStackInSlot(requestedSlot);
                if (!slotStack.m_41619_()) {
                    String slotItemId = "minecraft:air";
                    net.minecraft.resources.ResourceLocation key = itemRegistry.m_7981_(slotStack.m_41720_());
                    if (key != null) {
                        slotItemId = key.toString();
                    }
                    
                    // If slot contains the requested item, use it
                    if (slotItemId.equals(requestedItemId)) {
                        foundSlot = requestedSlot;
                        foundItem = slotStack;
                        LOGGER.debug("[CreateSellOrder] Verified item {} in slot {} with {} available", 
                            slotItemId, requestedSlot, slotStack.m_41613_());
                    }
                }
            }
            
            // If slot didn't match, search inventory for the item
            if (foundSlot == -1) {
                // The scan walks slots from 0 upward and takes the first stack whose id matches. A
                // stale slot index still resolves, to the lowest slot holding that item.
                LOGGER.warn("[CreateSellOrder] Slot {} didn't contain expected item {}, searching...", 
                    requestedSlot, requestedItemId);
                    
                for (int i = 0; i < marketInventory.getSlots(); i++) {
                    net.minecraft.world.item.ItemStack stack = marketInventory.getStackInSlot(i);
                    if (!stack.m_41619_()) {
                        String stackItemId = "minecraft:air";
                        net.minecraft.resources.ResourceLocation key = itemRegistry.m_7981_(stack.m_41720_());
                        if (key != null) {
                            stackItemId = key.toString();
                        }
                        
                        if (stackItemId.equals(requestedItemId)) {
                            foundSlot = i;
                            foundItem = stack;
                            LOGGER.debug("[CreateSellOrder] Found matching item {} in slot {} with {} available", 
                                stackItemId, i, stack.m_41613_());
                            // Stopping at the first match means only one stack is used, even when
                            // the item is spread over several slots.
                            break;
                        }
                    }
                }
            }
            
            // Either marker left unset means no usable stack was found, so nothing is reserved or
            // changed.
            if (foundSlot == -1 || foundItem.m_41619_()) {
                LOGGER.warn("[CreateSellOrder] Item {} NOT FOUND in inventory!", requestedItemId);
                player.m_5661_(
                    Component.m_237113_("Item not found in market inventory!")
                        .m_130940_(ChatFormatting.RED),
                    true
                );
                return;
            }
            
            // Only the chosen slot's count is available; matching stacks in other slots are not
            // added in.
            int availableQuantity = foundItem.m_41613_();
            LOGGER.debug("[CreateSellOrder] {} has {} available in slot {}", 
                foundItem.m_41611_().getString(), availableQuantity, foundSlot);
            
            // Validate quantity (must be 1-99)
            int clampedQuantity = Mth.m_14045_(packet.quantity, 1, 99);
            // The clamp above forces the quantity into 1..99, so a request of 0 becomes 1 and 250
            // becomes 99 rather than being refused. The price keeps the client's value and is only
            // checked for being positive below.
            long pricePerItem = packet.pricePerItem;  // Use the price as-is, no default
            
            // Check if item is non-stackable (like tools)
            if (foundItem.m_41741_() == 1 && clampedQuantity > 1) {
                // Reached when the found stack's m_41739_-free m_41741_() value is 1 and more than
                // one item was asked for. Listings of such stacks must have quantity 1.
                player.m_5661_(
                    Component.m_237113_("Non-stackable items can only be listed with quantity 1!")
                        .m_130940_(ChatFormatting.RED),
                    true
                );
                return;
            }
            
            // For example, asking for 10 with 7 in the slot is refused with "You only have 7". No
            // partial listing is made.
            if (clampedQuantity <= 0 || clampedQuantity > availableQuantity) {
                player.m_5661_(
                    Component.m_237113_("Invalid quantity! You only have " + availableQuantity + " (max 99 per listing)")
                        .m_130940_(ChatFormatting.RED),
                    true
                );
                return;
            }
            
            // Zero or negative prices are refused. Since the price is a long, there is no upper
            // bound here.
            if (pricePerItem <= 0) {
                player.m_5661_(
                    Component.m_237113_("Price must be positive!")
                        .m_130940_(ChatFormatting.RED),
                    true
                );
                return;
            }
            
            try {
                String itemIdForSearch = requestedItemId;
                
                // Assign a slot for this listing
                int slotNumber = -1;
                // The cast relies on this running on the server, where the player's level is a
                // ServerLevel.
                ServerLevel serverLevel = (ServerLevel) player.m_9236_();
                PlayerMarketListings playerListings = PlayerMarketListings.get(serverLevel);
                MarketData marketData = MarketData.get(serverLevel);
                
                // Clean up any stale slots before checking availability
                playerListings.cleanupStaleSlots(player.m_20148_(), marketData.getAllOrders());
                
                // This runs after stale slots are cleaned up, so slots held by orders no longer in
                // marketData don't count toward the limit.
                if (!playerListings.hasAvailableSlots(player.m_20148_())) {
                    player.m_5661_(
                            Component.m_237113_("You can only have 20 active listings at a time!")
                                    .m_130940_(ChatFormatting.RED),
                            true);
                    return;
                }
                
                // IMPORTANT: Create the order FIRST, then extract only after confirming order creation
                // This prevents dupes if something goes wrong during order creation
                
                // Assign the slot WITHOUT extracting items yet
                slotNumber = playerListings.assignListing(player.m_20148_(), itemIdForSearch, clampedQuantity, pricePerItem);
                // -1 means no listing slot was given. Return before any order exists or any item
                // moves.
                if (slotNumber == -1) {
                    player.m_5661_(
                            Component.m_237113_("Failed to assign listing slot!")
                                    .m_130940_(ChatFormatting.RED),
                            true);
                    return;
                }
                
                // Create ONE order with full quantity (not split into multiple orders)
                // Serialize the ItemStack with NBT data
                net.minecraft.nbt.CompoundTag itemStackNBT = foundItem.m_41739_(new net.minecraft.nbt.CompoundTag());
                // The item's tag is taken from the stack before extraction. The listed quantity
                // comes from clampedQuantity, not from the stack's own count.
                MarketOrder order = new MarketOrder(
                        player.m_20148_(),
                        player.m_36316_().getName(),
                        MarketOrder.OrderType.SELL,
                        itemIdForSearch,
                        itemStackNBT,  // Save full NBT including enchantments
                        pricePerItem,
                        clampedQuantity
                );
                
                // Set the slot number on the order and update listings
                order.setSlotNumber(slotNumber);
                // Both the order and the listings record the slot number. Rollback frees the slot
                // using order.getSlotNumber().
                playerListings.setSlotOrderId(player.m_20148_(), slotNumber, order.getOrderId());
                
                // Register the order
                marketData.addOrder(order);
                
                // NOW extract items after order is successfully created and registered
                LOGGER.debug("[CreateSellOrder] Extracting {} items from slot {} (item: {})", 
                    clampedQuantity, foundSlot, foundItem.m_41611_().getString());
                // Extraction comes only after the order is registered. A failure in any earlier
                // step returns with the inventory untouched.
                net.minecraft.world.item.ItemStack extracted = marketInventory.extractItem(foundSlot, clampedQuantity, false);
                
                // Verify extraction succeeded
                if (extracted.m_41613_() != clampedQuantity) {
                    // A short extract counts as a failure too. For example, 10 requested but 7
                    // removed: the 7 go back and the order is undone.
                    LOGGER.error("EXTRACTION FAILED! Expected {} but got {} - DUPE PREVENTED", 
                        clampedQuantity, extracted.m_41613_());
                    // Rollback order and slot assignment, and put back what was extracted
                    marketInventory.insertItem(extracted);
                    // Rollback order: return the items, remove the order from the market, then
                    // release the listing slot it held.
                    marketData.cancelOrder(order.getOrderId());
                    playerListings.freeSlot(player.m_20148_(), order.getSlotNumber());
                    player.m_5661_(
                            Component.m_237113_("Failed to extract items! Order cancelled.")
                                    .m_130940_(ChatFormatting.RED),
                            true);
                    return;
                }
                
                LOGGER.debug("[CreateSellOrder] Successfully extracted {} items from slot {}", extracted.m_41613_(), foundSlot);
                
                // Send success notification
                player.m_5661_(
                        Component.m_237113_("✓ Listed " + clampedQuantity + "x " + foundItem.m_41611_().getString() + " for " + pricePerItem + " credits each")
                                .m_130940_(ChatFormatting.GREEN),
                        false);
                
                // Sync market inventory to update remaining items
                Map<Integer, net.minecraft.world.item.ItemStack> slotItems = new HashMap<>();
                // The snapshot holds only non-empty slots keyed by index, so a slot emptied by
                // this sale is simply absent from the map. It is sent with the inventory's current
                // version.
                for (int i = 0; i < marketInventory.getSlots(); i++) {
                    net.minecraft.world.item.ItemStack stack = marketInventory.getStackInSlot(i);
                    if (!stack.m_41619_()) {
                        slotItems.put(i, stack.m_41777_());
                    }
                }
                NetworkHandler.sendToPlayer(player, new SyncMarketInventoryS2C(slotItems, marketInventory.getVersion()));
                
                // Broadcast market update to ALL online players so everyone sees the new listing
                LOGGER.debug("[Market Sync] Broadcasting market update to all {} players after order creation by {}", 
                    serverLevel.m_7654_().m_6846_().m_11309_(),
                    player.m_36316_().getName());
                // Each online player, the seller included, gets a new SyncBrowseDataS2C built from
                // the updated marketData.
                for (ServerPlayer onlinePlayer : serverLevel.m_7654_().m_6846_().m_11314_()) {
                    // Send updated market browse data to each player
                    NetworkHandler.sendToPlayer(onlinePlayer, new SyncBrowseDataS2C(marketData));
                }
                
            } catch (Exception e) {
                player.m_5661_(
                    Component.m_237113_("Failed to create order: " + e.getMessage())
                        .m_130940_(ChatFormatting.RED),
                    true
                );
            }
        });
        // Marked handled as soon as the work is queued, before the queued body has run.
        ctx.get().setPacketHandled(true);
    }
}
