// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attributes (plain host replacement, not the game's code).
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
    /** MAX_HEALTH */
    public static final Attribute f_22276_ = new Attribute("attribute.name.generic.max_health");
    /** ATTACK_DAMAGE */
    public static final Attribute f_22281_ = new Attribute("attribute.name.generic.attack_damage");
    /** ARMOR */
    public static final Attribute f_22284_ = new Attribute("attribute.name.generic.armor");
    /** ARMOR_TOUGHNESS */
    public static final Attribute f_22285_ = new Attribute("attribute.name.generic.armor_toughness");
}
