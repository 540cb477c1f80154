// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity (plain host replacement, not the game's code).
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    /**
     * Only the attributes in the type's table exist, so getAttribute for movement speed gives null
     * here, unlike the game, where every living entity carries it.
     */
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private float health;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        for (Map.Entry<Attribute, Double> e : type.defaultAttributes().entrySet()) {
            attributes.put(e.getKey(), new AttributeInstance(e.getKey(), e.getValue()));
        }
        this.health = m_21233_();
    }

    /** getAttribute: null when the entity does not have the attribute. */
    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.get(attribute);
    }

    /** getAttributeValue: throws for an attribute the entity does not have, as the game does. */
    public double m_21133_(Attribute attribute) {
        AttributeInstance inst = attributes.get(attribute);
        if (inst == null) {
            throw new IllegalArgumentException("Can't find attribute " + attribute.m_22087_());
        }
        return inst.m_22135_();
    }

    public float m_21223_() {
        return health;
    }

    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(health, m_21233_()));
    }

    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    /**
     * A missing armor attribute gives 0 here, unlike the game, which reads it through
     * getAttributeValue.
     */
    public int m_21230_() {
        AttributeInstance armor = attributes.get(Attributes.f_22284_);
        return armor == null ? 0 : (int) Math.floor(armor.m_22135_());
    }

    public boolean m_21224_() {
        return health <= 0.0F;
    }
}
