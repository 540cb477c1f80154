// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attribute (plain host replacement, not the game's code).
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;

    public Attribute(String descriptionId) {
        this.descriptionId = descriptionId;
    }

    public String m_22087_() {
        return descriptionId;
    }
}
