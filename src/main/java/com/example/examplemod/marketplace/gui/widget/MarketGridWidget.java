package com.example.examplemod.marketplace.gui.widget;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

/**
 * Grid de ítems del marketplace con:
 * - Resplandor radial suave con el color de rareza del ítem
 * - Borde más brillante al hover
 * - Borde dorado cuando el ítem está seleccionado
 * - Sombras internas para dar profundidad
 */
public class MarketGridWidget {

    private final int x, y, width, height;
    private final int cellSize;
    private final int columns;
    private final Font font;
    private static final int CELL_PADDING = 4;

    private final Consumer<MarketEntryView> onSelect;
    private final Supplier<List<MarketEntryView>> entriesSupplier;

    private int scrollRow = 0;
    private MarketEntryView selected = null;
    private MarketEntryView hovered = null;
    private List<MarketEntryView> entries = new ArrayList<>();

    private static final int BACKGROUND      = 0xFF2D2D2D;
    private static final int PANEL_SURFACE   = 0xFF3A3F47; // surface más claro que BACKGROUND
    private static final int TOP_HIGHLIGHT   = 0x30FFFFFF; // highlight sutil en el borde superior
    private static final int INNER_SHADOW_TOP = 0x40000000; // sombra interna bajo el borde superior
    private static final int SLOT_BG         = 0xFF4A5568;
    private static final int SLOT_BORDER_DEFAULT = 0x20FFFFFF;           // borde en estado normal
    private static final int SLOT_BORDER_HOVER   = 0x80FFFFFF;           // borde cuando hay hover
    private static final int HOVER_OVERLAY        = 0x20FFFFFF;           // highlight interior al hover
    private static final int SELECTED_BORDER      = 0xFFFFD700;           // dorado brillante al seleccionar
    private static final int SELECTED_GLOW        = 0x40FFD700;           // resplandor dorado suave
    private static final int INNER_SHADOW         = 0x40000000;           // sombra interna (fila superior del slot)
    private static final int INNER_HIGHLIGHT      = 0x20FFFFFF;           // highlight interno

