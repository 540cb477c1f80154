// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource (plain host replacement, not the game's code).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Entity causingEntity;

    /** Damage caused by the given entity (the attacker), or by nothing (null). */
    public DamageSource(Entity causingEntity) {
        this.causingEntity = causingEntity;
    }

    /** The entity that caused the damage (the attacker), or null. */
    public Entity m_7639_() {
        return causingEntity;
    }
}
