package com.example.examplemod.network;

import com.example.examplemod.capability.MarketInventoryAttachment;
import com.example.examplemod.capability.MarketInventoryCapability;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to Client: the non-empty slots of the player's market inventory. The client writes them
 * into its own player's capability copy, emptying every slot not in the map.
 */
public class SyncMarketInventoryS2C {
    private final Map<Integer, ItemStack> slotItems;
    private final int version;

    public SyncMarketInventoryS2C(Map<Integer, ItemStack> slotItems, int version) {
        this.slotItems = slotItems;
        this.version = version;
    }

    /**
     * A sync of the inventory's current non-empty slots (copies) and version.
     */
    public static SyncMarketInventoryS2C of(MarketInventoryCapability inventory) {
        Map<Integer, ItemStack> slotItems = new HashMap<>();
        for (int i = 0; i < inventory.getSlots(); i++) {
            ItemStack stack = inventory.getStackInSlot(i);
            if (!stack.m_41619_()) {
                slotItems.put(i, stack.m_41777_());
            }
        }
        return new SyncMarketInventoryS2C(slotItems, inventory.getVersion());
    }

    /**
     * Wire layout: count, then (slot, item) pairs, then the version.
     */
    public static void encode(SyncMarketInventoryS2C packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.slotItems.size());
        for (Map.Entry<Integer, ItemStack> entry : packet.slotItems.entrySet()) {
            buf.m_130130_(entry.getKey());
            buf.m_130055_(entry.getValue());
        }
        buf.m_130130_(packet.version);
    }

    public static SyncMarketInventoryS2C decode(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        Map<Integer, ItemStack> slotItems = new HashMap<>();
        for (int i = 0; i < count; i++) {
            int slot = buf.m_130242_();
            slotItems.put(slot, buf.m_130267_());
        }
        return new SyncMarketInventoryS2C(slotItems, buf.m_130242_());
    }

    public static void handle(SyncMarketInventoryS2C packet, Supplier<NetworkEvent.Context> ctx) {
        // Every sync is applied, whatever its version (one sender always passes 0).
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHandler.apply(packet))
        );
        ctx.get().setPacketHandled(true);
    }

    private static class ClientHandler {
        static void apply(SyncMarketInventoryS2C packet) {
            MarketInventoryCapability inventory =
                MarketInventoryAttachment.getMarketInventory(Minecraft.m_91087_().f_91074_);
            if (inventory == null) return;
            for (int i = 0; i < inventory.getSlots(); i++) {
                ItemStack stack = packet.slotItems.get(i);
                inventory.setStackInSlot(i, stack != null ? stack : ItemStack.f_41583_);
            }
        }
    }
}
