package com.example.examplemod.marketplace.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Base of the market screen's tabs. A tab is a plain mod class, not a vanilla widget: the screen
 * forwards every event to the active tab itself and renders it last, over the tab buttons.
 */
public abstract class MarketScreenTab {

    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected Font font;
    /**
     * Rows scrolled past the top. The default wheel handler moves it, unless a tab has its own.
     */
    protected int scrollOffset = 0;

    protected MarketScreenTab(int x, int y, int width, int height, Font font) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.font = font;
    }

    /**
     * No scissor here: popups drawn from renderContent cover the whole screen, and tooltips pass
     * the tab's edges.
     */
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        renderContent(gfx, mouseX, mouseY, partialTick);
    }

    protected abstract void renderContent(GuiGraphics gfx, int mouseX, int mouseY, float partialTick);

    /**
     * Called by the screen each time this tab becomes the active one.
     */
    public void onTabActivated() {
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    /**
     * One row per wheel notch, never above the top. There is no lower clamp here; a tab that knows
     * its list's length clamps in its own handler.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        scrollOffset = Math.max(0, scrollOffset - (int) delta);
        return true;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    public boolean charTyped(char codePoint, int modifiers) {
        return false;
    }
}
