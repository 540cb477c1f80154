/*
 * Moves a bought item from the purchase records into the sender's market inventory. On the server
 * thread it looks up the purchase, requires that the sender is the recorded buyer and that the
 * purchase is not yet collected. It then rebuilds the item stack, preferring the stored NBT over a
 * registry lookup, and inserts it only after a capacity check. The purchase is marked collected
 * only when the full quantity went in, after which the inventory slots and the collect list are
 * synced back to the client.
 */
package com.example.examplemod.network;

import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.marketplace.PurchaseData;

import java.util.HashMap;
import java.util.Map;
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

public class CollectPurchaseC2S {
    /**
     * The key used to find the purchase record in PurchaseData and to mark it collected.
     */
    private final String purchaseId;
    
    public CollectPurchaseC2S(String purchaseId) {
        this.purchaseId = purchaseId;
    }
    
    public String getPurchaseId() {
        return purchaseId;
    }
    
    public static void encode(CollectPurchaseC2S packet, FriendlyByteBuf buf) {
        buf.m_130070_(packet.purchaseId);
    }
    
    public static CollectPurchaseC2S decode(FriendlyByteBuf buf) {
        // Reads the single string that encode wrote.
        return new CollectPurchaseC2S(buf.m_130277_());
    }
    
    public static void handle(CollectPurchaseC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // With no sending player the request is dropped without any message.
            if (player == null) return;
            
            try {
                // A direct cast; if the level is not a ServerLevel the exception lands in the
                // catch below and becomes a chat error.
                ServerLevel serverLevel = (ServerLevel) player.m_9236_();
                PurchaseData purchaseData = PurchaseData.get(serverLevel);
                
                // Get purchase data
                CompoundTag purchaseTag = purchaseData.getPurchaseData(packet.purchaseId);
                // An unknown id only produces a message; no sync packets follow.
                if (purchaseTag == null) {
                    player.m_5661_(
                        Component.m_237113_("Purchase not found!")
                            .m_130940_(ChatFormatting.RED),
                        true
                    );
                    return;
                }
                
                // Compares the UUID stored under "buyer" with the sender, so one player cannot
                // collect another's purchase by sending its id.
                if (!purchaseTag.m_128342_("buyer").equals(player.m_20148_())) {
                    player.m_5661_(Component.m_237113_("You are not the buyer of this purchase!").m_130940_(ChatFormatting.RED), true);
                    return;
                }

                // Validate not already collected
                if (purchaseTag.m_128471_("collected")) {
                    // A second collect request for the same purchase stops here, so items are
                    // never delivered twice.
                    player.m_5661_(
                        Component.m_237113_("This purchase has already been collected!")
                            .m_130940_(ChatFormatting.YELLOW),
                        true
                    );
                    return;
                }
                
                // Get item details
                String itemId = purchaseTag.m_128461_("itemId");
                long quantity = purchaseTag.m_128454_("quantity");
                // A missing "itemStackNBT" entry becomes an empty tag, which sends the code down
                // the registry fallback path.
                CompoundTag storedNBT = purchaseTag.m_128441_("itemStackNBT") ? purchaseTag.m_128469_("itemStackNBT") : new CompoundTag();
                
                // Create ItemStack - prefer stored NBT for full preservation
                ItemStack itemStack;
                if (!storedNBT.m_128456_()) {
                    // Restore from stored NBT (preserves enchantments, names, durability, etc.)
                    itemStack = ItemStack.m_41712_(storedNBT);
                    if (!itemStack.m_41619_()) {
                        // The stored stack's own count is replaced by the purchased quantity, cast
                        // from long to int; an empty restored stack is left empty and is rejected
                        // below.
                        itemStack.m_41764_((int) quantity);
                    }
                } else {
                    // Fallback to creating from itemId when no NBT is stored
                    Registry<Item> itemRegistry = serverLevel.m_9598_()
                        .m_175515_(Registries.f_256913_);
                    ResourceLocation itemRL = new ResourceLocation(itemId);
                    // An id with no registry entry yields EMPTY, which the next check reports.
                    Item item = itemRegistry.m_7745_(itemRL);
                    
                    if (item != null) {
                        itemStack = new ItemStack(item, (int) quantity);
                    } else {
                        itemStack = ItemStack.f_41583_;
                    }
                }
                
                // This one check covers both an unreadable stored stack and an unknown item id.
                if (itemStack.m_41619_()) {
                    player.m_5661_(
                        Component.m_237113_("Item not found in registry: " + itemId)
                            .m_130940_(ChatFormatting.RED),
                        true
                    );
                    return;
                }

                // Market inventory capacity check
                MarketInventoryCapability marketInventory = MarketInventoryCapability.getMarketInventory(player);
                // Capacity is checked before inserting, so a full inventory leaves the purchase
                // uncollected and nothing is inserted.
                if (!marketInventory.canInsert(itemStack)) {
                    player.m_5661_(Component.m_237113_("Your market inventory is full! Free up space first.").m_130940_(ChatFormatting.RED), true);
                    return;
                }

                // Attempt to insert items
                ItemStack leftover = marketInventory.insertItem(itemStack);
                // Whatever the inventory could not take comes back as leftover; 64 requested with
                // 10 left over means 54 inserted.
                int inserted = (int) (quantity - leftover.m_41613_());
                // Any shortfall returns before markCollected, so the purchase stays uncollected.
                if (inserted < quantity) {
                    // Unexpected partial insert
                    player.m_5661_(Component.m_237113_("Failed to collect all items! Only " + inserted + " collected. Please try again.").m_130940_(ChatFormatting.YELLOW), true);
                    return;
                }
                
                // Mark as collected
                purchaseData.markCollected(packet.purchaseId);
                
                // Success message
                String itemName = formatItemName(itemId);
                // The count shown is the number inserted, which at this point equals the full
                // quantity.
                player.m_5661_(
                    Component.m_237113_("Collected " + inserted + "x " + itemName + "!")
                        .m_130940_(ChatFormatting.GREEN),
                    false
                );

                // Sync stored inventory to client
                Map<Integer, ItemStack> slotItems = new HashMap<>();
                // Only non-empty slots are sent, keyed by slot index and as copies, together with
                // the inventory's version number.
                for (int i = 0; i < marketInventory.getSlots(); i++) {
                    ItemStack stack = marketInventory.getStackInSlot(i);
                    if (!stack.m_41619_()) {
                        slotItems.put(i, stack.m_41777_());
                    }
                }
                NetworkHandler.sendToPlayer(player, new SyncMarketInventoryS2C(slotItems, marketInventory.getVersion()));
                
                // Sync collect data to UI
                NetworkHandler.sendToPlayer(player, new SyncCollectDataS2C(purchaseData, player.m_20148_()));
                
            } catch (Exception e) {
                // Any exception ends with a chat error and no sync; whether markCollected had
                // already run depends on where the exception was thrown.
                e.printStackTrace();
                player.m_5661_(
                    Component.m_237113_("Failed to collect: " + e.getMessage())
                        .m_130940_(ChatFormatting.RED),
                    true
                );
            }
        });
        ctx.get().setPacketHandled(true);
    }
    
    /**
     * Drops everything up to and including the first colon, upper-cases the first remaining
     * character and replaces underscores, so "minecraft:oak_log" becomes "Oak log".
     */
    private static String formatItemName(String itemId) {
        if (itemId.contains(":")) {
            itemId = itemId.substring(itemId.indexOf(":") + 1);
        }
        return itemId.substring(0, 1).toUpperCase() + itemId.substring(1).replace("_", " ");
    }
}
