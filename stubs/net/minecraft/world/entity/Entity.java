// Stand-in for Minecraft's net.minecraft.world.entity.Entity (plain host replacement, not the game's code).
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.CapabilityProvider;

public abstract class Entity extends CapabilityProvider<Entity> {
    private final EntityType<?> type;
    private Level level;
    protected UUID uuid = UUID.randomUUID();
    private CompoundTag persistentData;

    public Entity(EntityType<?> type, Level level) {
        super(Entity.class);
        this.type = type;
        this.level = level;
        // Forge attaches the capabilities at the end of the constructor (subclass fields are not set yet).
        gatherCapabilities();
    }

    public UUID m_20148_() {
        return uuid;
    }

    public void m_20084_(UUID uuid) {
        this.uuid = uuid;
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public Level m_9236_() {
        return level;
    }

    public MinecraftServer m_20194_() {
        return level.m_7654_();
    }

    public Component m_7755_() {
        return type.m_20676_();
    }

    /** An entity other than a player shows no messages. */
    public void m_213846_(Component message) {
    }

    /** Forge: the entity's own persistent NBT (same instance for the entity's life). */
    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    /** discard: the entity leaves the world; its capabilities are invalidated. */
    public void m_146870_() {
        invalidateCaps();
    }
}
