// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeInstance (plain host replacement, not the game's code).
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
    private final double baseValue;

    public AttributeInstance(Attribute attribute, double baseValue) {
        this.baseValue = baseValue;
    }

    /** No modifiers in the stand-in: the value is the base value. */
    public double m_22135_() {
        return baseValue;
    }
}
