// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantment (plain host replacement, not the game's code).
package net.minecraft.world.item.enchantment;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Stand-in: an enchantment known only by its id (one instance per id). */
public class Enchantment {
    private static final Set<String> SINGLE_LEVEL = Set.of("mending", "infinity", "silk_touch", "flame", "channeling",
            "multishot", "aqua_affinity", "binding_curse", "vanishing_curse");
    private static final String[] ROMAN = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
    private static final Map<ResourceLocation, Enchantment> BY_ID = new ConcurrentHashMap<>();
    private final ResourceLocation id;

    private Enchantment(ResourceLocation id) {
        this.id = id;
    }

    /** stand-in helper: the enchantment with that id */
    public static Enchantment byId(ResourceLocation id) {
        return BY_ID.computeIfAbsent(id, Enchantment::new);
    }

    /** getDescriptionId */
    public String m_44704_() {
        return "enchantment." + id.m_135827_() + "." + id.m_135815_();
    }

    /** getFullname(level): name plus the level in roman numerals (none for single-level ones); curses red, others gray */
    public Component m_44700_(int level) {
        MutableComponent name = Component.m_264568_(m_44704_(), Item.englishName(id));
        name.m_130940_(id.m_135815_().endsWith("_curse") ? ChatFormatting.RED : ChatFormatting.GRAY);
        if (level != 1 || !SINGLE_LEVEL.contains(id.m_135815_())) {
            String n = level >= 1 && level <= ROMAN.length ? ROMAN[level - 1] : String.valueOf(level);
            name.m_130946_(" ").m_7220_(Component.m_264568_("enchantment.level." + level, n));
        }
        return name;
    }

    @Override
    public String toString() {
        return "Enchantment{" + id + "}";
    }
}
