/*
 * A client sends a single player inventory slot index to move that slot's items into the player's
 * market inventory. The server-side handler rejects out-of-range indexes and empty slots, and
 * players without a market inventory. It inserts a copy of the stack, writes the leftover back
 * into the slot and sends the client the non-empty market slots. It then runs auto-stock and
 * resends the slots if that moved anything.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.capability.MarketInventoryAttachment;
import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.marketplace.AutoStockService;
import com.example.examplemod.network.NetworkHandler;
import com.example.examplemod.network.SyncMarketInventoryS2C;
import com.mojang.logging.LogUtils;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

/**
 * Deposite le contenu d'un slot de l'inventaire joueur vers le market inventory.
 */
public class DepositPlayerSlotToMarketC2S {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Chosen by the client and therefore unchecked until `handle` tests it against the inventory
     * size.
     */
    private final int playerSlot;

    public DepositPlayerSlotToMarketC2S(int playerSlot) {
        this.playerSlot = playerSlot;
    }

    public int getPlayerSlot() {
        return playerSlot;
    }

    public static void encode(DepositPlayerSlotToMarketC2S packet, FriendlyByteBuf buf) {
        // The index is written and read back in one matching format by `encode` and `decode`.
        buf.m_130130_(packet.playerSlot);
    }

    public static DepositPlayerSlotToMarketC2S decode(FriendlyByteBuf buf) {
        return new DepositPlayerSlotToMarketC2S(buf.m_130242_());
    }

    public static void handle(DepositPlayerSlotToMarketC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            int slot = packet.playerSlot;

            // Validate slot
            if (slot < 0 || slot >= player.m_150109_().m_6643_()) {
                // Any index below 0 or at or above the container size is refused; with a size of
                // 41, both -1 and 41 are logged and ignored.
                LOGGER.warn("Invalid slot {} from player {}", slot, player.m_7755_().getString());
                return;
            }

            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_41619_()) {
                // An empty slot ends the task with no market change and no sync sent.
                return; // Rien a deposer
            }

            // Verifier si le joueur a une inventaire market
            if (!MarketInventoryAttachment.hasMarketInventory(player)) {
                LOGGER.warn("Player {} has no market inventory", player.m_7755_().getString());
                return;
            }

            // Obtenir le market inventory
            MarketInventoryCapability marketInv = MarketInventoryAttachment.getMarketInventory(player);

            // Inserer l'item
            ItemStack leftover = marketInv.insertItem(stack.m_41777_());
            // The insert works on a copy, so the player's slot is untouched at this point;
            // deposited is what the market took, e.g. 64 offered with 10 left over gives 54.
            int deposited = stack.m_41613_() - leftover.m_41613_();

            // When nothing fit, the slot keeps its stack and no sync is sent; otherwise the slot
            // is replaced by the leftover stack.
            if (deposited > 0) {
                // Mettre a jour le slot du joueur
                player.m_150109_().m_6836_(slot, leftover);
                player.m_150109_().m_6596_();

                LOGGER.info("Player {} deposited {}x {} from slot {} to market inventory",
                        player.m_7755_().getString(),
                        deposited,
                        stack.m_41720_().m_5524_(),
                        slot);

                // Synchroniser le market inventory
                var slotItems = new java.util.HashMap<Integer, ItemStack>();
                // Only non-empty slots are put in the map, keyed by slot index, so empty market
                // slots are left out of the sync.
                for (int i = 0; i < marketInv.getSlots(); i++) {
                    ItemStack s = marketInv.getStackInSlot(i);
                    if (!s.m_41619_()) {
                        slotItems.put(i, s);
                    }
                }
                // This sync goes out before auto-stock runs, so the client sees the deposit even
                // when auto-stock moves nothing.
                NetworkHandler.sendToPlayer(player, new SyncMarketInventoryS2C(slotItems, 0));

                // Traiter l'auto-stock
                int autoStocked = AutoStockService.processAutoStock(player);
                // A resync happens only for a positive auto-stock count; the map is cleared first
                // so slots that became empty drop out.
                if (autoStocked > 0) {
                    // Re-synchroniser apres l'auto-stock
                    slotItems.clear();
                    for (int i = 0; i < marketInv.getSlots(); i++) {
                        ItemStack s = marketInv.getStackInSlot(i);
                        if (!s.m_41619_()) {
                            slotItems.put(i, s);
                        }
                    }
                    NetworkHandler.sendToPlayer(player,
                            new SyncMarketInventoryS2C(slotItems, marketInv.getVersion()));
                }
            }
        });
        // Marked handled immediately, independent of whether the queued deposit succeeds.
        ctx.get().setPacketHandled(true);
    }
}
