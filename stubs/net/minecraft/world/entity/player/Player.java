// Stand-in for Minecraft's net.minecraft.world.entity.player.Player (plain host replacement, not the game's code).
package net.minecraft.world.entity.player;

import java.util.function.BiConsumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    /** Host hook: every text shown to a player (either side) goes here; the host records and prints it. */
    public static BiConsumer<Player, Component> hostMessages = (p, c) -> { };
    /** Host hook: every stack a player drops goes here; the host records and prints it (no item entities). */
    public static BiConsumer<Player, ItemStack> hostDrops = (p, s) -> { };

    private final GameProfile gameProfile;
    private final Inventory inventory;
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;

    public Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        m_20084_(profile.getId());
        this.inventory = new Inventory(this);
        this.f_36095_ = new InventoryMenu(inventory, !level.f_46443_, this);
        this.f_36096_ = f_36095_;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public GameProfile m_36316_() {
        return gameProfile;
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(gameProfile.getName());
    }

    /** displayClientMessage (chat, or the action bar when the flag is set). */
    public void m_5661_(Component message, boolean actionBar) {
        hostMessages.accept(this, message);
    }

    /** drop(stack, includeThrowerName): the stack leaves the player at its feet. */
    public void m_36176_(ItemStack stack, boolean includeThrowerName) {
        hostDrops.accept(this, stack.m_41777_());
    }

    @Override
    public void m_213846_(Component message) {
        hostMessages.accept(this, message);
    }
}
