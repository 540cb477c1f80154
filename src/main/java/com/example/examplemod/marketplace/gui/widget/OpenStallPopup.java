package com.example.examplemod.marketplace.gui.widget;

import com.example.examplemod.marketplace.stalls.StallStyle;
import com.mojang.logging.LogUtils;

import java.util.function.BiConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

import org.slf4j.Logger;

/**
 * Popup dialog for opening a new player stall.
 *
 * Displays style thumbnails in a grid for selection and a stall name text field.
 * Uses pure Minecraft GuiGraphics rendering.
 *
 * Modes:
 * - Normal mode: Cancel + Confirm buttons
 * - Edit mode: Cancel + Close Stall + Confirm buttons (pre-filled values)
 */
public class OpenStallPopup {

    private static final Logger LOGGER = LogUtils.getLogger();

    // Popup dimensions
    private static final int POPUP_WIDTH = 320;
    private static final int POPUP_HEIGHT = 280;
    private static final int PADDING = 12;

    // Style grid dimensions
    private static final int STYLE_COLS = 4;
    private static final int STYLE_ROWS = 2;
    private static final int STYLE_THUMB_SIZE = 58;
    private static final int STYLE_GAP = 8;

    // Button dimensions
    private static final int BUTTON_WIDTH = 80;
    private static final int BUTTON_HEIGHT = 20;

    // Input field dimensions
    private static final int INPUT_HEIGHT = 20;
    private static final int MAX_NAME_LENGTH = 16;

    private final Font font;
    private final BiConsumer<StallStyle, String> onConfirm;
    private final Runnable onCancel;
    private final Runnable onClose; // Edit mode: close stall callback
    private final boolean isEditing;

    private int x, y;
    private int screenWidth, screenHeight;

    private StallStyle selectedStyle = StallStyle.DEFAULT;
    private String stallName = "";
    private boolean isFocused = false;
    private int cursorBlinkTimer = 0;

    /**
     * Create a popup for opening a new stall.
     *
     * @param font Minecraft font renderer
     * @param onConfirm Callback with (style, stallName) when user confirms
     * @param onCancel Callback when user cancels
     */
    public OpenStallPopup(Font font, BiConsumer<StallStyle, String> onConfirm, Runnable onCancel) {
        this(font, onConfirm, onCancel, null, StallStyle.DEFAULT, "", false);
    }

    /**
     * Create a popup for editing an existing stall.
     *
     * @param font Minecraft font renderer
     * @param onConfirm Callback with (style, stallName) when user confirms edits
     * @param onCancel Callback when user cancels
     * @param initialStyle Current stall style
     * @param initialName Current stall name
     */
    public OpenStallPopup(Font font, BiConsumer<StallStyle, String> onConfirm, Runnable onCancel,
            StallStyle initialStyle, String initialName) {
        // Passes a null onClose, so this edit popup shows only Cancel and Confirm and differs from
        // a new-stall popup only in its title.
        this(font, onConfirm, onCancel, null, initialStyle, initialName, true);
    }

    /**
     * Full constructor for edit mode with close stall functionality.
     *
     * @param font Minecraft font renderer
     * @param onConfirm Callback with (style, stallName) when user confirms edits
     * @param onCancel Callback when user cancels
     * @param onClose Callback when user wants to close the stall (null for new stall mode)
     * @param initialStyle Current stall style
     * @param initialName Current stall name
     * @param isEditing true for edit mode, false for new stall mode
     */
    public OpenStallPopup(Font font, BiConsumer<StallStyle, String> onConfirm, Runnable onCancel,
            Runnable onClose, StallStyle initialStyle, String initialName, boolean isEditing) {
        this.font = font;
        this.onConfirm = onConfirm;
        this.onCancel = onCancel;
        this.onClose = onClose;
        this.isEditing = isEditing;
        // A null style or name falls back to DEFAULT and the empty string, so later code never
        // null-checks either.
        this.selectedStyle = initialStyle != null ? initialStyle : StallStyle.DEFAULT;
        this.stallName = initialName != null ? initialName : "";
    }

