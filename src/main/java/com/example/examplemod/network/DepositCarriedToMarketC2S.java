/*
 * Moves the stack the player is carrying into the market inventory when the client sends this
 * empty packet. encode writes nothing and decode returns a new instance. On the server thread,
 * handle inserts the carried stack and gives back any remainder as the carried stack. It then
 * syncs the market inventory to the player and runs AutoStockService.processAutoStock. If that
 * reports any processed orders, it syncs again, because auto-stock may change the inventory.
 */
package com.example.examplemod.network;

import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.marketplace.AutoStockService;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class DepositCarriedToMarketC2S {
    
    public static void encode(DepositCarriedToMarketC2S packet, FriendlyByteBuf buf) {
        // Empty packet
    }
    
    public static DepositCarriedToMarketC2S decode(FriendlyByteBuf buf) {
        return new DepositCarriedToMarketC2S();
    }
    
    public static void handle(DepositCarriedToMarketC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // With no sender or an empty carried stack, the request ends silently.
            if (player == null) return;
            
            ItemStack carriedStack = player.f_36096_.m_142621_();
            if (carriedStack.m_41619_()) return;
            
            try {
                MarketInventoryCapability marketInventory = MarketInventoryCapability.getMarketInventory(player);
                if (marketInventory == null) {
                    return;
                }
                
                ItemStack remainder = marketInventory.insertItem(carriedStack);
                // Deposited is the carried count minus what insertItem hands back. Carrying 64
                // with room for 40 leaves a remainder of 24, so 40 are deposited and 24 stay
                // carried.
                int deposited = carriedStack.m_41613_() - remainder.m_41613_();
                
                if (deposited > 0) {
                    // The carried stack is replaced only when something went in. When nothing
                    // fits, it is left alone and the "full" message is shown.
                    player.f_36096_.m_142503_(remainder);
                    
                    player.m_5661_(
                        Component.m_237113_("Deposited " + deposited + "x " + carriedStack.m_41611_().getString() + " to Market Inventory"),
                        true
                    );
                    
                    // Sync market inventory to client
                    Map<Integer, ItemStack> slotItems = new HashMap<>();
                    // Collects only non-empty slots, keyed by index, together with the inventory's
                    // current version for the sync packet.
                    for (int i = 0; i < marketInventory.getSlots(); i++) {
                        ItemStack stack = marketInventory.getStackInSlot(i);
                        if (!stack.m_41619_()) {
                            slotItems.put(i, stack.m_41777_());
                        }
                    }
                    NetworkHandler.sendToPlayer(player, new SyncMarketInventoryS2C(slotItems, marketInventory.getVersion()));
                    
                    // Process auto-stock orders for the player
                    int processed = AutoStockService.processAutoStock(player);
                    // The map is cleared and refilled after auto-stock so the second sync reflects
                    // slots changed by processed orders.
                    if (processed > 0) {
                        // Re-sync inventory after auto-processing
                        slotItems.clear();
                        for (int i = 0; i < marketInventory.getSlots(); i++) {
                            ItemStack stack = marketInventory.getStackInSlot(i);
                            if (!stack.m_41619_()) {
                                slotItems.put(i, stack.m_41777_());
                            }
                        }
                        NetworkHandler.sendToPlayer(player, new SyncMarketInventoryS2C(slotItems, marketInventory.getVersion()));
                    }
                } else {
                    player.m_5661_(
                        Component.m_237113_("Market Inventory is full!").m_130940_(ChatFormatting.RED),
                        true
                    );
                }
            } catch (Exception e) {
                // Any exception during the deposit is turned into a red message with its text, and
                // no sync is sent.
                player.m_5661_(
                    Component.m_237113_("Market deposit failed: " + e.getMessage()).m_130940_(ChatFormatting.RED),
                    true
                );
            }
        });
        // Marked handled right after queuing, before the queued body runs.
        ctx.get().setPacketHandled(true);
    }
}
