/*
 * Lists the local player's marketplace transactions from a client-side cache, one row per entry,
 * each with a collect button for the side this player has not yet collected. Whichever of tab
 * activation or first render comes first asks the server once for the collect data; rows are then
 * read from SyncCollectDataS2C.ClientCollectDataCache.getPurchases() on every render, scroll and
 * click. renderContent and mouseClicked each work out the same layout on their own (list starts 22
 * px below the top, 36 px rows, a 65x20 button 75 px in from the right edge), so a change to one
 * must be made in the other. scrollOffset is shared by all three and picks the first visible
 * entry. A click sends CollectPurchaseC2S or CollectSalesC2S depending on the player's role in
 * that entry.
 */
package com.example.examplemod.marketplace.gui;

import com.example.examplemod.network.CollectPurchaseC2S;
import com.example.examplemod.network.CollectSalesC2S;
import com.example.examplemod.network.NetworkHandler;
import com.example.examplemod.network.RequestCollectDataC2S;
import com.example.examplemod.network.SyncCollectDataS2C;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class CollectTab extends MarketScreenTab {
    
    private final Player player;
    
    /**
     * Row height used for the visible-row count and each row's y in render, scroll and click
     * alike.
     */
    private static final int ITEM_HEIGHT = 36;
    
    /**
     * Index of the first entry shown; mouseScrolled keeps it between 0 and size minus the visible
     * count.
     */
    private int scrollOffset = 0;
    
    /**
     * Set after the first request so the request is sent at most once per tab instance.
     */
    private boolean hasRequestedCollectData = false;
    
    public CollectTab(int x, int y, int width, int height, Player player, Font font) {
        super(x, y, width, height, font);
        this.player = player;
    }
    
    @Override
    public void onTabActivated() {
        // The request is only sent for a LocalPlayer; for any other Player the flag stays false
        // and nothing is sent.
        if (!hasRequestedCollectData && player instanceof LocalPlayer) {
            NetworkHandler.sendToServer(new RequestCollectDataC2S());
            hasRequestedCollectData = true;
        }
    }
    
    @Override
    protected void renderContent(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        if (!hasRequestedCollectData && player instanceof LocalPlayer) {
            NetworkHandler.sendToServer(new RequestCollectDataC2S());
            hasRequestedCollectData = true;
        }
        
        gfx.m_280056_(font, Component.m_237115_("gui.swells_marketplace.collect.title").getString(), x + 4, y + 4, 0xFFFFFFFF, false);
        
        ListTag purchasesList = SyncCollectDataS2C.ClientCollectDataCache.getPurchases();
        
        // An empty cache shows only the message, so no rows or buttons exist to click.
        if (purchasesList.isEmpty()) {
            gfx.m_280056_(font, Component.m_237115_("gui.swells_marketplace.collect.no_transactions").getString(), x + 6, y + 14 + 10, 0xFFAAAAAA, false);
            return;
        }
        
        // Render transaction list
        int listStartY = y + 14 + 8;
        // With height 200: (200 - 22 - 8) / 36 = 170 / 36 = 4 whole rows fit.
        int maxVisibleItems = (height - (listStartY - y) - 8) / ITEM_HEIGHT;
        
        for (int i = 0; i < Math.min(purchasesList.size(), maxVisibleItems); i++) {
            int displayIndex = i + scrollOffset;
            // Stops when the scroll offset pushes the index past the last entry, e.g. 10 entries
            // at offset 8 give only 2 rows.
            if (displayIndex >= purchasesList.size()) break;
            
            CompoundTag purchaseTag = purchasesList.m_128728_(displayIndex);
            int itemY = listStartY + (i * ITEM_HEIGHT);
            
            renderPurchaseRow(gfx, purchaseTag, itemY, mouseX, mouseY);
        }
    }
    
    private void renderPurchaseRow(GuiGraphics gfx, CompoundTag purchaseTag, int itemY, int mouseX, int mouseY) {
        // Get transaction info
        boolean isBuyer = purchaseTag.m_128342_("buyer").equals(player.m_20148_());
        boolean isSeller = purchaseTag.m_128342_("seller").equals(player.m_20148_());
        boolean buyerCollected = purchaseTag.m_128471_("collected");
        boolean sellerCollected = purchaseTag.m_128471_("sellerCollected");
        
        // Determine colors
        int rowColor = 0xFF2A3038;
        // Buyer wins when the player holds both roles.
        if (isBuyer) {
            rowColor = 0xFF1A2A3A;
        } else if (isSeller) {
            rowColor = 0xFF2A3A1A;
        }
        
        // Hover effect
        boolean isHovered = (mouseX >= x && mouseX < x + width && mouseY >= itemY && mouseY < itemY + ITEM_HEIGHT);
        // The role colour is only used while hovered; otherwise every row gets the same dark fill,
        // 1 px shorter than ITEM_HEIGHT to leave a gap between rows.
        if (isHovered) {
            gfx.m_280509_(x + 2, itemY, x + width - 2, itemY + ITEM_HEIGHT - 1, rowColor);
        } else {
            gfx.m_280509_(x + 2, itemY, x + width - 2, itemY + ITEM_HEIGHT - 1, 0xFF1F1F1F);
        }
        
        // Draw item details
        String itemId = purchaseTag.m_128461_("itemId");
        long quantity = purchaseTag.m_128454_("quantity");
        long totalPrice = purchaseTag.m_128454_("totalPrice");
        
        String itemName = formatItemName(itemId);
        
        // Truncate long names
        if (itemName.length() > 20) {
            // Keeps 17 characters plus the ellipsis, so a truncated name is exactly 20 characters
            // long.
            itemName = itemName.substring(0, 17) + "...";
        }
        
        // Role indicator
        String tag = isBuyer ? "PURCHASE" : "SOLD";
        int tagColor = isBuyer ? 0xFF6BA3FF : 0xFF6BFF6B;
        
        int textX = x + 10;
        
        gfx.m_280056_(font, tag, textX, itemY + 2, tagColor, false);
        gfx.m_280056_(font, itemName, textX + 65, itemY + 4, 0xFFFFFFFF, false);
        gfx.m_280056_(font, Component.m_237110_("gui.swells_marketplace.collect.qty", quantity).getString(), textX + 65, itemY + 14, 0xFFE6E6E6, false);
        
        // Non-buyer rows, including rows matching neither role, show the earned line.
        if (isBuyer) {
            gfx.m_280056_(font, Component.m_237110_("gui.swells_marketplace.collect.paid", totalPrice).getString(), textX + 65, itemY + 24, 0xFF6BA3FF, false);
        } else {
            gfx.m_280056_(font, Component.m_237110_("gui.swells_marketplace.collect.earned", totalPrice).getString(), textX + 65, itemY + 24, 0xFF6BFF6B, false);
        }
        
        // Collect button on the right side
        int buttonX = x + width - 75;
        // These bounds must match the ones mouseClicked checks, or the drawn button and the
        // clickable area drift apart.
        int buttonY = itemY + 8;
        int buttonW = 65;
        int buttonH = 20;
        
        boolean buttonHovered = (mouseX >= buttonX && mouseX < buttonX + buttonW && mouseY >= buttonY && mouseY < buttonY + buttonH);
        
        // Check if already collected by this user
        boolean isCollected = !((isBuyer && !buyerCollected) || (isSeller && !sellerCollected));
        
        // Only the flags for the player's own roles count: DONE shows once every role the player
        // holds has collected. A buyer row shows DONE once the buyer has collected, whatever the
        // seller flag says.
        if (isCollected) {
            gfx.m_280056_(font, "[DONE]", buttonX, buttonY + 3, 0xFF00AA00, false);
        } else {
            int buttonBg = buttonHovered ? 0xFF3D5A3D : 0xFF2A4A2A;
            gfx.m_280509_(buttonX, buttonY, buttonX + buttonW, buttonY + buttonH, buttonBg);
            gfx.m_280137_(font, Component.m_237115_("gui.swells_marketplace.collect.btn").getString(), buttonX + buttonW / 2, buttonY + 6, 0xFFFFFFFF);
            
            // Store button info
            purchaseTag.m_128405_("buttonX", buttonX);
            purchaseTag.m_128405_("buttonY", buttonY);
            purchaseTag.m_128405_("buttonW", buttonW);
            purchaseTag.m_128405_("buttonH", buttonH);
        }
    }
    
    /**
     * Drops any namespace before the first colon, capitalises the first letter and turns
     * underscores into spaces, e.g. "minecraft:diamond_sword" becomes "Diamond sword".
     */
    private String formatItemName(String itemId) {
        if (itemId.contains(":")) {
            itemId = itemId.substring(itemId.indexOf(":") + 1);
        }
        // Needs at least one character after the colon; an empty remainder makes substring(0, 1)
        // throw.
        return itemId.substring(0, 1).toUpperCase() + itemId.substring(1).replace("_", " ");
    }
    
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        ListTag purchasesList = SyncCollectDataS2C.ClientCollectDataCache.getPurchases();
        // The 22 here is the same 14 + 8 list offset used in renderContent and mouseClicked.
        int maxVisibleItems = (height - 22 - 8) / ITEM_HEIGHT;
        if (purchasesList.size() > maxVisibleItems) {
            // With 10 entries and 4 visible the offset stays in 0..6; positive delta moves up the
            // list, and a delta between -1 and 1 truncates to 0 and leaves it unchanged.
            scrollOffset = Math.max(0, Math.min(purchasesList.size() - maxVisibleItems, scrollOffset - (int)delta));
            return true;
        }
        // When every entry already fits, the scroll is not consumed.
        return false;
    }
    
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only button 0 is handled; any other button returns false at once.
        if (button != 0) return false;
        
        ListTag purchasesList = SyncCollectDataS2C.ClientCollectDataCache.getPurchases();
        int listStartY = y + 14 + 8;
        int maxVisibleItems = (height - (listStartY - y) - 8) / ITEM_HEIGHT;
        
        for (int i = 0; i < Math.min(purchasesList.size(), maxVisibleItems); i++) {
            int displayIndex = i + scrollOffset;
            if (displayIndex >= purchasesList.size()) break;
            
            CompoundTag purchaseTag = purchasesList.m_128728_(displayIndex);
            int itemY = listStartY + (i * ITEM_HEIGHT);
            
            // Check if button was clicked
            // We need to replicate the logic to know if we should check for clicks
            // Re-check logic from render
            boolean buyerCollected = purchaseTag.m_128471_("collected");
            boolean sellerCollected = purchaseTag.m_128471_("sellerCollected");
            boolean isBuyer = purchaseTag.m_128342_("buyer").equals(player.m_20148_());
            boolean isSeller = purchaseTag.m_128342_("seller").equals(player.m_20148_());
            
            // Same condition as the negation of isCollected in renderPurchaseRow, so only rows
            // drawn with a button respond.
            boolean shouldShowCollect = false;
            if (isBuyer && !buyerCollected) shouldShowCollect = true;
            else if (isSeller && !sellerCollected) shouldShowCollect = true;
            
            if (shouldShowCollect) {
                int buttonX = x + width - 75;
                int buttonY = itemY + 8;
                int buttonW = 65;
                int buttonH = 20;
                
                if (mouseX >= buttonX && mouseX < buttonX + buttonW && mouseY >= buttonY && mouseY < buttonY + buttonH) {
                    String purchaseId = purchaseTag.m_128461_("purchaseId");
                    // When the player still has both sides pending, the purchase is sent first;
                    // the sale side is reached only once the cached entry has collected set.
                    if (isBuyer && !buyerCollected) {
                        NetworkHandler.sendToServer(new CollectPurchaseC2S(purchaseId));
                    } else if (isSeller) {
                        NetworkHandler.sendToServer(new CollectSalesC2S(purchaseId));
                    }
                    // Consumes the click after the first matching button, so one click sends at
                    // most one packet.
                    return true;
                }
            }
        }
        
        return false;
    }
}
