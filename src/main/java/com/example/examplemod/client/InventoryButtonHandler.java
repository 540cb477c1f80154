package com.example.examplemod.client;

import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Adds the marketplace icon button to the player's survival inventory.
 * Only renders for non-creative players.
 */
@Mod.EventBusSubscriber(
    modid = "swells_marketplace",
    value = Dist.CLIENT
)
public final class InventoryButtonHandler {
    
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Only on survival/adventure inventory (not creative)
        if (!(event.getScreen() instanceof InventoryScreen screen)) {
            return;
        }
        
        // Add the marketplace icon button; it repositions itself when rendered
        int buttonX = screen.getGuiLeft() + 0;
        // These coordinates hold only until the first render. updatePosition then moves the button
        // to left + 8, top + 166 on every frame.
        int buttonY = screen.getGuiTop() + 180;
        event.addListener(new MarketIconButton(buttonX, buttonY, screen));
    }
}
