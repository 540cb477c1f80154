package com.example.examplemod.client;

import com.example.examplemod.network.SyncCreditsS2C;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side HUD overlay that displays player credits in the top-right corner
 * while no screen is open.
 */
@Mod.EventBusSubscriber(
    modid = "swells_marketplace",
    value = Dist.CLIENT,
    bus = Mod.EventBusSubscriber.Bus.FORGE
)
public class CreditsHudOverlay {
    
    /** Inner padding between box edge and text */
    private static final int PADDING = 4;
    
    /** Background color (semi-transparent black) */
    private static final int BG_COLOR = 0x80000000;
    
    /** Text color (gold) */
    private static final int TEXT_COLOR = 0xFFFFD700;
    
    /** Label color (light gray) */
    private static final int LABEL_COLOR = 0xFFCCCCCC;
    
    /**
     * Render credits HUD on the hotbar overlay (only when no screen is open).
     */
    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiOverlayEvent.Post event) {
        // Only render on the hotbar overlay post-render
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn unless f_91074_ is set and f_91080_ is null, which keeps the HUD to the
        // no-screen case.
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;
        
        // Check if F3 debug is showing
        if (mc.f_91066_.f_92063_) return;
        
        GuiGraphics gfx = event.getGuiGraphics();
        Font font = mc.f_91062_;
        
        // Get current credits
        long credits = SyncCreditsS2C.ClientCreditsCache.getCredits();
        // "%," uses the default locale, so the grouping mark may not be a comma.
        String creditsText = formatCredits(credits);
        String labelText = "Credits: ";
        
        // Calculate text dimensions
        int totalWidth = font.m_92895_(labelText + creditsText);
        int height = font.f_92710_;
        
        // Get screen dimensions
        int screenWidth = mc.m_91268_().m_85445_();
        
        // Position and box dimensions
        int boxWidth = totalWidth + PADDING * 2;
        int boxHeight = height + PADDING * 2;
        // The box width follows the text, so a longer number grows the box leftward while the
        // right edge stays 5px in.
        int boxX = screenWidth - boxWidth - 5;  // 5px from right edge
        int boxY = 5;  // 5px from top edge
        
        // Draw background box
        gfx.m_280509_(boxX, boxY, boxX + boxWidth, boxY + boxHeight, BG_COLOR);
        
        // Draw border (1px lighter line on top, darker on bottom)
        gfx.m_280509_(boxX, boxY, boxX + boxWidth, boxY + 1, 0x40FFFFFF);  // Top highlight
        // The shadow fills the box's own last row on top of the background, so the border adds no
        // height. Each fill paints over the earlier ones.
        gfx.m_280509_(boxX, boxY + boxHeight - 1, boxX + boxWidth, boxY + boxHeight, 0x40000000);  // Bottom shadow
        
        // Draw text
        int textX = boxX + PADDING;
        int textY = boxY + PADDING;
        
        gfx.m_280056_(font, labelText, textX, textY, LABEL_COLOR, false);
        // The amount starts at the label's measured width, so the two colors read as one line.
        gfx.m_280056_(font, creditsText, textX + font.m_92895_(labelText), textY, TEXT_COLOR, false);
    }
    
    /**
     * Format credits with thousands separator (e.g., 1,234,567).
     */
    private static String formatCredits(long credits) {
        return String.format("%,d", credits);
    }
}
