/*
 * Draws one seller's stall as a fixed 110x90 card: a 96x53 stall image at the top, the seller name
 * over it, a sample item with a soft glow in its middle, and the stall name and listing count
 * below. Each card is built with a fixed position and a StallInfo, and its texture is picked once
 * from the stall's style ID. render recomputes the hover flag from the mouse position, and
 * renderTooltip and isHovered only read that flag, so render must run first in each frame.
 * Selection is a flag set from outside and drawn as a gold outline.
 */
package com.example.examplemod.marketplace.gui.widget;

import com.example.examplemod.marketplace.stalls.StallStyle;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/**
 * 摊位卡片小部件
 * 显示单个卖家摊位的信息
 */
public class StallCardWidget {
    private static final Logger LOGGER = LogUtils.getLogger();

    /* Card dimensions - 适配 PNG 图片 */
    public static final int CARD_WIDTH = 110;
    /**
     * The card is taller than the image (90 against 53) because the stall name and listing count
     * are drawn in the space below it.
     */
    public static final int CARD_HEIGHT = 90;

    /* Texture dimensions */
    private static final int TEXTURE_WIDTH = 96;
    /**
     * Passed as both the drawn size and the full texture size, so the whole image is drawn once at
     * 1:1 with no scaling or tiling.
     */
    private static final int TEXTURE_HEIGHT = 53;

    /* Item display constants */
    private static final int ICON_SIZE = 16;
    private static final int PADDING = 4;

    /* Colors */
    private static final int TEXT_PRIMARY = 0xFFE6E6E6; // 浅灰
    private static final int TEXT_SECONDARY = 0xFFB0B0B0; // 灰色
    private static final int TEXT_MUTED = 0xFF808080; // 灰色
    private static final int HOVER_OVERLAY = 0x30FFFFFF; // 悬停时的白色叠加层
    /**
     * Drawn one pixel outside the card on every side, so it surrounds the hover overlay instead of
     * covering it.
     */
    private static final int SELECTED_BORDER = 0xFFFFD700; // 选中时的金色边框

    private final int x;
    private final int y;
    private final StallDataAdapter.StallInfo stallInfo;
    private final Font font;

    private final ResourceLocation stallTexture;
    /**
     * Written only by render, so it lags by one frame if the mouse moves between render and a
     * read.
     */
    private boolean isHovered = false;
    private boolean isSelected = false; // 是否被选中

    public StallCardWidget(int x, int y, StallDataAdapter.StallInfo stallInfo, Font font) {
        this.x = x;
        this.y = y;
        this.stallInfo = stallInfo;
        this.font = font;

        /* Get stall texture by style ID */
        StallStyle style = StallStyle.fromId(stallInfo.getStyleId());
        // The texture is resolved once here, so a later style change in the data needs a new card
        // to show up.
        this.stallTexture = style.getTexture();
    }

