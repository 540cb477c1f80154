// Stand-in for Minecraft's net.minecraft.world.item.enchantment.EnchantmentHelper (plain host replacement, not the game's code).
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    /** getEnchantments: from the tag's Enchantments list (StoredEnchantments for enchanted books), entries {id, lvl} */
    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) {
        Map<Enchantment, Integer> map = new LinkedHashMap<>();
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return map;
        }
        ListTag list = tag.m_128437_(stack.m_150930_(Items.f_42690_) ? "StoredEnchantments" : "Enchantments", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            ResourceLocation id = ResourceLocation.m_135820_(e.m_128461_("id"));
            if (id != null) {
                // Any parsable id gives an enchantment and lvl is used unclamped; the game skips
                // unregistered ids and clamps lvl to 0–255.
                map.put(Enchantment.byId(id), e.m_128451_("lvl"));
            }
        }
        return map;
    }
}
