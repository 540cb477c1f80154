// Stand-in for Forge's net.minecraftforge.registries.DeferredRegister (plain host replacement, not the game's code).
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

/** Entries are made and registered when the mod bus posts RegisterEvent. */
public class DeferredRegister<T> {
    private final IForgeRegistry<T> registry;
    private final String modid;
    private final Map<RegistryObject<? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(IForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry, modid);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> sup) {
        RegistryObject<I> ret = new RegistryObject<>(new ResourceLocation(modid, name));
        entries.put(ret, sup);
        return ret;
    }

    public void register(IEventBus bus) {
        Consumer<RegisterEvent> listener = this::addEntries;
        bus.addListener(listener);
    }

    @SuppressWarnings("unchecked")
    private void addEntries(RegisterEvent event) {
        // This stub adds its entries on every RegisterEvent because the event carries no registry
        // key, whereas Forge adds them only for the event of this register's own registry.
        for (Map.Entry<RegistryObject<? extends T>, Supplier<? extends T>> e : entries.entrySet()) {
            T value = e.getValue().get();
            registry.register(e.getKey().getId(), value);
            ((RegistryObject<T>) e.getKey()).updateReference(value);
        }
    }
}