    /**
     * 渲染摊位卡片
     */
    public void render(GuiGraphics gfx, int mouseX, int mouseY) {
        /* 检查悬停状态 */
        this.isHovered = mouseX >= x && mouseX < x + CARD_WIDTH &&
                mouseY >= y && mouseY < y + CARD_HEIGHT;

        /* 计算图片居中位置 */
        int texX = x + (CARD_WIDTH - TEXTURE_WIDTH) / 2; // 水平居中，约 7px 边距
        // With the 110 px card and 96 px image, texX works out to x + 7, leaving 7 px on each
        // side.
        int texY = y; // 顶部对齐

        /* 1️⃣ 渲染底板图片 (96x53) - 添加半透明效果 */
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        // Blending is on only for this draw so the image's transparent parts show what is behind
        // the card, and it is turned off again right after.
        gfx.m_280163_(stallTexture, texX, texY, 0.0F, 0.0F, TEXTURE_WIDTH, TEXTURE_HEIGHT, TEXTURE_WIDTH, TEXTURE_HEIGHT);
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();

        /* 2️⃣ 渲染卖家名称在"Stall"牌子位置 */
        String signName = stallInfo.getPlayerName();
        int signMaxWidth = 60;
        // Names wider than 60 px are cut to 54 px and get "..", keeping the result near the 60 px
        // budget.
        if (font.m_92895_(signName) > signMaxWidth) {
            signName = font.m_92834_(signName, signMaxWidth - 6) + "..";
        }

        // "Stall"招牌的近似坐标（相对于贴图）
        int signNameX = texX + (TEXTURE_WIDTH - font.m_92895_(signName)) / 2; // 居中
        // The name is centred over the 96 px image, not the 110 px card, and sits 3 px below its
        // top edge.
        int signNameY = texY + 3; // 调整y=3像素，相对贴图顶部

        gfx.m_280056_(font, signName, signNameX, signNameY, 0xFFFFFFFF, false); // 白色

        // 悬停效果 - 整个卡片覆盖
        if (isHovered) {
            // Drawn after the image and seller name but before the icon and text, so the item and
            // the lower labels stay untinted.
            gfx.m_280509_(x, y, x + CARD_WIDTH, y + CARD_HEIGHT, HOVER_OVERLAY);
        }

        // 选中时的边框效果 - 围绕整个卡片
        if (isSelected) {
            drawBorder(gfx, x - 1, y - 1, CARD_WIDTH + 2, CARD_HEIGHT + 2, SELECTED_BORDER);
        }

        /* 3️⃣ 渲染物品图标在中间位置 (16x16) */
        ItemStack icon = stallInfo.getSampleIcon();
        // An empty stack skips both the glow and the item, leaving the middle of the image bare.
        if (!icon.m_41619_()) {
            // The item is centred on the image: iconX = texX + 48 - 8 = texX + 40 and iconY = texY
            // + 26 - 8 = texY + 18.
            int iconX = texX + TEXTURE_WIDTH / 2 - ICON_SIZE / 2; // 底板中央偏移，确保在木板范围内
            int iconY = texY + TEXTURE_HEIGHT / 2 - ICON_SIZE / 2; // 底板中部

            /* 渐变圆形背景 */
            int glowCenterX = iconX + ICON_SIZE / 2;
            int glowCenterY = iconY + ICON_SIZE / 2;
            // The glow is centred on the icon (texX + 48, texY + 26) and reaches 10 px out, 2 px
            // past the 16 px icon's edges.
            int glowRadius = 10; // 光晕半径（稍大一些用于淡化）

            // 通过多层绘制实现渐变透明度
            drawCircleGlow(gfx, glowCenterX, glowCenterY, glowRadius, 0x60FFDD77);

            /* 渲染物品 */
            gfx.m_280480_(icon, iconX, iconY);
        }

        /* 4️⃣ 渲染摊位名称和信息（在底板下方） */
        int textY = texY + TEXTURE_HEIGHT + 2; // 底板下方2px

        /* 摊位名称 */
        String stallName = stallInfo.getStallName();
        // Names wider than 106 px (card width minus 4) are cut to 98 px and get "...", so the text
        // fits inside the card.
        if (font.m_92895_(stallName) > CARD_WIDTH - 4) {
            stallName = font.m_92834_(stallName, CARD_WIDTH - 12) + "...";
        }
        int nameX = x + (CARD_WIDTH - font.m_92895_(stallName)) / 2;
        gfx.m_280056_(font, stallName, nameX, textY, TEXT_PRIMARY, false);

        /* 商品数量 */
        String countText = stallInfo.getListingCount() + " listing"
                + (stallInfo.getListingCount() != 1 ? "s" : "");
        // With textY at y + 55, the count line lands at y + 65; one listing reads "1 listing", any
        // other count, zero included, gets the plural.
        int countX = x + (CARD_WIDTH - font.m_92895_(countText)) / 2;
        gfx.m_280056_(font, countText, countX, textY + 10, TEXT_MUTED, false);
    }

