/*
 * Takes items with one registry id out of the sender's market inventory. It scans slots from 0 and
 * moves as many as fit into the player's main inventory until the requested quantity is reached.
 * For each slot it first simulates the extraction, places the simulated stack with
 * WithdrawMarketSlotC2S.addToPlayerInventory, and then extracts for real only the amount that fit.
 * A non-zero total is reported and followed by a fresh SyncMarketInventoryS2C, and a zero total
 * gives a red message.
 */
package com.example.examplemod.network;

import com.example.examplemod.capability.MarketInventoryCapability;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to Server: move up to quantity items with that registry id from the market inventory
 * (any slots, in slot order) to the player's inventory. Registered, but no screen sends it.
 */
public class WithdrawMarketItemC2S {
    private final String itemId;
    private final int quantity;

    public WithdrawMarketItemC2S(String itemId, int quantity) {
        this.itemId = itemId;
        this.quantity = quantity;
    }

    public static void encode(WithdrawMarketItemC2S packet, FriendlyByteBuf buf) {
        buf.m_130070_(packet.itemId);
        buf.m_130130_(packet.quantity);
    }

    public static WithdrawMarketItemC2S decode(FriendlyByteBuf buf) {
        return new WithdrawMarketItemC2S(buf.m_130277_(), buf.m_130242_());
    }

    public static void handle(WithdrawMarketItemC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            try {
                MarketInventoryCapability marketInventory = MarketInventoryCapability.getMarketInventory(player);
                // A missing capability or a quantity of zero or less ends the task without any
                // message.
                if (marketInventory == null || packet.quantity <= 0) return;

                // The item registry maps each stack's item to its id, and the id's string form is
                // compared with itemId.
                var itemRegistry = player.m_9236_().m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_256913_);
                int remaining = packet.quantity;
                int withdrawn = 0;
                for (int i = 0; i < marketInventory.getSlots() && remaining > 0; i++) {
                    ItemStack stack = marketInventory.getStackInSlot(i);
                    if (stack.m_41619_()) continue;
                    // Stacks with an unknown or different id are skipped. Only the item id is
                    // compared, so other stack data does not affect the match.
                    ResourceLocation key = itemRegistry.m_7981_(stack.m_41720_());
                    if (key == null || !key.toString().equals(packet.itemId)) continue;

                    // The simulation removes nothing until it is known how much the player can
                    // take. For example, with remaining 10 and a slot of 6, 6 are offered; if 4
                    // fit, 4 are extracted and remaining drops to 6 for the next matching slot.
                    ItemStack available = marketInventory.extractItem(i, remaining, true);
                    int added = WithdrawMarketSlotC2S.addToPlayerInventory(player, available);
                    // When the player inventory takes nothing, the scan ends and the rest stays in
                    // the market inventory.
                    if (added <= 0) break;
                    marketInventory.extractItem(i, added, false);
                    remaining -= added;
                    withdrawn += added;
                }

                // Both "no matching items" and "no room" end up here, because neither moves
                // anything.
                if (withdrawn == 0) {
                    player.m_5661_(Component.m_237113_("Nothing to withdraw!").m_130940_(ChatFormatting.RED), true);
                    return;
                }
                player.m_5661_(Component.m_237113_("Withdrew " + withdrawn + "x " + packet.itemId + " from Market Inventory"), true);
                // The sync sends the whole market inventory so the client's copy matches the
                // server's after the removal.
                NetworkHandler.sendToPlayer(player, SyncMarketInventoryS2C.of(marketInventory));
            } catch (Exception e) {
                // The error is reported by message, and any extractions made before the exception
                // stay in effect.
                player.m_5661_(
                    Component.m_237113_("Failed to withdraw: " + e.getMessage()).m_130940_(ChatFormatting.RED),
                    true
                );
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
