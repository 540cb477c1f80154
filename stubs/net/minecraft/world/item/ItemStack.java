// Stand-in for Minecraft's net.minecraft.world.item.ItemStack (plain host replacement, not the game's code).
package net.minecraft.world.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.Objects;
import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    private ItemStack(CompoundTag saved) {
        this.item = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.m_135820_(saved.m_128461_("id")));
        this.count = saved.m_128445_("Count");
        if (saved.m_128425_("tag", Tag.TAG_COMPOUND)) {
            this.tag = saved.m_128469_("tag");
        }
    }

    /** of(CompoundTag): reads what save() wrote; an unknown id gives an empty stack */
    public static ItemStack m_41712_(CompoundTag saved) {
        try {
            return new ItemStack(saved);
        } catch (RuntimeException e) {
            // The failure is swallowed without a trace here, while the game logs it before
            // returning EMPTY.
            return f_41583_;
        }
    }

    /** save(CompoundTag): writes id, Count (a byte) and tag into the given compound and returns it */
    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128344_("Count", (byte) count);
        if (tag != null) {
            out.m_128365_("tag", tag.m_6426_());
        }
        return out;
    }

    /** isEmpty: EMPTY, air, or a count of 0 or less */
    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    /** getItem: air when empty */
    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    /** is(Item) */
    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    /** getCount: 0 when empty */
    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    /** setCount */
    public void m_41764_(int count) {
        this.count = count;
    }

    /** grow */
    public void m_41769_(int amount) {
        m_41764_(count + amount);
    }

    /** shrink */
    public void m_41774_(int amount) {
        m_41764_(count - amount);
    }

    /** copy (tag deep-copied) */
    public ItemStack m_41777_() {
        if (m_41619_()) {
            return f_41583_;
        }
        // This stub has no pop-time or capability data, so a copy carries only item, count and
        // tag.
        ItemStack c = new ItemStack(item, count);
        if (tag != null) {
            c.tag = tag.m_6426_();
        }
        return c;
    }

    /** copyWithCount */
    public ItemStack m_255036_(int count) {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack c = m_41777_();
        c.m_41764_(count);
        return c;
    }

    /** getMaxStackSize */
    public int m_41741_() {
        return m_41720_().m_41459_();
    }

    /** hasTag */
    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.m_128456_();
    }

    /** getTag (nullable) */
    public CompoundTag m_41783_() {
        return tag;
    }

    /** setTag */
    public void m_41751_(CompoundTag tag) {
        this.tag = tag;
    }

    /** getOrCreateTag */
    public CompoundTag m_41784_() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    /** isSameItemSameTags(a, b): same item and equal tags */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        if (!a.m_150930_(b.m_41720_())) {
            return false;
        }
        if (a.m_41619_() && b.m_41619_()) {
            return true;
        }
        // Equal tags alone decide the result here, whereas Forge's version also requires
        // compatible capabilities.
        return Objects.equals(a.tag, b.tag);
    }

    /** isDamageableItem */
    public boolean m_41763_() {
        return !m_41619_() && m_41720_().m_41465_() && (tag == null || !tag.m_128471_("Unbreakable"));
    }

    /** getDamageValue */
    public int m_41773_() {
        return tag == null ? 0 : tag.m_128451_("Damage");
    }

    /** getMaxDamage */
    public int m_41776_() {
        return m_41720_().m_41462_();
    }

    /** isEnchanted */
    public boolean m_41793_() {
        return tag != null && tag.m_128425_("Enchantments", Tag.TAG_LIST) && !tag.m_128437_("Enchantments", Tag.TAG_COMPOUND).isEmpty();
    }

    /** getRarity */
    public Rarity m_41791_() {
        return m_41720_().m_41460_(this);
    }

    /** hasCustomHoverName */
    public boolean m_41788_() {
        return tag != null && tag.m_128469_("display").m_128425_("Name", Tag.TAG_STRING);
    }

    /** setHoverName: stored as JSON text under display.Name (null removes it) */
    public ItemStack m_41714_(Component name) {
        if (name == null) {
            if (tag != null && tag.m_128441_("display")) {
                tag.m_128469_("display").m_128473_("Name");
            }
            return this;
        }
        // Only the plain string is saved, as {"text": ...}, so the name loses its style and any
        // translation key; the game writes the whole Component as JSON.
        JsonObject json = new JsonObject();
        json.addProperty("text", name.getString());
        CompoundTag display = m_41784_().m_128469_("display");
        display.m_128359_("Name", json.toString());
        m_41784_().m_128365_("display", display);
        return this;
    }

    /** getHoverName: the custom name from the tag, else the item's name */
    public Component m_41786_() {
        if (m_41788_()) {
            String raw = tag.m_128469_("display").m_128461_("Name");
            try {
                JsonElement e = JsonParser.parseString(raw);
                if (e.isJsonPrimitive()) {
                    return Component.m_237113_(e.getAsString());
                }
                if (e.isJsonObject()) {
                    JsonObject o = e.getAsJsonObject();
                    if (o.has("translate")) {
                        return Component.m_237115_(o.get("translate").getAsString());
                    }
                    if (o.has("text")) {
                        return Component.m_237113_(o.get("text").getAsString());
                    }
                }
            } catch (RuntimeException ignored) {
                // not JSON: fall through to the raw text
            }
            // If the stored name is not valid JSON, this stub shows it as raw text. The game
            // instead removes an unreadable Name and falls back to the item's own name.
            return Component.m_237113_(raw);
        }
        return m_41720_().m_7626_(this);
    }

    /** getDisplayName: "[" + hover name + "]" in the rarity colour */
    public Component m_41611_() {
        MutableComponent inner = Component.m_237119_().m_7220_(m_41786_());
        if (m_41788_()) {
            inner.m_130940_(ChatFormatting.ITALIC);
        }
        MutableComponent out = Component.m_237113_("[").m_7220_(inner).m_130946_("]");
        // Only the rarity colour is added here; the game also attaches a hover event that shows
        // the item.
        if (!m_41619_()) {
            out.m_130938_(m_41791_().getStyleModifier());
        }
        return out;
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
