/*
 * Attaches one serializable market inventory to each Player entity and offers lookups that return
 * null instead of throwing. Each player's Provider owns its MarketInventoryCapability for the
 * entity's lifetime and hands it out through a LazyOptional. The listener added at attach time
 * invalidates that optional together with the entity's capabilities. registerCapability has to run
 * on the mod bus so MARKET_INVENTORY, obtained from a token, is registered before players are
 * given it.
 */
package com.example.examplemod.capability;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the market inventory capability and attaches it to every player, on both logical
 * sides. The provider saves the inventory with the player; ExampleMod.onPlayerClone copies it on
 * death.
 */
@Mod.EventBusSubscriber(modid = "swells_marketplace", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MarketInventoryAttachment {
    /**
     * Key the provider is attached under, and so the key its saved data is stored under on the
     * player.
     */
    public static final ResourceLocation ID = new ResourceLocation("swells_marketplace", "market_inventory");

    public static final Capability<MarketInventoryCapability> MARKET_INVENTORY =
        CapabilityManager.get(new CapabilityToken<>() {});

    /**
     * Called from ExampleMod's mod-bus RegisterCapabilitiesEvent listener.
     */
    public static void registerCapability(RegisterCapabilitiesEvent event) {
        event.register(MarketInventoryCapability.class);
    }

    @SubscribeEvent
    public static void onAttachCapabilities(AttachCapabilitiesEvent<Entity> event) {
        // Only players get the inventory; every other entity passes through untouched.
        if (event.getObject() instanceof Player) {
            Provider provider = new Provider();
            event.addCapability(ID, provider);
            // Ties the optional to the entity's capability invalidation, so anyone holding the old
            // optional sees it emptied.
            event.addListener(provider::invalidate);
        }
    }

    public static boolean hasMarketInventory(Player player) {
        return getMarketInventory(player) != null;
    }

    /**
     * Null when absent.
     */
    public static MarketInventoryCapability getMarketInventory(Player player) {
        if (player == null) return null;
        // orElse(null) turns an absent capability into null, so callers check for null rather than
        // catch.
        return player.getCapability(MARKET_INVENTORY).orElse(null);
    }

    private static class Provider implements ICapabilitySerializable<CompoundTag> {
        private final MarketInventoryCapability inventory = new MarketInventoryCapability();
        /**
         * Not final because getCapability replaces it once it has been invalidated.
         */
        private LazyOptional<MarketInventoryCapability> optional = LazyOptional.of(() -> inventory);

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            // Any other capability asked of the player gets an empty optional, so this provider
            // answers only for MARKET_INVENTORY.
            if (cap != MARKET_INVENTORY) {
                return LazyOptional.empty();
            }
            // After invalidation (death) the entity revives its caps for the clone copy; hand out
            // a fresh optional then.
            if (!optional.isPresent()) {
                // The new optional wraps the same inventory object, so the contents survive the
                // invalidation.
                optional = LazyOptional.of(() -> inventory);
            }
            // The cast holds because cap matched MARKET_INVENTORY above.
            return optional.cast();
        }

        void invalidate() {
            optional.invalidate();
        }

        @Override
        public CompoundTag serializeNBT() {
            // The saved format is whatever the inventory writes, an "Items" list plus "Version".
            return inventory.serializeNBT();
        }

        @Override
        public void deserializeNBT(CompoundTag tag) {
            inventory.deserializeNBT(tag);
        }
    }
}
