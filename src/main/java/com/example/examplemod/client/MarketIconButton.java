package com.example.examplemod.client;

import com.example.examplemod.marketplace.gui.CustomMarketScreen;
import com.example.examplemod.network.DepositCarriedToMarketC2S;
import com.example.examplemod.network.NetworkHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class MarketIconButton extends Button {
    public static final ResourceLocation ICON = new ResourceLocation("swells_marketplace", "textures/gui/market_icon.png");
    private long lastDepositTime = 0;
    private static final long TOOLTIP_SUPPRESS_MS = 500; // Suppress tooltip for 500ms after deposit
    private final InventoryScreen inventoryScreen;

    public MarketIconButton(int x, int y, InventoryScreen screen) {
        // Opens the market only when the carried stack is empty. A left-click over the button
        // while carrying is consumed in m_6348_ before it reaches this handler.
        super(x, y, 18, 18, Component.m_237119_(), btn -> {
            // Left-click opens market ONLY if not carrying an item
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            if (player != null && player.f_36096_.m_142621_().m_41619_()) {
                Minecraft.m_91087_().m_91152_(new CustomMarketScreen(player));
            }
        }, Button.f_252438_);
        this.inventoryScreen = screen;
    }

    private void updatePosition() {
        // Keep the button anchored relative to the inventory screen
        int slotX = inventoryScreen.getGuiLeft() + 8;
        int slotY = inventoryScreen.getGuiTop() + 166;
        this.m_252865_(slotX);
        this.m_253211_(slotY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Left-click while carrying an item deposits it to the market
        if (button == 0 && this.m_7972_(button)) {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            
            if (player != null && !player.f_36096_.m_142621_().m_41619_()) {
                if (this.m_93680_(mouseX, mouseY)) {
                    depositCarriedItem();
                    // Starts the 500 ms window in which the deposit tooltip stays hidden.
                    lastDepositTime = System.currentTimeMillis();
                    // Returning true keeps super from also running the press handler for this
                    // click.
                    return true; // Consume the click
                }
            }
        }
        
        // Other buttons, and left-clicks with nothing carried, go through the normal press
        // handling.
        return super.m_6348_(mouseX, mouseY, button);
    }

    private void depositCarriedItem() {
        // Send packet to server to deposit the carried stack
        NetworkHandler.sendToServer(new DepositCarriedToMarketC2S());
    }

    private boolean isCarryingItem() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player != null && !player.f_36096_.m_142621_().m_41619_();
    }

    @Override
    protected void m_87963_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Runs every frame so the button tracks the screen's left and top even if they change
        // after construction.
        updatePosition();

        boolean isCarrying = isCarryingItem();
        boolean isHovered = this.m_198029_();

        // Draw beveled button frame background
        int x = this.m_252754_();
        int y = this.m_252907_();
        
        // Top-left highlight (white)
        gfx.m_280509_(x - 2, y - 2, x + 20, y - 1, 0xFFFFFFFF);
        gfx.m_280509_(x - 2, y - 2, x - 1, y + 20, 0xFFFFFFFF);
        
        // Bottom-right shadow (black)
        gfx.m_280509_(x + 19, y - 1, x + 20, y + 20, 0xFF000000);
        gfx.m_280509_(x - 1, y + 19, x + 20, y + 20, 0xFF000000);
        
        // Middle bevel (light gray)
        gfx.m_280509_(x - 1, y - 1, x + 19, y, 0xFFC6C6C6);
        gfx.m_280509_(x - 1, y - 1, x, y + 19, 0xFFC6C6C6);
        gfx.m_280509_(x + 18, y, x + 19, y + 19, 0xFF555555);
        gfx.m_280509_(x, y + 18, x + 19, y + 19, 0xFF555555);
        
        // Button face (medium gray)
        gfx.m_280509_(x, y, x + 18, y + 18, 0xFF8B8B8B);
        
        // Inner bevel (dark gray) for depth
        gfx.m_280509_(x, y, x + 18, y + 1, 0xFF373737);
        gfx.m_280509_(x, y, x + 1, y + 18, 0xFF373737);
        gfx.m_280509_(x + 17, y + 1, x + 18, y + 18, 0xFFFFFFFF);
        gfx.m_280509_(x + 1, y + 17, x + 18, y + 18, 0xFFFFFFFF);

        // Show deposit overlay when hovering with an item
        if (isHovered && isCarrying) {
            // Semi-transparent gold overlay
            gfx.m_280509_(x + 1, y + 1, x + 17, y + 17, 0x80FFD700);
        } else if (isHovered && !isCarrying) {
            // Subtle highlight when hovering without item
            gfx.m_280509_(x + 1, y + 1, x + 17, y + 17, 0x80FFFFFF);
        }

        // Render icon centered in button
        gfx.m_280163_(ICON, x + 1, y + 1, 0.0F, 0.0F, 16, 16, 16, 16);
        
        // Show tooltip when hovering with an item, but not right after deposit
        boolean recentlyDeposited = System.currentTimeMillis() - lastDepositTime < TOOLTIP_SUPPRESS_MS;
        if (isHovered && !recentlyDeposited && isCarrying) {
            Minecraft mc = Minecraft.m_91087_();
            gfx.m_280557_(mc.f_91062_, Component.m_237113_("Deposit to Market"), mouseX, mouseY);
        }
    }
}
