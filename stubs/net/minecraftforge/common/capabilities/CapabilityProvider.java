// Stand-in for Forge's net.minecraftforge.common.capabilities.CapabilityProvider (plain host replacement, not the game's code).
package net.minecraftforge.common.capabilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

/** Base of every capability holder (Entity): providers gathered through AttachCapabilitiesEvent. */
public abstract class CapabilityProvider<B extends ICapabilityProvider> implements ICapabilityProvider {
    private final Class<B> baseClass;
    private final Map<ResourceLocation, ICapabilityProvider> caps = new LinkedHashMap<>();
    private final List<Runnable> invalidationListeners = new ArrayList<>();
    private boolean valid = true;

    protected CapabilityProvider(Class<B> baseClass) {
        this.baseClass = baseClass;
    }

    @SuppressWarnings("unchecked")
    protected final void gatherCapabilities() {
        AttachCapabilitiesEvent<B> event = new AttachCapabilitiesEvent<>(baseClass, (B) this);
        MinecraftForge.EVENT_BUS.post(event);
        caps.putAll(event.getCapabilities());
        invalidationListeners.addAll(event.getListeners());
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (!valid) return LazyOptional.empty();
        for (ICapabilityProvider provider : caps.values()) {
            LazyOptional<T> ret = provider.getCapability(cap, side);
            if (ret == null) {
                throw new IllegalStateException("Provider " + provider.getClass().getName() + " returned null from getCapability");
            }
            if (ret.isPresent()) return ret;
        }
        return LazyOptional.empty();
    }

    public void invalidateCaps() {
        valid = false;
        for (Runnable r : invalidationListeners) r.run();
    }

    public void reviveCaps() {
        valid = true;
    }

    /** Host helper: every serializable provider's NBT under its key (the "ForgeCaps" compound). */
    @SuppressWarnings({"rawtypes"})
    public CompoundTag serializeCaps() {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<ResourceLocation, ICapabilityProvider> e : caps.entrySet()) {
            if (e.getValue() instanceof INBTSerializable ser) {
                tag.m_128365_(e.getKey().toString(), ser.serializeNBT());
            }
        }
        return tag;
    }

    /** Host helper: hands each saved compound back to its provider. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void deserializeCaps(CompoundTag tag) {
        for (Map.Entry<ResourceLocation, ICapabilityProvider> e : caps.entrySet()) {
            String key = e.getKey().toString();
            // Only compound entries are handed back, so a provider whose serializeNBT gives
            // another tag type never gets its data again; Forge's dispatcher passes any saved tag
            // stored under the key.
            if (e.getValue() instanceof INBTSerializable ser && tag.m_128425_(key, Tag.TAG_COMPOUND)) {
                ser.deserializeNBT(tag.m_128469_(key));
            }
        }
    }
}