    /**
     * 渲染悬停提示 (tooltip)
     * 
     * @param gfx    图形上下文
     * @param mouseX 鼠标X坐标
     * @param mouseY 鼠标Y坐标
     */
    public void renderTooltip(GuiGraphics gfx, int mouseX, int mouseY) {
        if (!isHovered) {
            return;
        }

        // The pose is pushed and moved forward 400 on z with depth testing off, so the tooltip
        // draws over other cards; both are undone in reverse order at the end.
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
        RenderSystem.disableDepthTest();

        /* 创建 tooltip 文本 */
        java.util.List<Component> tooltipLines = new java.util.ArrayList<>();
        tooltipLines.add(Component.m_237113_(stallInfo.getStallName())
                .m_130938_(s -> s.m_178520_(0xFFFFFF)));
        tooltipLines.add(Component.m_237113_("Owner: " + stallInfo.getPlayerName())
                .m_130938_(s -> s.m_178520_(0xAAAAAA)));
        // Unlike the card, this line always uses the plural wording.
        tooltipLines.add(Component.m_237113_(stallInfo.getListingCount() + " listings")
                .m_130938_(s -> s.m_178520_(0x888888)));
        tooltipLines.add(Component.m_237113_(stallInfo.getTotalItems() + " items total")
                .m_130938_(s -> s.m_178520_(0x888888)));

        /* 渲染 tooltip */
        gfx.m_280245_(font, tooltipLines.stream().map(Component::m_7532_).toList(),
                mouseX + 10, mouseY + 8);

        RenderSystem.enableDepthTest();
        gfx.m_280168_().m_85849_();
    }

    /**
     * 绘制矩形边框
     */
    private void drawBorder(GuiGraphics gfx, int x, int y, int w, int h, int color) {
        /* 上边 */
        gfx.m_280509_(x, y, x + w, y + 1, color);
        /* 下边 */
        gfx.m_280509_(x, y + h - 1, x + w, y + h, color);
        /* 左边 */
        gfx.m_280509_(x, y, x + 1, y + h, color);
        /* 右边 */
        gfx.m_280509_(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * 绘制圆形渐变光晕效果（通过多层同心圆实现透明度渐变）
     */
    private void drawCircleGlow(GuiGraphics gfx, int centerX, int centerY, int radius, int color) {
        // 解析颜色
        int alpha = (color >> 24) & 0xFF;
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;

        // 从外向内绘制多层圆形，每层透明度递增
        for (int r = radius; r > 0; r--) {
            // alphaFactor runs from 1 at the outer ring down to 0.1 for the smallest layer.
            float alphaFactor = (float) r / radius; // 外围透明，中心不透明
            // With the 0x60 glow colour (alpha 96): r = 10 gives 96, r = 5 gives 24, r = 1 gives
            // 0; inner layers stack on the outer ones, so the centre ends up darkest.
            int layerAlpha = (int) (alpha * alphaFactor * alphaFactor); // 二次递减，更自然
            int layerColor = (layerAlpha << 24) | (red << 16) | (green << 8) | blue;

            // 绘制水平线段组成圆形
            for (int dy = -r; dy <= r; dy++) {
                // The half-width of each row comes from the circle equation; for r = 10, dy = 6
                // gives dx = 8, a 16 px row, and the top and bottom rows (dy = ±r) have zero
                // width.
                int dx = (int) Math.sqrt(r * r - dy * dy);
                gfx.m_280509_(centerX - dx, centerY + dy, centerX + dx, centerY + dy + 1, layerColor);
            }
        }
    }

    /**
     * 处理鼠标点击
     *
     * @return 是否被点击
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only button 0 counts as a click; every other button returns false.
        if (button != 0)
            return false; // 仅处理左键

        // Tests the same half-open bounds as the hover check, but uses the click position
        // directly, so it does not depend on render having run.
        return mouseX >= x && mouseX < x + CARD_WIDTH &&
                mouseY >= y && mouseY < y + CARD_HEIGHT;
    }

    /**
     * 检查是否悬停
     */
    public boolean isHovered() {
        return isHovered;
    }

    /**
     * 设置是否被选中
     */
    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }

    /**
     * 检查是否被选中
     */
    public boolean isSelected() {
        return isSelected;
    }

    public java.util.UUID getSellerId() {
        return stallInfo.getSellerId();
    }

    public StallDataAdapter.StallInfo getStallInfo() {
        return stallInfo;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
