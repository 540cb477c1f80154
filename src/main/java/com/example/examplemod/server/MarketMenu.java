package com.example.examplemod.server;

import com.example.examplemod.ExampleMod;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * The registered market menu type's menu. It has no slots: the market screen is opened through
 * OpenMarketScreenPacket, not through this menu.
 */
public class MarketMenu extends AbstractContainerMenu {

    public MarketMenu(int containerId, Inventory playerInventory) {
        super(ExampleMod.MARKET_MENU.get(), containerId);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }
}
