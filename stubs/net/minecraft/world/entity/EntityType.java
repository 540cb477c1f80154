// Stand-in for Minecraft's net.minecraft.world.entity.EntityType (plain host replacement, not the game's code).
package net.minecraft.world.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A few vanilla entity types with their ids and default attributes (the stand-in of vanilla's default
 * attribute table), enough for the host's kill verb and the mod's tier maths.
 */
public class EntityType<T extends Entity> {
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    private static final Map<String, EntityType<?>> BY_ID = new LinkedHashMap<>();

    public static final EntityType<Player> PLAYER = register("player", null, attrs(20, 0, 0, 1.0));
    /**
     * Each mob here is built as an anonymous subclass of Monster or PathfinderMob, so creating a
     * zombie gives a plain Monster and never a Zombie instance, unlike the game, where each type
     * builds its own entity class.
     */
    public static final EntityType<Monster> ZOMBIE = register("zombie", (t, l) -> new Monster(t, l) {}, attrs(20, 2, 0, 3));
    public static final EntityType<Monster> SKELETON = register("skeleton", (t, l) -> new Monster(t, l) {}, attrs(20, 0, 0, 2));
    public static final EntityType<Monster> CREEPER = register("creeper", (t, l) -> new Monster(t, l) {}, attrs(20, 0, 0, 2));
    public static final EntityType<Monster> SPIDER = register("spider", (t, l) -> new Monster(t, l) {}, attrs(16, 0, 0, 2));
    public static final EntityType<Monster> ENDERMAN = register("enderman", (t, l) -> new Monster(t, l) {}, attrs(40, 0, 0, 7));
    public static final EntityType<Monster> BLAZE = register("blaze", (t, l) -> new Monster(t, l) {}, attrs(20, 0, 0, 6));
    public static final EntityType<Monster> WITCH = register("witch", (t, l) -> new Monster(t, l) {}, attrs(26, 0, 0, 2));
    public static final EntityType<PathfinderMob> COW = register("cow", (t, l) -> new PathfinderMob(t, l) {}, attrs(10, 0, 0, -1));
    public static final EntityType<PathfinderMob> PIG = register("pig", (t, l) -> new PathfinderMob(t, l) {}, attrs(10, 0, 0, -1));
    public static final EntityType<PathfinderMob> SHEEP = register("sheep", (t, l) -> new PathfinderMob(t, l) {}, attrs(8, 0, 0, -1));
    public static final EntityType<PathfinderMob> CHICKEN = register("chicken", (t, l) -> new PathfinderMob(t, l) {}, attrs(4, 0, 0, -1));
    public static final EntityType<PathfinderMob> IRON_GOLEM = register("iron_golem", (t, l) -> new PathfinderMob(t, l) {}, attrs(100, 0, 0, 15));
    public static final EntityType<WitherBoss> WITHER = register("wither", WitherBoss::new, attrs(300, 4, 0, 2));
    public static final EntityType<EnderDragon> ENDER_DRAGON = register("ender_dragon", EnderDragon::new, attrs(200, 0, 0, -1));

    private final String id;
    private final EntityFactory<T> factory;
    private final Map<Attribute, Double> defaultAttributes;

    private EntityType(String id, EntityFactory<T> factory, Map<Attribute, Double> defaultAttributes) {
        this.id = id;
        this.factory = factory;
        this.defaultAttributes = defaultAttributes;
    }

    /** Attribute table: max health, armor, toughness and attack damage (negative = the mob has no attack attribute). */
    private static Map<Attribute, Double> attrs(double health, double armor, double toughness, double attack) {
        Map<Attribute, Double> m = new LinkedHashMap<>();
        m.put(Attributes.f_22276_, health);
        m.put(Attributes.f_22284_, armor);
        m.put(Attributes.f_22285_, toughness);
        if (attack >= 0) m.put(Attributes.f_22281_, attack);
        return Collections.unmodifiableMap(m);
    }

    private static <T extends Entity> EntityType<T> register(String path, EntityFactory<T> factory, Map<Attribute, Double> attributes) {
        EntityType<T> type = new EntityType<>(path, factory, attributes);
        BY_ID.put("minecraft:" + path, type);
        BuiltInRegistries.ENTITY_TYPE.register("minecraft:" + path, type);
        return type;
    }

    /** byString: the type with that id ("zombie" or "minecraft:zombie"). */
    public static Optional<EntityType<?>> m_20632_(String id) {
        // Only the ids registered in this class are found, so an id such as "villager" gives an
        // empty Optional here, unlike the game, whose registry holds every vanilla entity type.
        return Optional.ofNullable(BY_ID.get(id.contains(":") ? id : "minecraft:" + id));
    }

    /** Host helper: the default attribute values of a living entity of this type. */
    public Map<Attribute, Double> defaultAttributes() {
        return defaultAttributes;
    }

    /** create(level): a new entity of this type, or null for types the host cannot make. */
    public T m_20615_(Level level) {
        return factory == null ? null : factory.m_20721_(this, level);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Holder.Reference<EntityType<?>> m_204041_() {
        return (Holder.Reference) BuiltInRegistries.ENTITY_TYPE.holder(this);
    }

    public String m_20675_() {
        return "entity.minecraft." + id;
    }

    public Component m_20676_() {
        return Component.m_237115_(m_20675_());
    }

    @Override
    public String toString() {
        return "minecraft:" + id;
    }
}
