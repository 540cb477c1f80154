package com.example.examplemod.marketplace.gui;

import com.example.examplemod.network.NetworkHandler;
import com.example.examplemod.network.RequestCreditsC2S;
import com.example.examplemod.network.SyncCreditsS2C;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * The market screen: a header with the player's credits, a row of tab buttons and the active tab.
 * Tabs are plain mod classes, so this screen renders the active one itself (last, over the tab
 * buttons) and hands it every input event before its own widgets see it.
 */
public class CustomMarketScreen extends Screen {

    /**
     * One constant per tab, in tab-bar order.
     */
    public enum Tab {
        BROWSE("gui.swells_marketplace.tab.browse"),
        SELL("gui.swells_marketplace.tab.sell"),
        MY_ORDERS("gui.swells_marketplace.tab.my_orders"),
        COLLECT("gui.swells_marketplace.tab.collect"),
        TRADE("gui.swells_marketplace.tab.trade");

        public final String translationKey;

        Tab(String translationKey) {
            this.translationKey = translationKey;
        }
    }

    private static final int PANEL_BG = 0xFF2A2F38;
    private static final int PANEL_BORDER = 0xFF404552;
    private static final int CONTENT_BG = 0xFF3A3F47;
    private static final int TEXT_PRIMARY = 0xFFE6E6E6;
    private static final int CREDITS_COLOR = 0xFFFFD700;

    private final Player player;
    /**
     * Stored by setStartingTab before the screen is shown and applied by the first init.
     */
    private Tab startingTab = Tab.BROWSE;
    /**
     * Null until the first init; a later init (resize) keeps it.
     */
    private Tab activeTab = null;

    private MarketLayout layout;
    private final Map<Tab, MarketScreenTab> tabs = new EnumMap<>(Tab.class);

    public CustomMarketScreen(Player player) {
        super(Component.m_237115_("gui.swells_marketplace.market"));
        this.player = player;
    }

    public void setStartingTab(Tab tab) {
        this.startingTab = tab;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        layout = MarketLayout.compute(this.f_96543_, this.f_96544_);

        // Tabs are rebuilt on every init, so a resize places them anew.
        int cx = layout.contentX;
        int cy = layout.contentY;
        int cw = layout.contentW;
        int ch = layout.contentH;
        BrowseMarketTab browseTab = new BrowseMarketTab(cx, cy, cw, ch, player, this.f_96547_);
        CreateOrderTab createOrderTab = new CreateOrderTab(cx, cy, cw, ch, player, this.f_96547_);
        tabs.clear();
        tabs.put(Tab.BROWSE, browseTab);
        tabs.put(Tab.SELL, createOrderTab);
        tabs.put(Tab.MY_ORDERS, new MyOrdersTab(cx, cy, cw, ch, player, this.f_96547_));
        tabs.put(Tab.COLLECT, new CollectTab(cx, cy, cw, ch, player, this.f_96547_));
        tabs.put(Tab.TRADE, new TradeTab(cx, cy, cw, ch, player, this.f_96547_));

        browseTab.initWidgets(layout);
        createOrderTab.setScreenSize(this.f_96543_, this.f_96544_);

        if (activeTab == null) {
            activeTab = startingTab;
        }
        rebuildTabButtons();

        // The header shows the cached credits; ask for a fresh value.
        NetworkHandler.sendToServer(new RequestCreditsC2S());
        tabs.get(activeTab).onTabActivated();
    }

    /**
     * TabButton's selected state is final, so the whole row is replaced on every switch.
     */
    private void rebuildTabButtons() {
        this.m_169413_();
        Tab[] all = Tab.values();
        int spacing = 2;
        int tabW = Math.min(80, (layout.contentW - spacing * (all.length - 1)) / all.length);
        for (int i = 0; i < all.length; i++) {
            Tab tab = all[i];
            int bx = layout.contentX + i * (tabW + spacing);
            this.m_142416_(new TabButton(bx, layout.tabBarY, tabW, layout.tabBarH,
                    Component.m_237115_(tab.translationKey), tab == activeTab, b -> switchTab(tab)));
        }
    }

    private void switchTab(Tab tab) {
        if (tab == activeTab) {
            return;
        }
        activeTab = tab;
        rebuildTabButtons();
        tabs.get(tab).onTabActivated();
    }

    @Override
    public void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(gfx);

        // Main panel with a 1 px border
        int px = layout.panelX;
        int py = layout.panelY;
        gfx.m_280509_(px - 1, py - 1, px + layout.panelW + 1, py + layout.panelH + 1, PANEL_BORDER);
        gfx.m_280509_(px, py, px + layout.panelW, py + layout.panelH, PANEL_BG);

        // Header: title on the left, live credits on the right
        int textY = py + (layout.headerH - 8) / 2;
        gfx.m_280056_(this.f_96547_, this.f_96539_.getString(), px + 6, textY, TEXT_PRIMARY, false);
        String creditsText = "Credits: " + SyncCreditsS2C.ClientCreditsCache.getCredits();
        gfx.m_280056_(this.f_96547_, creditsText, px + layout.panelW - 6 - this.f_96547_.m_92895_(creditsText),
                textY, CREDITS_COLOR, false);

        // Content panel; most tabs draw their rows straight onto it
        gfx.m_280509_(layout.contentX, layout.contentY, layout.contentX + layout.contentW,
                layout.contentY + layout.contentH, CONTENT_BG);

        // Tab buttons
        super.m_88315_(gfx, mouseX, mouseY, partialTick);

        // Active tab last, so its popups and tooltips cover everything else
        tabs.get(activeTab).render(gfx, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The tab first: its modal popups must swallow clicks over the tab buttons.
        if (tabs.get(activeTab).mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (tabs.get(activeTab).mouseDragged(mouseX, mouseY, button, deltaX, deltaY)) {
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (tabs.get(activeTab).mouseReleased(mouseX, mouseY, button)) {
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (tabs.get(activeTab).mouseScrolled(mouseX, mouseY, delta)) {
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // A tab that consumes Esc (open popup or dialog) keeps the screen open.
        if (tabs.get(activeTab).keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (tabs.get(activeTab).charTyped(codePoint, modifiers)) {
            return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }

    @Override
    public boolean m_7043_() {
        // Don't pause the game, so syncs keep arriving in single player
        return false;
    }
}