    /**
     * Set the screen size for centering the popup.
     */
    public void setScreenSize(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        // Centers the popup; a 480x320 screen gives x = 80, y = 20. Until this runs, x, y and the
        // overlay size are 0, so it must come before the first render or click. A screen smaller
        // than 320x280 makes the offsets negative.
        this.x = (screenWidth - POPUP_WIDTH) / 2;
        this.y = (screenHeight - POPUP_HEIGHT) / 2;
    }

    /**
     * Render the popup.
     */
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Advanced once per render call, so the blink follows frame rate: the cursor shows for 15
        // frames, then hides for 15.
        cursorBlinkTimer++;

        // Render full-screen semi-transparent overlay
        gfx.m_280509_(0, 0, screenWidth, screenHeight, 0x80000000);

        // Render popup background
        gfx.m_280509_(x, y, x + POPUP_WIDTH, y + POPUP_HEIGHT, 0xFF2A2F38);
        gfx.m_280509_(x, y, x + POPUP_WIDTH, y + 1, 0xFF404552); // Top
        gfx.m_280509_(x, y + POPUP_HEIGHT - 1, x + POPUP_WIDTH, y + POPUP_HEIGHT, 0xFF404552); // Bottom
        gfx.m_280509_(x, y, x + 1, y + POPUP_HEIGHT, 0xFF404552); // Left
        gfx.m_280509_(x + POPUP_WIDTH - 1, y, x + POPUP_WIDTH, y + POPUP_HEIGHT, 0xFF404552); // Right

        int currentY = y + PADDING;

        // Title (different text for edit mode)
        String title = isEditing ? "Edit Your Stall" : "Open Your Stall";
        int titleWidth = font.m_92895_(title);
        gfx.m_280056_(font, title, x + (POPUP_WIDTH - titleWidth) / 2, currentY, 0xFFFFFFFF, false);
        currentY += 16;

        // Style label
        gfx.m_280056_(font, "Choose a Style:", x + PADDING, currentY, 0xFFE6E6E6, false);
        currentY += 12;

        // Style grid (4 columns x 2 rows)
        int gridStartX = x + (POPUP_WIDTH - (STYLE_COLS * (STYLE_THUMB_SIZE + STYLE_GAP) - STYLE_GAP)) / 2;
        // The grid is 4 * 66 - 8 = 256 wide, so it starts at x + 32. mouseClicked repeats this
        // formula and the two must stay equal.
        renderStyleGrid(gfx, gridStartX, currentY, mouseX, mouseY);
        // Advances past the 124-pixel grid plus PADDING.
        currentY += STYLE_ROWS * STYLE_THUMB_SIZE + (STYLE_ROWS - 1) * STYLE_GAP + PADDING;

        // Name label
        gfx.m_280056_(font, "Stall Name:", x + PADDING, currentY, 0xFFE6E6E6, false);
        currentY += 12;

        // Name input field
        int inputWidth = POPUP_WIDTH - 2 * PADDING;
        renderNameInput(gfx, x + PADDING, currentY, inputWidth, mouseX, mouseY);
        currentY += INPUT_HEIGHT + PADDING;