    public MarketGridWidget(int x, int y, int width, int height, int cellSize, int columns,
                            Consumer<MarketEntryView> onSelect,
                            Supplier<List<MarketEntryView>> entriesSupplier,
                            Font font) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.cellSize = cellSize;
        this.columns = columns;
        this.onSelect = onSelect;
        this.entriesSupplier = entriesSupplier;
        this.font = font;
    }

    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // The supplier's list replaces the field on every frame, so a list passed to setEntries
        // only lasts until the next render. Clicks and scrolling use whatever list the last frame
        // fetched.
        entries = entriesSupplier.get();

        // Recorte del área (scissor)
        gfx.m_280588_(x, y, x + width, y + height);

        // Surface base (más claro que BACKGROUND)
        gfx.m_280509_(x, y, x + width, y + height, PANEL_SURFACE);

        // Highlight sutil en el borde superior (simula luz desde arriba)
        gfx.m_280509_(x, y, x + width, y + 1, TOP_HIGHLIGHT);

        // Sombra interna justo debajo del highlight superior
        gfx.m_280509_(x, y + 1, x + width, y + 2, INNER_SHADOW_TOP);

        int pad = 4;
        // For example, height 100, cellSize 20 and pad 4 give (100 - 8) / 20 = 4 rows.
        int visibleRows = (height - pad * 2) / cellSize;
        int totalRows = (int) Math.ceil((double) entries.size() / columns);
        // The supplier's list can shrink under a scrolled grid (filtering), so the row is kept within it
        scrollRow = Math.max(0, Math.min(scrollRow, totalRows - visibleRows));

        hovered = null;

        // For example, scrollRow 2 with 5 columns starts at index 10. With 4 visible rows it stops
        // at min(size, 30).
        int startIdx = scrollRow * columns;
        int endIdx = Math.min(entries.size(), startIdx + visibleRows * columns);

        for (int i = startIdx; i < endIdx; i++) {
            int idx = i - startIdx;
            int row = idx / columns;
            int col = idx % columns;

            if (row >= visibleRows) break;

            // The cell stride is cellSize + 2, but the slot is cellSize - 4. That leaves a 6 px
            // gap, and the 2 px selection glow on each side still fits in it. mouseClicked repeats
            // this layout and must match it.
            int cellX = x + pad + col * (cellSize + 2);
            int cellY = y + pad + row * (cellSize + 2);
            MarketEntryView entry = entries.get(i);
            int slotSize = cellSize - CELL_PADDING;
            // This uses the same half-open hit test as mouseClicked. Slots never overlap, so at
            // most one entry becomes hovered.
            boolean isHover = mouseX >= cellX && mouseX < cellX + slotSize
                         && mouseY >= cellY && mouseY < cellY + slotSize;
            // Selection is compared by identity. It survives a refresh only if the supplier
            // returns the same instances.
            boolean isSelected = entry == selected;

            if (isHover) hovered = entry;

            renderCell(gfx, entry, cellX, cellY, isHover, isSelected);
        }

        gfx.m_280618_();

    }

    /**
     * Obtiene el ítem en hover para renderizar tooltip fuera del scissor.
     */
    public MarketEntryView getHoveredEntry(int mouseX, int mouseY) {
        // The mouse arguments are ignored. The value comes from the last render, which resets it
        // to null at the start of each frame.
        return hovered;  // Ya calculado durante render()
    }

    /**
     * Renderiza el label flotante del ítem en hover.
     */
    public void renderHoverLabel(GuiGraphics gfx, int mouseX, int mouseY) {
        if (hovered == null || hovered.isEmpty()) return;

        ItemStack stack = hovered.getDisplayStack();

        // Nombre flotante con los colores de Minecraft
        Component displayName = stack.m_41786_();
        Font font = Minecraft.m_91087_().f_91062_;

        Minecraft mc = Minecraft.m_91087_();
        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();

        // Posicionar flotante pero dentro de la pantalla
        int floatY = mouseY + 8;
        int floatX = mouseX + 10;

        int labelWidth = font.m_92852_(displayName) + 8;
        int labelHeight = 18;

        // The label is clamped to a 4 px margin. A label wider than the screen ends up with a
        // negative x.
        if (floatX + labelWidth > screenWidth) floatX = screenWidth - labelWidth - 4;
        if (floatY + labelHeight > screenHeight) floatY = screenHeight - labelHeight - 4;

        // Matrix z-layering para renderizar ENCIMA sin fondos
        gfx.m_280168_().m_85836_();
        // Moving the pose to z 500 and disabling the depth test draws the label over items already
        // rendered. The push and pop must stay paired.
        gfx.m_280168_().m_252880_(0, 0, 500);
        RenderSystem.disableDepthTest();

        // Dibujar el nombre con colores (el Component preserva los colores)
        gfx.m_280557_(font, displayName, floatX, floatY);

        RenderSystem.enableDepthTest();
        gfx.m_280168_().m_85849_();
    }

    private void renderCell(GuiGraphics gfx, MarketEntryView entry, int cx, int cy, boolean hover, boolean selected) {
        int slotSize = cellSize - CELL_PADDING;

        // ── 1. FONDO DEL SLOT (interior hundido) ────────────────────────
        gfx.m_280509_(cx, cy, cx + slotSize, cy + slotSize, SLOT_BG);

        // ── 2. SOMBRA INTERNA ARRIBA Y LÍNEA CLARA ABAJO ──
        gfx.m_280509_(cx, cy, cx + slotSize, cy + 1, INNER_SHADOW);
        gfx.m_280509_(cx, cy + slotSize - 1, cx + slotSize, cy + slotSize, SLOT_BORDER_DEFAULT);

        // ── 3. BORDE DEL SLOT ─────────────────────────────────────────────
        // Estado selected → borde dorado.
        // Estado hover → borde más brillante.
        // Estado normal → borde blanco sutil.
        int borderColor = selected ? SELECTED_BORDER
                        : (hover ? SLOT_BORDER_HOVER : SLOT_BORDER_DEFAULT);

        // Borde de 2px
        gfx.m_280509_(cx, cy, cx + slotSize, cy + 2, borderColor);
        gfx.m_280509_(cx, cy + slotSize - 2, cx + slotSize, cy + slotSize, borderColor);
        gfx.m_280509_(cx, cy, cx + 2, cy + slotSize, borderColor);
        gfx.m_280509_(cx + slotSize - 2, cy, cx + slotSize, cy + slotSize, borderColor);

        // Resplandor extra si está seleccionado
        if (selected) {
            gfx.m_280509_(cx - 2, cy - 2, cx + slotSize + 2, cy, SELECTED_GLOW);
            gfx.m_280509_(cx - 2, cy + slotSize, cx + slotSize + 2, cy + slotSize + 2, SELECTED_GLOW);
            gfx.m_280509_(cx - 2, cy, cx, cy + slotSize, SELECTED_GLOW);
            gfx.m_280509_(cx + slotSize, cy, cx + slotSize + 2, cy + slotSize, SELECTED_GLOW);
        }

        // Hover highlight
        if (hover && !selected) {
            gfx.m_280509_(cx + 2, cy + 2, cx + slotSize - 2, cy + slotSize - 2, HOVER_OVERLAY);
        }

        // ── 4. RESPLANDOR RADIAL SUAVE (color de rareza del ítem) ───
        if (!entry.isEmpty()) {
            Integer rarityColor = extractRarityColor(entry.getDisplayStack());
            if (rarityColor != null) {
                // selected o hover: intensidad alta
                // normal: baja
                float intensity = (selected || hover) ? 0.25f : 0.10f;
                int glowCx = cx + slotSize / 2;
                int glowCy = cy + slotSize / 2;
                // With slotSize below 8, the glow size becomes zero or negative.
                int glowSize = slotSize - 8;
                renderRadialGlow(gfx, glowCx, glowCy, glowSize, rarityColor, intensity);
            }
        }

        // ── 5. ÍTEM (centrado con padding dinámico y escalado para que quepa) ──
        if (!entry.isEmpty()) {
            // Padding mínimo evita que el ítem toque los bordes del slot
            int padding = 2;
            int maxIconSize = slotSize - (padding * 2);
            // Garantizar que el icono sea visible incluso en slots pequeños
            int iconSize = Math.max(14, Math.min(20, maxIconSize));
            // The scale is relative to the 16 px size items are drawn at when unscaled.
            float scale = (float) iconSize / 16;
            int itemX = cx + (slotSize - iconSize) / 2;
            int itemY = cy + (slotSize - iconSize) / 2;

            gfx.m_280168_().m_85836_();
            // Translate comes before scale so the item's top-left stays at (itemX, itemY) and only
            // its size changes.
            gfx.m_280168_().m_252880_(itemX, itemY, 0);
            gfx.m_280168_().m_85841_(scale, scale, 1.0f);
            gfx.m_280480_(entry.getDisplayStack(), 0, 0);
            gfx.m_280168_().m_85849_();
        }

    }

    /**
     * Extrae el color del nombre del ítem; si no tiene, el color de su rareza.
     * Devuelve null si no hay color.
     */
    private Integer extractRarityColor(ItemStack stack) {
        // Obtener el color directamente del nombre del ítem
        TextColor nameColor = stack.m_41786_().m_7383_().m_131135_();

        // A colour set on the name's style takes priority over the rarity colour.
        if (nameColor != null) {
            return nameColor.m_131265_();
        }

        // Solo si no hay color en el estilo, usar el color estándar de rareza
        try {
            Rarity rarity = stack.m_41791_();
            Style rarityStyle = rarity.getStyleModifier()
                    .apply(Style.f_131099_);
            TextColor rarityTextColor = rarityStyle.m_131135_();
            if (rarityTextColor == null) {
                return null;
            }
            return rarityTextColor.m_131265_();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Renderiza un resplandor radial suave alrededor del centro del slot.
     * Usa múltiples cuadrados superpuestos con alpha decreciente simulando un círculo difuminado.
     */
    private void renderRadialGlow(GuiGraphics gfx, int cx, int cy, int baseSize, int rgb, float intensity) {
        // The alpha byte is masked off so that only the computed layer alpha ends up in the
        // colour.
        int color = rgb & 0xFFFFFF;
        int steps = 4; // pocas capas = degradado suave pero visible

        for (int s = steps; s > 0; s--) {
            float ratio = (float) s / steps;
            // Here baseSize is used as the full side of the square, not half of it. With baseSize 12
            // the sides are 16, 15, 14 and 13. The largest is drawn first, so the centre stacks
            // all four layers.
            int layerSize = (int)(baseSize * (1.0f + ratio * 0.4f));
            // Alpha falls with the square of the ratio. At intensity 0.25 the four layers get
            // alpha 63, 35, 15 and 3, from the outermost to the innermost.
            int alpha = (int)(intensity * ratio * ratio * 255);
            // This keeps alpha within one byte so the shift cannot spill into other bits.
            // Intensities up to 1.0 already stay in range.
            alpha = Math.min(255, Math.max(0, alpha));
            int layerColor = (alpha << 24) | color;
            int half = layerSize / 2;
            gfx.m_280509_(cx - half, cy - half, cx + half, cy + half, layerColor);
        }
    }

    public boolean mouseClicked(double mx, double my, int button) {
        if (button != 0) return false;

        int visibleRows = (height - 4 * 2) / cellSize;
        int startIdx = scrollRow * columns;
        // This gives the same end index as render, because (scrollRow + visibleRows) * columns
        // equals startIdx + visibleRows * columns.
        int endIdx = Math.min(entries.size(), (scrollRow + visibleRows) * columns);

        for (int i = startIdx; i < endIdx; i++) {
            int idx = i - startIdx;
            int row = idx / columns;
            int col = idx % columns;
            int cellX = x + 4 + col * (cellSize + 2);
            int cellY = y + 4 + row * (cellSize + 2);
            int slotSize = cellSize - CELL_PADDING;
            if (mx >= cellX && mx < cellX + slotSize
             && my >= cellY && my < cellY + slotSize) {
                MarketEntryView entry = entries.get(i);
                // Empty entries cannot be selected. The click goes on to return false.
                if (!entry.isEmpty()) {
                    selected = entry;
                    onSelect.accept(entry);
                    return true;
                }
            }
        }
        return false;
    }

    public boolean mouseScrolled(double mx, double my, double delta) {
        int pad = 4;
        int visibleRows = (height - pad * 2) / cellSize;
        int totalRows = (int) Math.ceil((double) entries.size() / columns);
        // For example, 23 entries in 5 columns make 5 rows. With 4 visible rows, maxScroll is 1.
        // If everything fits, scrolling is not consumed.
        int maxScroll = Math.max(0, totalRows - visibleRows);
        if (maxScroll > 0) {
            // A positive delta scrolls up. The cast truncates, so a delta of 0.5 does not move the
            // grid.
            scrollRow = Math.max(0, Math.min(maxScroll, scrollRow - (int) delta));
            return true;
        }
        return false;
    }

    public void setEntries(List<MarketEntryView> entries) {
        this.entries = new ArrayList<>(entries);
    }

    public MarketEntryView getSelected() { return selected; }

    public void clearSelection() { selected = null; }

    public void setScrollRow(int row) {
        int pad = 4;
        int visibleRows = (height - pad * 2) / cellSize;
        int totalRows = (int) Math.ceil((double) entries.size() / columns);
        int maxScroll = Math.max(0, totalRows - visibleRows);
        scrollRow = Math.max(0, Math.min(maxScroll, row));
    }

    public int getScrollRow() { return scrollRow; }

    public int getTotalRows() { return (int) Math.ceil((double) entries.size() / columns); }

    public int getVisibleRows() {
        int pad = 4;
        return (height - pad * 2) / cellSize;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