        // Buttons (edit mode has 3 buttons: Cancel, Close Stall, Confirm)
        if (isEditing && onClose != null) {
            int buttonSpacing = 10;
            int totalButtonWidth = 3 * BUTTON_WIDTH + 2 * buttonSpacing;
            // 3 * 80 + 2 * 10 = 260 wide, starting at x + 30. mouseClicked uses the same numbers.
            int buttonStartX = x + (POPUP_WIDTH - totalButtonWidth) / 2;

            // Cancel button
            renderButton(gfx, "Cancel", buttonStartX, currentY, BUTTON_WIDTH, BUTTON_HEIGHT, mouseX, mouseY, true);

            // Close Stall button (destructive action styling)
            renderCloseButton(gfx, "Close Stall", buttonStartX + BUTTON_WIDTH + buttonSpacing, currentY,
                    BUTTON_WIDTH, BUTTON_HEIGHT, mouseX, mouseY);

            // Confirm button
            renderButton(gfx, "Confirm", buttonStartX + 2 * (BUTTON_WIDTH + buttonSpacing), currentY,
                    BUTTON_WIDTH, BUTTON_HEIGHT, mouseX, mouseY, canConfirm());
        } else {
            int buttonSpacing = 20;
            int totalButtonWidth = 2 * BUTTON_WIDTH + buttonSpacing;
            // 2 * 80 + 20 = 180 wide, starting at x + 70. mouseClicked uses the same numbers.
            int buttonStartX = x + (POPUP_WIDTH - totalButtonWidth) / 2;

            // Cancel button
            renderButton(gfx, "Cancel", buttonStartX, currentY, BUTTON_WIDTH, BUTTON_HEIGHT, mouseX, mouseY, true);

            // Confirm button
            renderButton(gfx, "Confirm", buttonStartX + BUTTON_WIDTH + buttonSpacing, currentY,
                    BUTTON_WIDTH, BUTTON_HEIGHT, mouseX, mouseY, canConfirm());
        }
    }

    /**
     * Render the style selection grid.
     */
    private void renderStyleGrid(GuiGraphics gfx, int startX, int startY, int mouseX, int mouseY) {
        for (int row = 0; row < STYLE_ROWS; row++) {
            for (int col = 0; col < STYLE_COLS; col++) {
                int styleIndex = row * STYLE_COLS + col;
                // Cells map row-major to ids 0 to count - 1, and only the first 8 (4 x 2) can be
                // shown or picked. With fewer styles the break ends each row early and later cells
                // stay empty.
                if (styleIndex >= StallStyle.count()) break;

                StallStyle style = StallStyle.fromId(styleIndex);
                int thumbX = startX + col * (STYLE_THUMB_SIZE + STYLE_GAP);
                int thumbY = startY + row * (STYLE_THUMB_SIZE + STYLE_GAP);

                // Check if selected or hovered
                boolean isSelected = (style == selectedStyle);
                boolean isHovered = mouseX >= thumbX && mouseX < thumbX + STYLE_THUMB_SIZE &&
                                   mouseY >= thumbY && mouseY < thumbY + STYLE_THUMB_SIZE;

                // Background color
                int bgColor = isSelected ? 0xFF336699 : (isHovered ? 0xFF444444 : 0xFF333333);
                gfx.m_280509_(thumbX, thumbY, thumbX + STYLE_THUMB_SIZE, thumbY + STYLE_THUMB_SIZE, bgColor);

                // Border
                int borderColor = isSelected ? 0xFF66AAFF : (isHovered ? 0xFF666666 : 0xFF555555);
                gfx.m_280509_(thumbX, thumbY, thumbX + STYLE_THUMB_SIZE, thumbY + 1, borderColor);
                gfx.m_280509_(thumbX, thumbY + STYLE_THUMB_SIZE - 1, thumbX + STYLE_THUMB_SIZE, thumbY + STYLE_THUMB_SIZE, borderColor);
                gfx.m_280509_(thumbX, thumbY, thumbX + 1, thumbY + STYLE_THUMB_SIZE, borderColor);
                gfx.m_280509_(thumbX + STYLE_THUMB_SIZE - 1, thumbY, thumbX + STYLE_THUMB_SIZE, thumbY + STYLE_THUMB_SIZE, borderColor);

                // Style texture (scaled down, aspect ratio 435:242)
                try {
                    // An exception from the texture lookup or draw is caught per cell, and the
                    // first letter of the display name is drawn instead.
                    int texDisplayW = STYLE_THUMB_SIZE - 4;
                    // 54 * 242 / 435 = 30.04, truncated to 30, so texY = thumbY + 2 + 12,
                    // centering the image in the 54-pixel inner area.
                    int texDisplayH = (int)(texDisplayW * 242.0 / 435.0);
                    int texY = thumbY + 2 + (STYLE_THUMB_SIZE - 4 - texDisplayH) / 2;
                    gfx.m_280163_(style.getTexture(), thumbX + 2, texY,
                            0.0F, 0.0F, texDisplayW, texDisplayH,
                            texDisplayW, texDisplayH);
                } catch (Exception e) {
                    // Fallback: draw the style's initial letter
                    String initial = style.getDisplayName().substring(0, 1);
                    gfx.m_280137_(font, initial, thumbX + STYLE_THUMB_SIZE / 2,
                            thumbY + STYLE_THUMB_SIZE / 2 - 4, 0xFFFFFF);
                }
            }
        }
    }

    /**
     * Render the stall name input field.
     */
    private void renderNameInput(GuiGraphics gfx, int inputX, int inputY, int inputWidth, int mouseX, int mouseY) {
        boolean isHovered = mouseX >= inputX && mouseX < inputX + inputWidth &&
                           mouseY >= inputY && mouseY < inputY + INPUT_HEIGHT;

        // Background
        int bgColor = isFocused ? 0xFF2A2A2A : 0xFF1A1A1A;
        gfx.m_280509_(inputX, inputY, inputX + inputWidth, inputY + INPUT_HEIGHT, bgColor);

        // Border
        int borderColor = isFocused ? 0xFF66AAFF : (isHovered ? 0xFF666666 : 0xFF444444);
        gfx.m_280509_(inputX, inputY, inputX + inputWidth, inputY + 1, borderColor); // Top
        gfx.m_280509_(inputX, inputY + INPUT_HEIGHT - 1, inputX + inputWidth, inputY + INPUT_HEIGHT, borderColor); // Bottom
        gfx.m_280509_(inputX, inputY, inputX + 1, inputY + INPUT_HEIGHT, borderColor); // Left
        gfx.m_280509_(inputX + inputWidth - 1, inputY, inputX + inputWidth, inputY + INPUT_HEIGHT, borderColor); // Right

        // Text
        String displayText = stallName.isEmpty() && !isFocused ? "Enter stall name..." : stallName;
        // The grey placeholder appears only while the field is empty and unfocused. Once focused,
        // the empty text is drawn with the cursor.
        int textColor = stallName.isEmpty() && !isFocused ? 0xFF666666 : 0xFFFFFFFF;
        gfx.m_280056_(font, displayText, inputX + 4, inputY + 6, textColor, false);

        // Cursor
        if (isFocused && (cursorBlinkTimer / 15) % 2 == 0) {
            // The cursor always sits after the whole name, since editing happens only at the end.
            int cursorX = inputX + 4 + font.m_92895_(stallName);
            gfx.m_280509_(cursorX, inputY + 4, cursorX + 1, inputY + INPUT_HEIGHT - 4, 0xFFFFFFFF);
        }

        // Character count
        String countText = stallName.length() + "/" + MAX_NAME_LENGTH;
        int countWidth = font.m_92895_(countText);
        // The counter turns red once the name reaches MAX_NAME_LENGTH.
        int countColor = stallName.length() >= MAX_NAME_LENGTH ? 0xFFFF6666 : 0xFF888888;
        gfx.m_280056_(font, countText, inputX + inputWidth - countWidth - 4, inputY + 6, countColor, false);
    }

    /**
     * Render a button.
     */
    private void renderButton(GuiGraphics gfx, String label, int bx, int by, int bw, int bh,
            int mouseX, int mouseY, boolean enabled) {
        // Hover requires enabled, so a disabled Confirm never highlights.
        boolean isHovered = enabled && mouseX >= bx && mouseX < bx + bw &&
                           mouseY >= by && mouseY < by + bh;

        int bgColor = enabled ? (isHovered ? 0xFF555555 : 0xFF444444) : 0xFF333333;
        gfx.m_280509_(bx, by, bx + bw, by + bh, bgColor);

        int borderColor = enabled ? (isHovered ? 0xFF888888 : 0xFF666666) : 0xFF444444;
        gfx.m_280509_(bx, by, bx + bw, by + 1, borderColor);
        gfx.m_280509_(bx, by + bh - 1, bx + bw, by + bh, borderColor);
        gfx.m_280509_(bx, by, bx + 1, by + bh, borderColor);
        gfx.m_280509_(bx + bw - 1, by, bx + bw, by + bh, borderColor);

        int textColor = enabled ? 0xFFFFFFFF : 0xFF666666;
        int textWidth = font.m_92895_(label);
        // (20 - 8) / 2 = 6 centers 8-pixel-high text in a 20-pixel button.
        gfx.m_280056_(font, label, bx + (bw - textWidth) / 2, by + (bh - 8) / 2, textColor, false);
    }

    /**
     * Render the Close Stall button with red/dark-red destructive styling.
     */
    private void renderCloseButton(GuiGraphics gfx, String label, int bx, int by, int bw, int bh,
            int mouseX, int mouseY) {
        boolean isHovered = mouseX >= bx && mouseX < bx + bw &&
                           mouseY >= by && mouseY < by + bh;

        // Red/dark-red background
        int bgColor = isHovered ? 0xFF882222 : 0xFF662222;
        gfx.m_280509_(bx, by, bx + bw, by + bh, bgColor);

        // Red border
        int borderColor = isHovered ? 0xFFAA4444 : 0xFF884444;
        gfx.m_280509_(bx, by, bx + bw, by + 1, borderColor);
        gfx.m_280509_(bx, by + bh - 1, bx + bw, by + bh, borderColor);
        gfx.m_280509_(bx, by, bx + 1, by + bh, borderColor);
        gfx.m_280509_(bx + bw - 1, by, bx + bw, by + bh, borderColor);

        // Text (red tint)
        int textWidth = font.m_92895_(label);
        gfx.m_280056_(font, label, bx + (bw - textWidth) / 2, by + (bh - 8) / 2, 0xFFFFAAAA, false);
    }

    /**
     * Check if the popup can be confirmed.
     * Name is required (style is preselected).
     */
    private boolean canConfirm() {
        // Whitespace-only names cannot be confirmed. This one check decides both whether Confirm
        // is drawn enabled and whether a click or Enter is accepted.
        return !stallName.trim().isEmpty();
    }

    /**
     * Handle mouse click.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Non-left clicks are consumed without changing focus or selection.
        if (button != 0) return true;

        int mx = (int) mouseX;
        int my = (int) mouseY;

        // Check style grid clicks
        int gridStartX = x + (POPUP_WIDTH - (STYLE_COLS * (STYLE_THUMB_SIZE + STYLE_GAP) - STYLE_GAP)) / 2;
        // Must match render's layout: PADDING, then 16 for the title and 12 for the style label,
        // giving y + 40. If either step in render changes without this, every hit area drifts away
        // from what is drawn.
        int gridStartY = y + PADDING + 16 + 12;

        for (int row = 0; row < STYLE_ROWS; row++) {
            for (int col = 0; col < STYLE_COLS; col++) {
                int styleIndex = row * STYLE_COLS + col;
                if (styleIndex >= StallStyle.count()) break;

                int thumbX = gridStartX + col * (STYLE_THUMB_SIZE + STYLE_GAP);
                int thumbY = gridStartY + row * (STYLE_THUMB_SIZE + STYLE_GAP);

                if (mx >= thumbX && mx < thumbX + STYLE_THUMB_SIZE &&
                    my >= thumbY && my < thumbY + STYLE_THUMB_SIZE) {
                    selectedStyle = StallStyle.fromId(styleIndex);
                    LOGGER.debug("[OpenStallPopup] Selected style: {}", selectedStyle.getDisplayName());
                    return true;
                }
            }
        }

        // Calculate Y position for input and buttons
        int inputY = gridStartY + STYLE_ROWS * STYLE_THUMB_SIZE + (STYLE_ROWS - 1) * STYLE_GAP + PADDING + 12;
        int inputX = x + PADDING;
        int inputWidth = POPUP_WIDTH - 2 * PADDING;

        // Name input
        if (mx >= inputX && mx < inputX + inputWidth && my >= inputY && my < inputY + INPUT_HEIGHT) {
            isFocused = true;
            return true;
        }
        // Any click that misses the input field drops focus, including one that then hits a button
        // or nothing at all.
        isFocused = false;

        // Buttons
        int buttonY = inputY + INPUT_HEIGHT + PADDING;

        // Buttons sit at inputY + 20 + 12 = y + 220 and end at y + 240, inside the 280-pixel
        // popup. Three buttons need both edit mode and a non-null onClose, the same condition
        // render uses.
        if (isEditing && onClose != null) {
            // Edit mode: Cancel, Close Stall, Confirm
            int buttonSpacing = 10;
            int totalButtonWidth = 3 * BUTTON_WIDTH + 2 * buttonSpacing;
            int buttonStartX = x + (POPUP_WIDTH - totalButtonWidth) / 2;

            // Cancel button
            if (mx >= buttonStartX && mx < buttonStartX + BUTTON_WIDTH &&
                my >= buttonY && my < buttonY + BUTTON_HEIGHT) {
                LOGGER.debug("[OpenStallPopup] Cancel clicked");
                onCancel.run();
                return true;
            }

            // Close Stall button
            int closeX = buttonStartX + BUTTON_WIDTH + buttonSpacing;
            if (mx >= closeX && mx < closeX + BUTTON_WIDTH &&
                my >= buttonY && my < buttonY + BUTTON_HEIGHT) {
                LOGGER.debug("[OpenStallPopup] Close Stall clicked");
                onClose.run();
                return true;
            }

            // Confirm button
            int confirmX = buttonStartX + 2 * (BUTTON_WIDTH + buttonSpacing);
            // canConfirm() is tested before the hit test. A click on a disabled Confirm falls
            // through to the final return and is consumed with no effect.
            if (canConfirm() && mx >= confirmX && mx < confirmX + BUTTON_WIDTH &&
                my >= buttonY && my < buttonY + BUTTON_HEIGHT) {
                LOGGER.debug("[OpenStallPopup] Confirm clicked - Style: {}, Name: {}",
                    selectedStyle.getDisplayName(), stallName);
                // Only the trimmed name reaches the callback. The stored field keeps surrounding
                // spaces, so getStallName can differ from the confirmed value.
                onConfirm.accept(selectedStyle, stallName.trim());
                return true;
            }
        } else {
            // Normal mode: Cancel, Confirm
            int buttonSpacing = 20;
            int totalButtonWidth = 2 * BUTTON_WIDTH + buttonSpacing;
            int buttonStartX = x + (POPUP_WIDTH - totalButtonWidth) / 2;

            // Cancel button
            if (mx >= buttonStartX && mx < buttonStartX + BUTTON_WIDTH &&
                my >= buttonY && my < buttonY + BUTTON_HEIGHT) {
                LOGGER.debug("[OpenStallPopup] Cancel clicked");
                onCancel.run();
                return true;
            }

            // Confirm button
            int confirmX = buttonStartX + BUTTON_WIDTH + buttonSpacing;
            if (canConfirm() && mx >= confirmX && mx < confirmX + BUTTON_WIDTH &&
                my >= buttonY && my < buttonY + BUTTON_HEIGHT) {
                LOGGER.debug("[OpenStallPopup] Confirm clicked - Style: {}, Name: {}",
                    selectedStyle.getDisplayName(), stallName);
                onConfirm.accept(selectedStyle, stallName.trim());
                return true;
            }
        }

        // Returning true on a miss keeps clicks from reaching anything under the overlay.
        return true; // Consume all clicks
    }

    /**
     * Handle key press for text input.
     */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape to cancel
        if (keyCode == 256) { // GLFW_KEY_ESCAPE
            onCancel.run();
            return true;
        }

        // Enter to confirm
        if (keyCode == 257 && canConfirm()) { // GLFW_KEY_ENTER
            // Escape and Enter are handled before the focus check, so they work while the field is
            // unfocused. Enter with a blank or whitespace-only name falls through and is
            // swallowed.
            onConfirm.accept(selectedStyle, stallName.trim());
            return true;
        }

        // Without focus, every other key is still consumed.
        if (!isFocused) return true;

        // Backspace
        if (keyCode == 259 && !stallName.isEmpty()) { // GLFW_KEY_BACKSPACE
            // Removes one UTF-16 char from the end, the only place text is ever added.
            stallName = stallName.substring(0, stallName.length() - 1);
            return true;
        }

        return true; // Consume all key events
    }

    /**
     * Handle character input for text field.
     */
    public boolean charTyped(char codePoint, int modifiers) {
        if (!isFocused) return true;

        // Ignore control characters and input beyond the length limit
        if (Character.isISOControl(codePoint)) return true;
        // The limit counts UTF-16 chars. A longer initial name from an edit constructor is kept
        // whole; typing is then refused and the counter shows red until the name is shortened.
        if (stallName.length() >= MAX_NAME_LENGTH) return true;

        stallName += codePoint;
        return true;
    }

    // Getters

    public StallStyle getSelectedStyle() {
        return selectedStyle;
    }

    public String getStallName() {
        return stallName;
    }

    public int getWidth() {
        return POPUP_WIDTH;
    }

    public int getHeight() {
        return POPUP_HEIGHT;
    }
}
