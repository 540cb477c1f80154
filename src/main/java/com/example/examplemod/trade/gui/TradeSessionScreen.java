/*
 * Draws the client side of a two-player trade and turns clicks, scrolls and keys into C2S packets
 * sent through NetworkHandler. Each frame the session snapshot is read from
 * TradeSessionClientCache, and state transitions drive the both-locked and session timers. The
 * header and three columns are drawn first, then tooltips, the coin flip overlay, the popups and
 * the completion countdown are layered on top in that order. calculateLayout writes the geometry
 * fields on each m_7856_ call, and the click and scroll handlers rebuild the same rectangles as
 * the renderers, so the two sides must change together. m_7379_ stops the coin animation, may send
 * LeaveTradeC2S, clears the cache and opens CustomMarketScreen on its TRADE tab.
 */
package com.example.examplemod.trade.gui;

import com.example.examplemod.capability.MarketInventoryAttachment;
import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.client.TradeSessionClientCache;
import com.example.examplemod.marketplace.gui.CustomMarketScreen;
import com.example.examplemod.network.NetworkHandler;
import com.example.examplemod.trade.CoinFlipOverlayState;
import com.example.examplemod.trade.TradeManager;
import com.example.examplemod.trade.TradeSession;
import com.example.examplemod.trade.network.AcceptCoinflipC2S;
import com.example.examplemod.trade.network.AcceptTradeC2S;
import com.example.examplemod.trade.network.ChooseCoinflipSideC2S;
import com.example.examplemod.trade.network.DeclineCoinflipC2S;
import com.example.examplemod.trade.network.DeclineTradeC2S;
import com.example.examplemod.trade.network.DepositPlayerSlotToMarketC2S;
import com.example.examplemod.trade.network.DepositToOfferC2S;
import com.example.examplemod.trade.network.KickBuyerFromTradeC2S;
import com.example.examplemod.trade.network.LeaveTradeC2S;
import com.example.examplemod.trade.network.LockOfferC2S;
import com.example.examplemod.trade.network.RequestCoinflipC2S;
import com.example.examplemod.trade.network.SyncTradeSessionS2C;
import com.example.examplemod.trade.network.TradeChatSendC2S;
import com.example.examplemod.trade.network.WithdrawFromOfferC2S;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/**
 * Main trade GUI screen with 3-column layout (Seller | Center | Buyer).
 *
 * Layout:
 * ┌─────────────────────────────────────────────────────────────────┐
 * │                    TRADE SESSION HEADER                         │
 * ├──────────────┬──────────────────┬──────────────────────────────┤
 * │   SELLER     │    CENTER        │        BUYER                 │
 * │   COLUMN     │    COLUMN        │        COLUMN                │
 * │              │                  │                              │
 * │ [OFFER]      │ [Status]         │      [OFFER]                 │
 * │              │ [Controls]       │                              │
 * │ [INVENTORY]  │ [Chat]           │  [OPPONENT MARKET INV]       │
 * │              │                  │                              │
 * └──────────────┴──────────────────┴──────────────────────────────┘
 */
public class TradeSessionScreen extends Screen {
    private static final Logger LOGGER = LogUtils.getLogger();

    // ============================================================
    // COLOR SCHEME
    // ============================================================

    // Backgrounds
    private static final int BG_OVERLAY = 0xCC000000;           // Dark overlay
    private static final int VIGNETTE_EDGE = 0x60000000;        // Dark edges for vignette

    // Panels
    private static final int PANEL_BG = 0xE8101318;             // Dark panel background
    /**
     * Colors are packed ARGB with alpha in the top byte. Borders use 0xFF so they are fully
     * opaque, while PANEL_BG uses 0xE8 (232 of 255) and PANEL_INNER_BG uses 0xCC (204), so a
     * little of the dark backdrop shows through.
     */
    private static final int PANEL_BORDER = 0xFF2A3038;         // Subtle panel border
    private static final int PANEL_SHADOW = 0x40000000;         // Drop shadow
    private static final int PANEL_HEADER_BG = 0xFF161B22;      // Header background
    private static final int PANEL_INNER_BG = 0xCC0D1117;       // Inner content areas

    // Accent colors
    private static final int ACCENT_SELLER = 0xFF4A9EFF;        // Blue for seller
    private static final int ACCENT_BUYER = 0xFF7C4DFF;         // Purple for buyer
    private static final int ACCENT_SUCCESS = 0xFF4CAF50;       // Green success
    private static final int ACCENT_DANGER = 0xFFE53935;        // Red danger
    private static final int ACCENT_WARNING = 0xFFFFB300;       // Amber warning

    // Text colors
    private static final int TEXT_PRIMARY = 0xFFFFFFFF;         // White primary text
    private static final int TEXT_SECONDARY = 0xFFB0B8C0;       // Light gray
    private static final int TEXT_MUTED = 0xFF6C7580;           // Gray muted
    private static final int TEXT_HEADER = 0xFFE8ECF0;          // Off-white header text

    // Buttons
    private static final int BTN_DANGER = 0xFFC62828;           // Red
    private static final int BTN_DANGER_HOVER = 0xFFE53935;     // Red hover
    private static final int BTN_DANGER_PRESSED = 0xFFA51D1D;   // Red pressed
    private static final int BTN_SUCCESS = 0xFF2E7D32;          // Green
    private static final int BTN_SUCCESS_HOVER = 0xFF43A047;    // Green hover
    private static final int BTN_SUCCESS_PRESSED = 0xFF1B5E20;  // Green pressed
    private static final int BTN_DISABLED = 0xFF404550;         // Gray disabled
    private static final int BTN_DISABLED_TEXT = 0xFF808890;    // Gray text disabled

    // Slots
    private static final int SLOT_BG = 0xFF1A1F26;              // Dark slot bg
    private static final int SLOT_BORDER = 0xFF343A44;          // Slot border
    private static final int SLOT_HOVER = 0xFF3A4250;           // Hover highlight

    // ============================================================
    // GUI Z-ORDER LAYERING
    // Higher values render on top of lower values
    // ============================================================

    /** Background layer - full screen background, vignette, overlays */
    private static final int Z_BACKGROUND = 0;

    /** Panel backgrounds - main panels, column panels, inner areas */
    private static final int Z_PANELS = 10;

    /** Panel content - text labels, borders, non-interactive elements */
    private static final int Z_PANEL_CONTENT = 20;

    /** Item rendering - all item icons, slots */
    private static final int Z_ITEM_ICONS = 30;

    /** Item text overlays - quantity badges, counts */
    private static final int Z_ITEM_QUANTITY = 200;

    /** Tooltips and popup content - above normal items */
    private static final int Z_TOOLTIPS = 300;

    /** Modal/popup backgrounds - deposit popup, quantity popup */
    private static final int Z_DEPOSIT_POPUP = 400;

    /** Quantity popup (stacked above deposit) */
    private static final int Z_QUANTITY_POPUP = 450;

    /** Coin flip overlay - full screen overlay with everything inside */
    private static final int Z_COINFLIP_OVERLAY = 500;

    // Chat
    private static final int CHAT_BG = 0xFF1A1F26;              // Chat background
    private static final int CHAT_BORDER = 0xFF343A44;          // Chat border
    private static final int CHAT_TEXT = 0xFFE0E0E0;            // Chat text
    private static final int CHAT_INPUT_BG = 0xFF22272E;        // Input field bg
    /**
     * Only the border of the input box switches to this blue while chatFocused is set;
     * renderChatSection picks the input text color separately, from the input length.
     */
    private static final int CHAT_INPUT_FOCUSED = 0xFF3C82FF;   // Input focused

    // ============================================================
    // FIELDS
    // ============================================================

    private final Player player;

    // Layout calculations
    private int panelX, panelY, panelW, panelH;
    /**
     * All layout fields hold absolute screen coordinates written by calculateLayout. The renderers
     * and the mouse and scroll handlers read the same values, so these fields stay zero until
     * m_7856_ has run once.
     */
    private int leftColX, leftColW;
    private int centerColX, centerColW;
    private int rightColX, rightColW;
    private int headerH;
    private int contentY, contentH;
    /**
     * The offer and inventory bands are shared by all three columns. Each side column draws its
     * offer list from offerAreaY and its market grid from invAreaY, and the center column fits
     * status, buttons and chat into the same vertical span.
     */
    private int offerAreaY, offerAreaH;
    private int invAreaY, invAreaH;

    // State
    private String chatInput = "";
    /**
     * chatFocused routes typed characters, Enter and Backspace into chatInput. A click on the
     * input box sets it; any other click that reaches the end of m_6375_, or ESC, clears it.
     */
    private boolean chatFocused = false;
    /**
     * ownInvScroll and opponentInvScroll count grid rows of SLOTS_PER_ROW slots, while the two
     * offer scrolls count list entries. The offer scrolls and opponentInvScroll are clamped again
     * every frame by their renderers; ownInvScroll is clamped only by the scroll handler.
     */
    private int ownInvScroll = 0;
    private int leftOfferScroll = 0;
    private int rightOfferScroll = 0;
    private int opponentInvScroll = 0;

    // Session timer - tracks when session was opened
    private long sessionOpenedTime = 0;
    private static final int SESSION_TIMEOUT_MINUTES = 15;

    // Constants
    private static final int SLOT_SIZE = 18;
    /**
     * SLOTS_PER_ROW governs both market inventory grids and their hit tests; the deposit popup
     * lays out player items nine per row with its own local value.
     */
    private static final int SLOTS_PER_ROW = 5;

    // Button pressed states (for click feedback)
    private boolean cancelPressed = false;
    private boolean declinePressed = false;
    private boolean coinflipPressed = false;
    private boolean approvePressed = false;

    // Deposit items popup
    private boolean showingDepositPopup = false;
    private int depositPopupScroll = 0;

    // Quantity selection popup
    private boolean showingQuantityPopup = false;
    /**
     * showQuantityPopup fills the quantity popup fields together, and Confirm or Enter reads them
     * to send DepositToOfferC2S. quantityPopupSlot is a market inventory slot index, and
     * quantityMax is the stack count at the moment the popup opened.
     */
    private ItemStack quantityPopupStack = ItemStack.f_41583_;
    private int quantityPopupSlot = -1;
    private boolean quantityPopupFromMarket = false;
    private String quantityInput = "";
    private int quantityMax = 1;

    // Lock confirmation popup (for buyer locking)
    private boolean showingLockConfirmPopup = false;

    // Both-locked countdown timer
    private long bothLockedTime = 0;
    /**
     * bothLockedTime is stamped on the frame the state becomes BOTH_LOCKED, and 0 means no
     * countdown is running. After BOTH_LOCKED_COUNTDOWN_SECONDS the render method sends one
     * DeclineTradeC2S and sets the stamp back to zero.
     */
    private static final int BOTH_LOCKED_COUNTDOWN_SECONDS = 60;

    // Track state changes for timer
    private TradeSession.SessionState lastKnownState = null;


    // Trade completion
    private long tradeCompletedTime = 0;
    /**
     * tradeCompletedTime stays 0 until startTradeCompleteCountdown is called. The completion
     * overlay then waits one second and counts TRADE_COMPLETE_COUNTDOWN_SECONDS down before
     * closing, six seconds in all.
     */
    private static final int TRADE_COMPLETE_COUNTDOWN_SECONDS = 5;

    // Coin flip result countdown (for both players)
    private long flipResultStartTime = 0;
    /**
     * flipResultStartTime stays 0 until the result animation stops running;
     * FLIP_RESULT_TIMEOUT_SECONDS after that stamp, renderFlipResultState closes the screen.
     */
    private static final int FLIP_RESULT_TIMEOUT_SECONDS = 3;

    // Coin flip animation
    private final CoinFlipAnimWidget coinFlipAnim = new CoinFlipAnimWidget();
    /**
     * coinFlipAnimStarted lets the ACTIVE and RESULT renderers configure and start the widget only
     * once; the status-change logic in renderCoinFlipOverlay clears it so a new flip can start.
     * lastOverlayStatus starts at NONE, so any first overlay status other than NONE counts as a
     * change.
     */
    private boolean coinFlipAnimStarted = false;
    private CoinFlipOverlayState.Status lastOverlayStatus = CoinFlipOverlayState.Status.NONE;

    // ============================================================
    // CONSTRUCTOR
    // ============================================================

    public TradeSessionScreen(Player player) {
        super(Component.m_237115_("gui.swells_marketplace.trade_session"));
        this.player = player;
        // The session countdown starts when the screen is constructed. If the session later moves
        // from PREPARING to NEGOTIATING while this screen is open, the render method restarts it.
        this.sessionOpenedTime = System.currentTimeMillis();
        TradeSessionClientCache.setSessionScreenOpen(true);
    }

    // ============================================================
    // LIFECYCLE
    // ============================================================

    @Override
    protected void m_7856_() {
        // Each call rewrites every layout field from the current f_96543_ and f_96544_ values, so
        // nothing from an earlier layout survives.
        super.m_7856_();
        calculateLayout();
    }

    /**
     * Layout is derived from f_96543_ and f_96544_. The main panel is capped at 560 by 400, keeps
     * margins of at least 20 pixels at each side and 30 at top and bottom, and is centred. It is
     * then split into a 32-pixel header, three columns and two vertical bands.
     */
    private void calculateLayout() {
        // Main panel
        this.panelW = Math.min(560, this.f_96543_ - 40);
        this.panelH = Math.min(400, this.f_96544_ - 60);
        this.panelX = (this.f_96543_ - panelW) / 2;
        this.panelY = (this.f_96544_ - panelH) / 2;

        // Header
        this.headerH = 32;
        // contentH leaves 8 pixels free at the bottom of the panel. For example, with f_96543_ =
        // 480 and f_96544_ = 270 the panel is 440 by 210 at (20, 30), so contentY is 62 and
        // contentH is 170.
        this.contentY = panelY + headerH;
        this.contentH = panelH - headerH - 8;

        // Column widths (35% | 30% | 35%) - 3 columns with spacing
        int colSpacing = 8;
        // Four 8-pixel gaps (outer left, two inner, outer right) are taken off first. With panelW
        // 440, totalColW is 408, giving widths of 142, 122 and 142 after integer truncation.
        // leftColX is then 28, centerColX 178 and rightColX 308, leaving 10 pixels at the right
        // edge of a panel that ends at 460.
        int totalColW = panelW - colSpacing * 4;
        this.leftColW = (totalColW * 35) / 100;
        this.centerColW = (totalColW * 30) / 100;
        this.rightColW = (totalColW * 35) / 100;

        this.leftColX = panelX + colSpacing;
        this.centerColX = leftColX + leftColW + colSpacing;
        this.rightColX = centerColX + centerColW + colSpacing;

        // Areas within columns
        this.offerAreaY = contentY + 4;
        // Continuing the example, offerAreaY is 66 and offerAreaH is 76 (45% of 170, truncated).
        // invAreaY is 146 and invAreaH is 170 - 76 - 12 = 82, so the inventory band ends at 228,
        // 12 pixels above the panel bottom.
        this.offerAreaH = (contentH * 45) / 100; // 45% for offer
        this.invAreaY = offerAreaY + offerAreaH + 4;
        this.invAreaH = contentH - offerAreaH - 12; // Rest for inventory
    }

    // ============================================================
    // RENDERING
    // ============================================================

    @Override
    public void m_280273_(GuiGraphics gfx) {
        // Dark background overlay
        gfx.m_280509_(0, 0, this.f_96543_, this.f_96544_, BG_OVERLAY);

        // Subtle vignette on the left and right edges
        int vignetteW = this.f_96543_ / 4;
        // Left vignette: one 1-pixel column per i, with alpha falling linearly from 60 at the edge
        // toward 0 at a quarter of f_96543_. With vignetteW 120, i = 60 gives (int)(60 * 0.5) =
        // 30, which is shifted into the top byte as 0x1E000000 with black RGB.
        for (int i = 0; i < vignetteW; i++) {
            int alpha = (int)(60.0 * (1.0 - (float)i / vignetteW));
            int color = alpha << 24;
            gfx.m_280509_(i, 0, i + 1, this.f_96544_, color);
        }
        // The right vignette mirrors the left one: alpha rises from 0 at x = f_96543_ - vignetteW
        // to 59 at the last column, so both edges are darkest at the screen border.
        for (int i = 0; i < vignetteW; i++) {
            int alpha = (int)(60 * (float)i / vignetteW);
            int x = this.f_96543_ - vignetteW + i;
            int color = alpha << 24;
            gfx.m_280509_(x, 0, x + 1, this.f_96544_, color);
        }
    }

    /**
     * Per-frame draw: after the superclass render, the main panel is painted, the cached session
     * is read and its state tracked, and then the header, the three columns and the overlays
     * follow. Each later call covers the earlier ones.
     */
    @Override
    public void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(gfx, mouseX, mouseY, partialTick);

        // Main panel background
        renderMainPanel(gfx);

        // Get session data
        SyncTradeSessionS2C.SessionData session = TradeSessionClientCache.getCurrentSession();
        // With no cached session only the placeholder text is drawn and the state tracking below
        // is skipped, so lastKnownState and the timers keep their values until a session arrives.
        if (session == null) {
            renderNoSession(gfx);
            return;
        }

        // Track state changes for countdown timer
        TradeSession.SessionState currentState = session.state;
        // lastKnownState starts null, so the first frame with a session always counts as a change.
        // Entering BOTH_LOCKED stamps the countdown start, and moving to any other state clears
        // it, which also cancels a pending auto-decline.
        if (currentState != lastKnownState) {
            // State changed - reset or start timer
            if (currentState == TradeSession.SessionState.BOTH_LOCKED) {
                bothLockedTime = System.currentTimeMillis();
            } else {
                bothLockedTime = 0;
            }

            // Reset session timer when transitioning from PREPARING to NEGOTIATING
            // This ensures timer starts counting negotiation time, not waiting time
            if (lastKnownState == TradeSession.SessionState.PREPARING &&
                    currentState == TradeSession.SessionState.NEGOTIATING) {
                // Only the PREPARING to NEGOTIATING transition restarts the clock; a screen whose
                // first seen state is NEGOTIATING keeps its construction time.
                sessionOpenedTime = System.currentTimeMillis();
            }

            // This is updated after both checks so that the PREPARING test above still compares
            // against the previous frame's state.
            lastKnownState = currentState;
        }

        // Auto-decline after 60 seconds in both-locked state
        if (currentState == TradeSession.SessionState.BOTH_LOCKED && bothLockedTime > 0) {
            // Elapsed time is counted in whole seconds since the stamp. Integer division floors,
            // so 59999 ms reads as 59 and the decline goes out on the first frame at or past 60000
            // ms.
            long elapsed = (System.currentTimeMillis() - bothLockedTime) / 1000;
            if (elapsed >= BOTH_LOCKED_COUNTDOWN_SECONDS) {
                // Auto-decline the trade
                NetworkHandler.sendToServer(new DeclineTradeC2S());
                // With the stamp at 0, the guard above fails on later frames. Since lastKnownState
                // is already BOTH_LOCKED, the stamp is not renewed either, so one decline is sent
                // per entry into that state.
                bothLockedTime = 0; // Prevent spam
            }
        }

        // Header
        renderHeader(gfx, session, mouseX, mouseY);

        // While a popup or the coin flip overlay is showing, disable hover effects on the columns
        SyncTradeSessionS2C.CoinFlipOverlayData flipOverlay = session.coinFlipOverlay;
        // The overlay counts as up only when the server sent overlay data and isActive reports
        // true; renderCoinFlipOverlay reads the status field later.
        boolean coinFlipActive = flipOverlay != null && flipOverlay.isActive();
        // -1 puts the pointer outside every column hit box, so the columns draw without hover
        // while any popup or the coin flip overlay is up; the popups below still receive the real
        // coordinates.
        int effectiveMouseX = (showingDepositPopup || showingQuantityPopup || showingLockConfirmPopup || coinFlipActive) ? -1 : mouseX;
        int effectiveMouseY = (showingDepositPopup || showingQuantityPopup || showingLockConfirmPopup || coinFlipActive) ? -1 : mouseY;

        // Column 1: Seller's offer + their market inventory
        renderSellerColumn(gfx, session, effectiveMouseX, effectiveMouseY);

        // Column 2: Center (status, controls, chat)
        renderCenterColumn(gfx, session, effectiveMouseX, effectiveMouseY);

        // Column 3: Buyer's offer + opponent's market inventory
        renderBuyerColumn(gfx, session, effectiveMouseX, effectiveMouseY);

        // Render item tooltips after all content (so they appear on top)
        if (!showingDepositPopup && !showingQuantityPopup && !showingLockConfirmPopup && !coinFlipActive) {
            // Tooltips use the real pointer and are skipped under any modal, so they cannot appear
            // through a popup or the coin flip overlay.
            renderItemTooltips(gfx, session, mouseX, mouseY);
        }

        // Render coin flip overlay (on top of everything)
        if (coinFlipActive) {
            renderCoinFlipOverlay(gfx, session, flipOverlay, mouseX, mouseY);
        }

        // Render deposit popup (on top of everything)
        // But if quantity popup is showing, don't render deposit popup
        if (showingDepositPopup && !showingQuantityPopup) {
            // While the quantity popup is open the deposit popup is not drawn, so only one
            // darkened layer sits over the columns.
            renderDepositPopup(gfx, mouseX, mouseY);
        }

        // Render quantity selection popup (on top of everything)
        if (showingQuantityPopup) {
            renderQuantityPopup(gfx, mouseX, mouseY);
        }

        // Render lock confirmation popup (on top of everything)
        if (showingLockConfirmPopup) {
            renderLockConfirmPopup(gfx, mouseX, mouseY);
        }

        // Render trade completion countdown (on top of everything)
        if (session.state == TradeSession.SessionState.COMPLETED && tradeCompletedTime > 0) {
            // Reaching COMPLETED alone draws nothing here; startTradeCompleteCountdown must first
            // stamp tradeCompletedTime.
            renderTradeCompleteCountdown(gfx);
        }
    }

    /**
     * The shadow is painted first, 3 pixels right and down, so the panel fill on top leaves only
     * an L-shaped strip of it visible along the right and bottom edges.
     */
    private void renderMainPanel(GuiGraphics gfx) {
        // Main panel shadow
        gfx.m_280509_(panelX + 3, panelY + 3, panelX + panelW + 3, panelY + panelH + 3, PANEL_SHADOW);

        // Main panel background
        gfx.m_280509_(panelX, panelY, panelX + panelW, panelY + panelH, PANEL_BG);

        // Main panel border
        drawPanelBorder(gfx, panelX, panelY, panelW, panelH, PANEL_BORDER);
    }

    private void renderNoSession(GuiGraphics gfx) {
        // Two muted lines are centred on the panel, 10 pixels above and 5 below its vertical
        // middle.
        int centerY = panelY + panelH / 2;
        gfx.m_280137_(this.f_96547_, Component.m_237115_("gui.swells_marketplace.trade.no_session").getString(),
                panelX + panelW / 2, centerY - 10, TEXT_MUTED);
        gfx.m_280137_(this.f_96547_, Component.m_237115_("gui.swells_marketplace.trade.press_esc").getString(),
                panelX + panelW / 2, centerY + 5, TEXT_MUTED);
    }

    private void renderHeader(GuiGraphics gfx, SyncTradeSessionS2C.SessionData session, int mouseX, int mouseY) {
        // Header background
        gfx.m_280509_(panelX + 1, panelY + 1, panelX + panelW - 1, panelY + headerH, PANEL_HEADER_BG);

        // Header bottom border
        gfx.m_280509_(panelX, panelY + headerH - 1, panelX + panelW, panelY + headerH, PANEL_BORDER);

        // Title based on session state
        String title = session.state == TradeSession.SessionState.PREPARING
                ? Component.m_237115_("gui.swells_marketplace.trade.session_preparing").getString()
                : Component.m_237115_("gui.swells_marketplace.trade.session_title").getString();
        gfx.m_280056_(this.f_96547_, title, panelX + 12, panelY + 8, TEXT_HEADER, true);

        // Subtitle based on state
        String subtitle;
        if (session.state == TradeSession.SessionState.PREPARING) {
            subtitle = Component.m_237115_("gui.swells_marketplace.trade.waiting_buyer").getString();
        } else {
            // isLister decides which name belongs to the opponent: the lister sees joinerName and
            // the joiner sees listerName.
            String opponentName = TradeSessionClientCache.isLister() ? session.joinerName : session.listerName;
            subtitle = Component.m_237110_("gui.swells_marketplace.trade.trading_with", opponentName).getString();
        }
        gfx.m_280056_(this.f_96547_, subtitle, panelX + 12, panelY + 19, TEXT_SECONDARY, false);

        // Session timer in center of header - based on when session was opened
        long elapsedMs = System.currentTimeMillis() - sessionOpenedTime;
        // SESSION_TIMEOUT_MINUTES * 60 * 1000 is 900000 ms. After 3 min 5.4 s elapsed, 714600 ms
        // remain, which floors to 714 s and prints as 11:54.
        long remainingMs = SESSION_TIMEOUT_MINUTES * 60 * 1000 - elapsedMs;
        if (remainingMs > 0 && session.state != TradeSession.SessionState.COMPLETED) {
            int remainingSeconds = (int) (remainingMs / 1000);
            int minutes = remainingSeconds / 60;
            int seconds = remainingSeconds % 60;
            String timeText = String.format("%d:%02d", minutes, seconds);
            // The timer is red under 60 seconds, amber under 180 and muted otherwise; the 714 s
            // example stays muted.
            int timerColor = remainingSeconds < 60 ? ACCENT_DANGER : (remainingSeconds < 180 ? ACCENT_WARNING : TEXT_MUTED);
            gfx.m_280137_(this.f_96547_, timeText, panelX + panelW / 2, panelY + 12, timerColor);
        }

        // Close button (X)
        int closeBtnSize = 20;
        // m_6375_ rebuilds the same 20-pixel box at panelX + panelW - 28, panelY + 6 for the
        // click, so both places must change together.
        int closeBtnX = panelX + panelW - closeBtnSize - 8;
        int closeBtnY = panelY + 6;
        boolean closeHovered = mouseX >= closeBtnX && mouseX < closeBtnX + closeBtnSize
                && mouseY >= closeBtnY && mouseY < closeBtnY + closeBtnSize;
        // Pressed shading wins over hover; cancelPressed is set when the close button is clicked
        // and cleared on mouse release.
        int closeBg = cancelPressed ? BTN_DANGER_PRESSED : (closeHovered ? BTN_DANGER_HOVER : BTN_DANGER);
        drawButton(gfx, closeBtnX, closeBtnY, closeBtnSize, closeBtnSize, closeBg, true);
        gfx.m_280137_(this.f_96547_, "X", closeBtnX + closeBtnSize / 2, closeBtnY + 6, TEXT_PRIMARY);
    }

    private void renderSellerColumn(GuiGraphics gfx, SyncTradeSessionS2C.SessionData session, int mouseX, int mouseY) {
        // The left column always shows the lister's side. isOwn is true only when this client is
        // the lister, and it picks the header text, the offer list, and whether the real inventory
        // or a placeholder is drawn.
        boolean isOwn = TradeSessionClientCache.isLister();

        // Lister panel (left side): shows "Your Offer" if player is lister, "Sellers Offer" otherwise
        String headerTitle = isOwn
                ? Component.m_237115_("gui.swells_marketplace.trade.your_offer").getString()
                : Component.m_237115_("gui.swells_marketplace.trade.sellers_offer").getString();

        // Column background
        renderColumnPanel(gfx, leftColX, offerAreaY, leftColW, offerAreaH + invAreaH + 4,
                headerTitle, ACCENT_SELLER, session.listerName);

        // Lock badge for seller's offer
        boolean sellerLocked = session.listerOfferLocked;
        // The badge is 48 wide, so placing it 55 pixels from the column's right edge leaves a
        // 7-pixel margin; the kick button in the right column sits just to its left.
        renderReadyBadge(gfx, leftColX + leftColW - 55, offerAreaY + 4, sellerLocked);

        // Offer items area (top part)
        int offerContentY = offerAreaY + 24;
        // Starting 24 pixels below offerAreaY clears the 22-pixel column header, and taking 28 off
        // the height leaves a bottom gap as well. getHoveredOfferItem, m_6375_ and m_6050_ repeat
        // these same offsets.
        int offerContentH = offerAreaH - 28;
        renderOfferItems(gfx, leftColX + 4, offerContentY, leftColW - 8, offerContentH,
                TradeSessionClientCache.isLister() ? TradeSessionClientCache.getOwnOffer() : TradeSessionClientCache.getOpponentOffer(),
                isOwn, true, session, mouseX, mouseY);

        // Inventory section - only show for own column (lister's own inventory)
        // The seller's inventory is hidden from the buyer
        if (isOwn) {
            // Only the lister's own market inventory is drawn here, with its Deposit Items button;
            // the joiner sees a placeholder instead of the lister's items.
            renderInventorySection(gfx, leftColX + 4, invAreaY, leftColW - 8, invAreaH,
                    session, mouseX, mouseY);
        } else {
            // Show placeholder section
            gfx.m_280509_(leftColX + 4, invAreaY, leftColX + leftColW - 4, invAreaY + invAreaH, PANEL_INNER_BG);
            drawPanelBorder(gfx, leftColX + 4, invAreaY, leftColW - 8, invAreaH, SLOT_BORDER);
            gfx.m_280137_(this.f_96547_, Component.m_237115_("gui.swells_marketplace.trade.seller_inventory").getString(),
                    leftColX + leftColW / 2, invAreaY + invAreaH / 2 - 5, TEXT_MUTED);
        }
    }

    private void renderBuyerColumn(GuiGraphics gfx, SyncTradeSessionS2C.SessionData session, int mouseX, int mouseY) {
        // The right column is the joiner's side, so isOwn is the inverse of isLister. During
        // PREPARING there is no joiner yet, and only the waiting placeholder is drawn.
        boolean isOwn = !TradeSessionClientCache.isLister();

        // Buyer panel (right side): shows "Your Offer" if player is buyer, "Buyers Offer" otherwise
        String headerTitle = isOwn
                ? Component.m_237115_("gui.swells_marketplace.trade.your_offer").getString()
                : Component.m_237115_("gui.swells_marketplace.trade.buyers_offer").getString();

        // Check if buyer slot is waiting (no joiner yet)
        if (session.state == TradeSession.SessionState.PREPARING) {
            // Returning here also skips the kick button, the lock badge and the offer list. This
            // matches getHoveredOfferItem, which ignores the right column during PREPARING.
            renderWaitingForBuyer(gfx);
            return;
        }

        // Column background
        renderColumnPanel(gfx, rightColX, offerAreaY, rightColW, offerAreaH + invAreaH + 4,
                headerTitle, ACCENT_BUYER, session.joinerName);

        // Kick button for lister to remove joiner during NEGOTIATING
        if (TradeSessionClientCache.isLister() && session.state == TradeSession.SessionState.NEGOTIATING) {
            // The kick box spans 70 to 58 pixels from the right edge, just left of the lock badge
            // at 55 to 7. m_6375_ tests the same 12-pixel box under the same lister and
            // NEGOTIATING conditions.
            int kickBtnX = rightColX + rightColW - 70;
            int kickBtnY = offerAreaY + 5;
            int kickBtnSize = 12;
            boolean kickHovered = mouseX >= kickBtnX && mouseX < kickBtnX + kickBtnSize
                    && mouseY >= kickBtnY && mouseY < kickBtnY + kickBtnSize;
            gfx.m_280509_(kickBtnX, kickBtnY, kickBtnX + kickBtnSize, kickBtnY + kickBtnSize,
                    kickHovered ? BTN_DANGER_HOVER : BTN_DANGER);
            gfx.m_280137_(this.f_96547_, "K", kickBtnX + kickBtnSize / 2, kickBtnY + 2, TEXT_PRIMARY);
        }

        // Lock badge for buyer's offer
        boolean buyerLocked = session.joinerOfferLocked;
        renderReadyBadge(gfx, rightColX + rightColW - 55, offerAreaY + 4, buyerLocked);

        int offerContentY = offerAreaY + 24;
        int offerContentH = offerAreaH - 28;

        // Offer items area (top part)
        renderOfferItems(gfx, rightColX + 4, offerContentY, rightColW - 8, offerContentH,
                TradeSessionClientCache.isLister() ? TradeSessionClientCache.getOpponentOffer() : TradeSessionClientCache.getOwnOffer(),
                isOwn, false, session, mouseX, mouseY);

        // Inventory section
        if (isOwn) {
            // Buyer's own inventory
            renderInventorySection(gfx, rightColX + 4, invAreaY, rightColW - 8, invAreaH,
                    session, mouseX, mouseY);
        } else {
            // Opponent's market inventory (view only, not interactable)
            renderOpponentInventory(gfx, rightColX + 4, invAreaY, rightColW - 8, invAreaH, mouseX, mouseY);
        }
    }

    /**
     * The placeholder fills the whole right column height (offer band, inventory band and the
     * 4-pixel gap), so it covers exactly the space the joiner's panel would take.
     */
    private void renderWaitingForBuyer(GuiGraphics gfx) {
        // Placeholder panel with "Waiting for..." message
        gfx.m_280509_(rightColX, offerAreaY, rightColX + rightColW, offerAreaY + offerAreaH + invAreaH + 4, PANEL_INNER_BG);
        drawPanelBorder(gfx, rightColX, offerAreaY, rightColW, offerAreaH + invAreaH + 4, PANEL_BORDER);

        // Centered waiting message
        int centerY = offerAreaY + (offerAreaH + invAreaH) / 2;

        // Pulse effect
        long time = System.currentTimeMillis();
        // sin(time / 500) repeats about every 3.14 s. Scaled by 0.3 and offset by 0.7, pulse stays
        // between 0.4 and 1.0, so alpha runs from 102 to 255.
        float pulse = (float)(Math.sin(time / 500.0) * 0.3 + 0.7);
        int dotAlpha = (int)(pulse * 255);
        // Alpha goes into the top byte while 0xFFB300 supplies the amber RGB of ACCENT_WARNING, so
        // the dot fades in and out.
        int dotColor = (dotAlpha << 24) | 0xFFB300;

        // Draw pulsing dot
        int dotX = rightColX + rightColW / 2;
        int dotY = centerY - 20;
        gfx.m_280509_(dotX - 4, dotY - 4, dotX + 4, dotY + 4, dotColor);

        gfx.m_280137_(this.f_96547_, Component.m_237115_("gui.swells_marketplace.trade.waiting_for").getString(),
                rightColX + rightColW / 2, centerY, TEXT_SECONDARY);
        gfx.m_280137_(this.f_96547_, Component.m_237115_("gui.swells_marketplace.trade.buyer_to_join").getString(),
                rightColX + rightColW / 2, centerY + 12, TEXT_MUTED);
    }

    /**
     * Three fixed bands are stacked from offerAreaY: a 50-pixel status box, the button row at +58,
     * and chat from +88 down to the bottom of the inventory band.
     */
    private void renderCenterColumn(GuiGraphics gfx, SyncTradeSessionS2C.SessionData session, int mouseX, int mouseY) {
        // Status section
        renderStatusSection(gfx, session, mouseX, mouseY);

        // Control buttons
        renderControlButtons(gfx, session, mouseX, mouseY);

        // Chat section
        renderChatSection(gfx, session, mouseX, mouseY);
    }

    private void renderStatusSection(GuiGraphics gfx, SyncTradeSessionS2C.SessionData session, int mouseX, int mouseY) {
        int statusY = offerAreaY;
        int statusH = 50;

        // Status background
        gfx.m_280509_(centerColX, statusY, centerColX + centerColW, statusY + statusH, PANEL_INNER_BG);
        drawPanelBorder(gfx, centerColX, statusY, centerColW, statusH, PANEL_BORDER);

        // Status text
        String stateText = getStateDisplay(session);
        // Text and color come from the exhaustive switches in getStateDisplay and getStateColor.
        int stateColor = getStateColor(session);
        gfx.m_280137_(this.f_96547_, stateText, centerColX + centerColW / 2, statusY + 10, stateColor);

        // Decline counter
        if (session.listerDeclineCount > 0 || session.state == TradeSession.SessionState.BOTH_LOCKED) {
            // Shows listerDeclineCount against maxDeclines. The line appears once any decline has
            // been counted, and always appears in BOTH_LOCKED, even at zero.
            String declineInfo = Component.m_237110_("gui.swells_marketplace.trade.declines",
                    session.listerDeclineCount, session.maxDeclines).getString();
            gfx.m_280137_(this.f_96547_, declineInfo, centerColX + centerColW / 2, statusY + 25, TEXT_MUTED);
        }

        // Lock status
        if (session.state == TradeSession.SessionState.BOTH_LOCKED) {
            // BOTH_LOCKED and the two flip states share the same line at +38, with different
            // wording.
            gfx.m_280137_(this.f_96547_, Component.m_237115_("gui.swells_marketplace.trade.offers_locked").getString(),
                    centerColX + centerColW / 2, statusY + 38, ACCENT_WARNING);
        } else if (session.state == TradeSession.SessionState.COINFLIP_CONFIRMED ||
                   session.state == TradeSession.SessionState.RESOLVING) {
            gfx.m_280137_(this.f_96547_, Component.m_237115_("gui.swells_marketplace.trade.locked").getString(),
                    centerColX + centerColW / 2, statusY + 38, ACCENT_WARNING);
        }
    }

    private void renderControlButtons(GuiGraphics gfx, SyncTradeSessionS2C.SessionData session, int mouseX, int mouseY) {
        // Three 50-pixel buttons with two 6-pixel gaps make 162 pixels. With centerColW 122 from
        // the layout example, startX is centerColX + (-40 / 2) = centerColX - 20, so the row
        // overhangs the column by 20 pixels on each side.
        int btnY = offerAreaY + 58;
        int btnW = 50;
        int btnH = 22;
        int btnSpacing = 6;
        int totalBtnW = btnW * 3 + btnSpacing * 2;
        int startX = centerColX + (centerColW - totalBtnW) / 2;

        boolean isLister = TradeSessionClientCache.isLister();
        // The own lock flag depends on role: listerOfferLocked for the lister, joinerOfferLocked
        // for the joiner.
        boolean ownOfferLocked = isLister ? session.listerOfferLocked : session.joinerOfferLocked;
        TradeSession.SessionState state = session.state;

        // Check if we're the coin flip requester or receiver
        UUID myId = this.f_96541_.f_91074_.m_20148_();
        // With no requester both flags are false; otherwise exactly one is true, decided by
        // comparing the requester id with this client's player id.
        boolean isCoinflipRequester = session.coinflipRequesterId != null &&
                session.coinflipRequesterId.equals(myId);
        boolean isCoinflipReceiver = session.coinflipRequesterId != null &&
                !session.coinflipRequesterId.equals(myId);

        // Check if in COINFLIP_REQUESTED state - show special UI
        if (state == TradeSession.SessionState.COINFLIP_REQUESTED) {
            // This state uses only the middle slot of the three-button row; returning keeps the
            // Lock/Unlock button from being drawn over it.
            renderCoinflipRequestedButtons(gfx, session, mouseX, mouseY, startX, btnY, btnW, btnH, btnSpacing,
                    isCoinflipRequester, isCoinflipReceiver);
            return;
        }

        // Check if in COINFLIP_CONFIRMED or RESOLVING - show locked UI (no buttons)
        if (state == TradeSession.SessionState.COINFLIP_CONFIRMED ||
            state == TradeSession.SessionState.RESOLVING) {
            // Just show locked text (handled in renderStatusSection)
            return;
        }

        // In BOTH_LOCKED the lister gets Decline, Flip and Accept in the three slots, while the
        // joiner gets only a centred Flip. The flip label depends on who requested the flip.
        if (state == TradeSession.SessionState.BOTH_LOCKED) {
            // Both offers locked: lister sees Decline, Flip, Accept; joiner sees only Flip
            boolean flipRequested = session.coinflipRequesterId != null;
            // iAmRequester and otherRequested are mutually exclusive, and both are false when
            // nobody has requested.
            boolean iAmRequester = flipRequested && session.coinflipRequesterId.equals(myId);
            boolean otherRequested = flipRequested && !iAmRequester;

            if (isLister) {
                // Decline button
                int declineBtnX = startX;
                boolean declineHover = mouseX >= declineBtnX && mouseX < declineBtnX + btnW &&
                        mouseY >= btnY && mouseY < btnY + btnH;
                int declineBg = declinePressed ? BTN_DANGER_PRESSED : (declineHover ? BTN_DANGER_HOVER : BTN_DANGER);
                drawButton(gfx, declineBtnX, btnY, btnW, btnH, declineBg, true);
                gfx.m_280137_(this.f_96547_, Component.m_237115_("gui.swells_marketplace.trade.decline").getString(),
                        declineBtnX + btnW / 2, btnY + 7, TEXT_PRIMARY);

                // Flip button (Coinflip) - Interactive for both players
                int flipBtnX = startX + btnW + btnSpacing;
                boolean flipHover = mouseX >= flipBtnX && mouseX < flipBtnX + btnW &&
                        mouseY >= btnY && mouseY < btnY + btnH;

                // A request from the other side turns the middle button into a Flip! accept.
                // m_6375_ sends AcceptCoinflipC2S in that case and RequestCoinflipC2S when nobody
                // has requested.
                if (otherRequested) {
                    // Other player requested - show "Flip!" button (active for receiver)
                    int flipBg = coinflipPressed ? 0xFF9E7700 : (flipHover ? 0xFFCC8800 : 0xFFDD9900);
                    drawButton(gfx, flipBtnX, btnY, btnW, btnH, flipBg, true);
                    gfx.m_280137_(this.f_96547_, Component.m_237115_("gui.swells_marketplace.trade.flip_btn").getString(),
                            flipBtnX + btnW / 2, btnY + 7, 0xFF1A1A1A); // contrast
                } else if (iAmRequester) {
                    // I requested - show "Pending" (disabled)
                    drawButton(gfx, flipBtnX, btnY, btnW, btnH, BTN_DISABLED, false);
                    // An own pending request shows a disabled Pending button, and m_6375_ ignores
                    // clicks on it.
                    gfx.m_280137_(this.f_96547_, Component.m_237115_("gui.swells_marketplace.trade.pending").getString(),
                            flipBtnX + btnW / 2, btnY + 7, BTN_DISABLED_TEXT);
                } else {
                    // No one requested - show "Flip?" button (active)
                    int flipBg = coinflipPressed ? 0xFF9E7700 : (flipHover ? 0xFFCC8800 : 0xFFDD9900);
                    drawButton(gfx, flipBtnX, btnY, btnW, btnH, flipBg, true);
                    gfx.m_280137_(this.f_96547_, Component.m_237115_("gui.swells_marketplace.trade.flip_question").getString(),
                            flipBtnX + btnW / 2, btnY + 7, 0xFF1A1A1A);
                }

                // Accept button
                int acceptBtnX = startX + (btnW + btnSpacing) * 2;
                // Accept sits in the third slot, at startX + 2 * (50 + 6) = startX + 112.
                boolean acceptHover = mouseX >= acceptBtnX && mouseX < acceptBtnX + btnW &&
                        mouseY >= btnY && mouseY < btnY + btnH;
                int acceptBg = approvePressed ? BTN_SUCCESS_PRESSED : (acceptHover ? BTN_SUCCESS_HOVER : BTN_SUCCESS);
                drawButton(gfx, acceptBtnX, btnY, btnW, btnH, acceptBg, true);
                gfx.m_280137_(this.f_96547_, Component.m_237115_("gui.swells_marketplace.trade.accept").getString(),
                        acceptBtnX + btnW / 2, btnY + 7, TEXT_PRIMARY);
            } else {
                // Joiner: show Flip button (disabled only while own request is pending)
                int centerBtnX = centerColX + (centerColW - btnW) / 2;
                // The joiner's single button is centred in the column rather than placed in the
                // middle of the three-slot row, so its x differs from the lister's flip button;
                // m_6375_ uses the same centred x.
                boolean flipHover = mouseX >= centerBtnX && mouseX < centerBtnX + btnW &&
                        mouseY >= btnY && mouseY < btnY + btnH;

                if (otherRequested) {
                    // Lister requested flip - show "Flip!"
                    int flipBg = coinflipPressed ? 0xFF9E7700 : (flipHover ? 0xFFCC8800 : 0xFFDD9900);
                    drawButton(gfx, centerBtnX, btnY, btnW, btnH, flipBg, true);
                    gfx.m_280137_(this.f_96547_, Component.m_237115_("gui.swells_marketplace.trade.flip_btn").getString(),
                            centerBtnX + btnW / 2, btnY + 7, 0xFF1A1A1A);
                } else if (iAmRequester) {
                    // I requested - show "Pending"
                    drawButton(gfx, centerBtnX, btnY, btnW, btnH, BTN_DISABLED, false);
                    gfx.m_280137_(this.f_96547_, Component.m_237115_("gui.swells_marketplace.trade.pending").getString(),
                            centerBtnX + btnW / 2, btnY + 7, BTN_DISABLED_TEXT);
                } else {
                    // No one requested - show "Flip?" button (active)
                    int flipBg = coinflipPressed ? 0xFF9E7700 : (flipHover ? 0xFFCC8800 : 0xFFDD9900);
                    drawButton(gfx, centerBtnX, btnY, btnW, btnH, flipBg, true);
                    gfx.m_280137_(this.f_96547_, Component.m_237115_("gui.swells_marketplace.trade.flip_question").getString(),
                            centerBtnX + btnW / 2, btnY + 7, 0xFF1A1A1A);
                }
            }

            // Draw countdown timer below buttons
            if (bothLockedTime > 0) {
                // This uses the same arithmetic as the auto-decline check: 52.3 s elapsed floors
                // to 52, leaving 8, which is at most 10 and draws red.
                long elapsed = (System.currentTimeMillis() - bothLockedTime) / 1000;
                int remaining = BOTH_LOCKED_COUNTDOWN_SECONDS - (int) elapsed;
                // Clamped so that frames drawn after 60 s, but before the state changes, show 0
                // rather than a negative count.
                remaining = Math.max(0, remaining);

                // Color based on time remaining
                int timerColor;
                // The timer is red at 10 seconds or fewer, orange at 30 or fewer, and muted
                // otherwise.
                if (remaining <= 10) {
                    timerColor = ACCENT_DANGER; // Red
                } else if (remaining <= 30) {
                    timerColor = 0xFFFFAA00; // Orange
                } else {
                    timerColor = TEXT_MUTED;
                }

                // Draw timer text
                String timerText = Component.m_237110_("gui.swells_marketplace.trade.time_remaining", remaining).getString();
                gfx.m_280137_(this.f_96547_, timerText, centerColX + centerColW / 2, btnY + btnH + 6, timerColor);
            }
            return;
        }

        // Normal state: Lock/Unlock button only
        int lockBtnX = centerColX + (centerColW - btnW) / 2;

        // The joiner may lock only after listerOfferLocked is set; the lister has no such
        // precondition.
        boolean buyerCanLock = isLister || session.listerOfferLocked; // Lister can always lock, buyer can lock if lister locked first

        // Determine if lock/unlock button is interactive
        // Locking needs at least one item in the own offer
        boolean canLock = !ownOfferLocked &&
                          !TradeSessionClientCache.getOwnOffer().isEmpty() &&
                          buyerCanLock &&
                          (state == TradeSession.SessionState.NEGOTIATING ||
                           state == TradeSession.SessionState.LISTER_LOCKED ||
                           state == TradeSession.SessionState.JOINER_LOCKED);
        // canLock needs an unlocked, non-empty own offer in one of the three negotiation states.
        // canUnlock only needs the own offer to be locked in a state other than the three listed.
        // m_6375_ recomputes both when handling the click.
        boolean canUnlock = ownOfferLocked && state != TradeSession.SessionState.BOTH_LOCKED &&
                            state != TradeSession.SessionState.COMPLETED &&
                            state != TradeSession.SessionState.TERMINATED;
        boolean lockEnabled = canLock || canUnlock;

        boolean lockHover = mouseX >= lockBtnX && mouseX < lockBtnX + btnW &&
                mouseY >= btnY && mouseY < btnY + btnH;

        String lockText = ownOfferLocked ?
                Component.m_237115_("gui.swells_marketplace.trade.unlock").getString() :
                Component.m_237115_("gui.swells_marketplace.trade.lock").getString();
        // Disabled gray wins, then the pressed shade from the shared coinflipPressed flag, then
        // hover amber, and otherwise the resting amber.
        int lockBg = !lockEnabled ? BTN_DISABLED : (coinflipPressed ? 0xFF9E7700 : (lockHover ? ACCENT_WARNING : 0xFFE6A100));
        drawButton(gfx, lockBtnX, btnY, btnW, btnH, lockBg, lockEnabled);
        // The text is dark on the amber button when enabled and gray when disabled.
        gfx.m_280137_(this.f_96547_, lockText, lockBtnX + btnW / 2, btnY + 7, lockEnabled ? 0xFF1A1A1A : BTN_DISABLED_TEXT);
    }

    private void renderCoinflipRequestedButtons(GuiGraphics gfx, SyncTradeSessionS2C.SessionData session,
                                                int mouseX, int mouseY, int startX, int btnY, int btnW, int btnH,
                                                int btnSpacing, boolean isCoinflipRequester,
                                                boolean isCoinflipReceiver) {
        // This is the middle slot of the three-button row, the same x that m_6375_ tests in
        // COINFLIP_REQUESTED.
        int centerBtnX = startX + btnW + btnSpacing;

        // A client that is neither requester nor receiver, as when coinflipRequesterId is null,
        // draws no button and shows only the requester line below.
        if (isCoinflipRequester) {
            // Requester waits for the other player
            drawButton(gfx, centerBtnX, btnY, btnW, btnH, BTN_DISABLED, false);
            gfx.m_280137_(this.f_96547_, Component.m_237115_("gui.swells_marketplace.trade.waiting").getString(),
                    centerBtnX + btnW / 2, btnY + 7, BTN_DISABLED_TEXT);
        } else if (isCoinflipReceiver) {
            // Receiver can accept the flip
            boolean acceptHover = mouseX >= centerBtnX && mouseX < centerBtnX + btnW &&
                    mouseY >= btnY && mouseY < btnY + btnH;
            int bg = approvePressed ? BTN_SUCCESS_PRESSED : (acceptHover ? BTN_SUCCESS_HOVER : BTN_SUCCESS);
            drawButton(gfx, centerBtnX, btnY, btnW, btnH, bg, true);
            gfx.m_280137_(this.f_96547_, Component.m_237115_("gui.swells_marketplace.trade.accept").getString(),
                    centerBtnX + btnW / 2, btnY + 7, TEXT_PRIMARY);
        }

        // Who requested the flip
        String requesterName = session.coinflipRequesterId != null
                ? (session.coinflipRequesterId.equals(session.listerId) ? session.listerName : session.joinerName)
                : "?";
        // The requester is named by comparing the id against listerId. Any other id maps to
        // joinerName, and a null id prints a question mark.
        gfx.m_280137_(this.f_96547_,
                Component.m_237110_("gui.swells_marketplace.trade.requested_flip", requesterName).getString(),
                centerColX + centerColW / 2, btnY + btnH + 4, TEXT_MUTED);
    }

    private void renderChatSection(GuiGraphics gfx, SyncTradeSessionS2C.SessionData session, int mouseX, int mouseY) {
        // Enable Z-layer rendering for chat elements
        PoseStack pose = gfx.m_280168_();
        // Chat is drawn pushed forward by Z_PANEL_CONTENT, and the pop at the end restores the
        // pose, so the push and pop must stay paired with no return in between.
        pose.m_85836_();
        pose.m_252880_(0, 0, Z_PANEL_CONTENT); // Position chat in front of panels/background

        int chatY = offerAreaY + 88;
        // With offerAreaY 66 and the inventory band ending at 228, chatY is 154 and chatH is 228 -
        // 154 - 4 = 70. After the 18-pixel input and 6 pixels of gaps, messagesH is 46.
        int chatH = invAreaY + invAreaH - chatY - 4;

        // Chat section
        int inputH = 18;
        int messagesH = chatH - inputH - 6;

        // Messages area
        gfx.m_280056_(this.f_96547_, "Chat", centerColX + 4, chatY, TEXT_SECONDARY, false);

        // Messages start 12 pixels below the Chat label. In the example msgY is 166 and the
        // message box ends at 212, with the input box beginning 4 pixels lower.
        int msgY = chatY + 12;
        gfx.m_280509_(centerColX, msgY, centerColX + centerColW, msgY + messagesH, CHAT_BG);
        drawPanelBorder(gfx, centerColX, msgY, centerColW, messagesH, CHAT_BORDER);

        // Render messages with word wrap support
        List<TradeSessionClientCache.ChatMessage> messages = TradeSessionClientCache.getChatHistory();
        int msgTextY = msgY + 4;
        int maxMsgY = msgY + messagesH - 4;
        int maxMsgWidth = centerColW - 10;
        // With msgTextY 170 and maxMsgY 208, 38 pixels of 10-pixel lines give 3 visible lines.
        int lineHeight = 10;

        // Build wrapped lines for all messages
        List<ChatLine> wrappedLines = new ArrayList<>();
        for (TradeSessionClientCache.ChatMessage msg : messages) {
            // The name color is chosen by comparing the sender name with listerName; any other
            // sender, not only the joiner, gets the buyer color.
            boolean isSenderLister = session.listerName.equals(msg.senderName());
            int nameColor = isSenderLister ? ACCENT_SELLER : ACCENT_BUYER;

            String prefix = msg.senderName() + ": ";
            String content = msg.message();

            // Wrap the full message (prefix + content)
            List<String> lines = wrapText(prefix + content, maxMsgWidth);

            // Add wrapped lines, track which line starts with prefix
            for (int i = 0; i < lines.size(); i++) {
                // Only the first wrapped line carries the prefix length, so the name part is
                // colored on that line and later lines are drawn in CHAT_TEXT.
                wrappedLines.add(new ChatLine(lines.get(i), i == 0 ? nameColor : CHAT_TEXT, i == 0 ? prefix.length() : 0));
            }
        }

        // Render visible lines (scroll to bottom if too many)
        int maxLines = (maxMsgY - msgTextY) / lineHeight;
        // The newest lines are shown: with 7 wrapped lines and room for 3, drawing starts at index
        // 4, and older lines drop off the top.
        int startLine = Math.max(0, wrappedLines.size() - maxLines);

        // The y test repeats the maxLines bound so that no line is drawn past the bottom of the
        // box.
        for (int i = startLine; i < wrappedLines.size() && msgTextY <= maxMsgY - lineHeight; i++) {
            ChatLine line = wrappedLines.get(i);
            // For the first line, draw prefix in nameColor, rest in CHAT_TEXT
            if (line.prefixLen > 0) {
                // When a long name has been wrapped, the first line can be shorter than the
                // prefix. Math.min then colors the whole line as name, and msgPart is empty.
                String namePart = line.text.substring(0, Math.min(line.prefixLen, line.text.length()));
                String msgPart = line.text.length() > line.prefixLen ? line.text.substring(line.prefixLen) : "";
                gfx.m_280056_(this.f_96547_, namePart, centerColX + 5, msgTextY, line.nameColor, false);
                if (!msgPart.isEmpty()) {
                    // The message part starts where the measured width of the name part ends, so
                    // the two colors join without a gap.
                    gfx.m_280056_(this.f_96547_, msgPart, centerColX + 5 + this.f_96547_.m_92895_(namePart), msgTextY, CHAT_TEXT, false);
                }
            } else {
                gfx.m_280056_(this.f_96547_, line.text, centerColX + 5, msgTextY, line.nameColor, false);
            }
            msgTextY += lineHeight;
        }

        // The placeholder checks the raw messages, not the wrapped lines, so it shows only when
        // the history is empty.
        if (messages.isEmpty()) {
            gfx.m_280137_(this.f_96547_, "No messages yet", centerColX + centerColW / 2, msgY + messagesH / 2 - 4, TEXT_MUTED);
        }

        // Input box
        int inputY = msgY + messagesH + 4;
        int inputBorder = chatFocused ? CHAT_INPUT_FOCUSED : CHAT_BORDER;
        gfx.m_280509_(centerColX, inputY, centerColX + centerColW, inputY + inputH, CHAT_INPUT_BG);
        drawPanelBorder(gfx, centerColX, inputY, centerColW, inputH, inputBorder);

        // Character count indicator (when nearing limit)
        String charCount = "";
        // The counter appears from 150 characters, showing the chatInput length against
        // TradeManager.MAX_CHAT_LENGTH.
        if (chatInput.length() >= 150) {
            charCount = " (" + chatInput.length() + "/" + TradeManager.MAX_CHAT_LENGTH + ")";
        }

        // A bar is appended as a caret only while focused, and the counter follows it.
        String displayInput = chatInput + (chatFocused ? "|" : "") + charCount;
        // Truncate if too long
        if (this.f_96547_.m_92895_(displayInput) > centerColW - 10) {
            // When the display string is wider than centerColW - 10, it is cut to centerColW - 20
            // with m_92834_ and '...' is put in front; the extra 10 pixels leave room for the
            // dots.
            displayInput = "..." + this.f_96547_.m_92834_(displayInput, centerColW - 20);
        }
        // Color input text based on length
        int inputColor = chatInput.length() >= TradeManager.MAX_CHAT_LENGTH ? ACCENT_DANGER : (chatInput.isEmpty() && !chatFocused ? TEXT_MUTED : CHAT_TEXT);
        // The hint text shows only when the input is empty and unfocused. The text turns red once
        // chatInput reaches MAX_CHAT_LENGTH, a length m_5534_ never lets it exceed.
        gfx.m_280056_(this.f_96547_, displayInput.isEmpty() && !chatFocused ? "Type a message..." : displayInput,
                centerColX + 5, inputY + 5, inputColor, false);

        // Restore pose stack
        pose.m_85849_();
    }

    /** Represents a wrapped chat line with styling info. */
    private record ChatLine(String text, int nameColor, int prefixLen) {}

    /**
     * Wraps text into multiple lines that fit within the given max width.
     * Respects word boundaries to avoid breaking words in the middle.
     * Handles very long single words by breaking them at character boundaries.
     */
    private List<String> wrapText(String text, int maxWidth) {
        // Greedy wrap: each word is appended while the joined line fits maxWidth. On overflow the
        // current line is flushed and the word starts a new one; a word wider than maxWidth on its
        // own is cut into width-sized pieces, each becoming a line. Null or empty text gives an
        // empty list.
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return lines;
        }

        StringBuilder currentLine = new StringBuilder();
        // Splitting on single spaces keeps runs of spaces: 'a  b' yields a, an empty word and b,
        // and the empty word still adds its separating space, so the line reads 'a  b'.
        String[] words = text.split(" ");

        for (String word : words) {
            // Check if adding this word would exceed the max width
            String testLine = currentLine.isEmpty() ? word : currentLine + " " + word;
            // Width is measured on the whole candidate line, so the separating space counts toward
            // maxWidth.
            if (this.f_96547_.m_92895_(testLine) <= maxWidth) {
                // Word fits on current line
                if (!currentLine.isEmpty()) {
                    currentLine.append(" ");
                }
                currentLine.append(word);
            } else {
                // Word doesn't fit
                if (!currentLine.isEmpty()) {
                    // Finish current line
                    lines.add(currentLine.toString());
                    currentLine = new StringBuilder();
                }

                // Check if word itself is too long for a single line
                if (this.f_96547_.m_92895_(word) > maxWidth) {
                    // Break word into character chunks
                    String remaining = word;
                    while (!remaining.isEmpty()) {
                        String part = this.f_96547_.m_92834_(remaining, maxWidth);
                        lines.add(part);
                        // After the last piece, currentLine is still empty, so the next word
                        // begins a fresh line instead of joining the final fragment.
                        remaining = remaining.substring(part.length());
                    }
                } else {
                    // Word fits on a new line
                    currentLine.append(word);
                }
            }
        }

        // Add final line if it has content
        if (!currentLine.isEmpty()) {
            // The last partial line is added here; without it, the final words of every message
            // would be lost.
            lines.add(currentLine.toString());
        }

        return lines;
    }

    // ============================================================
    // COMPONENT RENDERERS
    // ============================================================

    private void renderColumnPanel(GuiGraphics gfx, int x, int y, int w, int h, String title, int accentColor, String playerName) {
        // Panel background
        gfx.m_280509_(x, y, x + w, y + h, PANEL_INNER_BG);

        // Accent bar at top
        gfx.m_280509_(x, y, x + w, y + 3, accentColor);

        // Panel border
        drawPanelBorder(gfx, x, y, w, h, PANEL_BORDER);

        // Panel header
        gfx.m_280509_(x + 1, y + 3, x + w - 1, y + 22, PANEL_HEADER_BG);

        // Title with player name
        String headerText = title + " (" + playerName + ")";
        // Drop the name if too long
        if (this.f_96547_.m_92895_(headerText) > w - 60) {
            // The name is dropped when the combined header is wider than w - 60, which keeps the
            // text clear of the 48-pixel lock badge placed 55 pixels from the right.
            headerText = title;
        }
        gfx.m_280056_(this.f_96547_, headerText, x + 6, y + 8, TEXT_HEADER, false);
    }

    private void renderReadyBadge(GuiGraphics gfx, int x, int y, boolean ready) {
        // Delegates to renderLockBadge
        renderLockBadge(gfx, x, y, ready);
    }

    /**
     * Renders a lock status badge showing if the offer is locked or open.
     */
    private void renderLockBadge(GuiGraphics gfx, int x, int y, boolean locked) {
        int badgeW = 48;
        int badgeH = 14;
        // 0xC0 alpha (192 of 255) makes the badge slightly see-through over the header band.
        int bgColor = locked ? 0xC0FFB300 : 0xC0404550;
        int textColor = locked ? 0xFF1A1A1A : TEXT_MUTED;
        String text = locked ? "LOCKED" : "OPEN";

        gfx.m_280509_(x, y, x + badgeW, y + badgeH, bgColor);
        drawPanelBorder(gfx, x, y, badgeW, badgeH, locked ? ACCENT_WARNING : PANEL_BORDER);

        // Centres the label in the 48-pixel badge: a label measuring 36 pixels would start 6
        // pixels in.
        int textX = x + (badgeW - this.f_96547_.m_92895_(text)) / 2;
        gfx.m_280056_(this.f_96547_, text, textX, y + 3, textColor, false);
    }

    /**
     * Draws one offer list with scrolling. The same code serves both columns, and isLeftColumn
     * chooses which stored scroll offset is read and written back.
     */
    private void renderOfferItems(GuiGraphics gfx, int x, int y, int w, int h,
                                  List<SyncTradeSessionS2C.OfferItem> items, boolean isOwn, boolean isLeftColumn,
                                  SyncTradeSessionS2C.SessionData session, int mouseX, int mouseY) {
        // Determine if offer is locked based on column and whose perspective
        boolean isLister = TradeSessionClientCache.isLister();
        // The locked state follows role and column ownership: the own offer reads the flag for
        // this client's role, and the opponent's offer reads the other role's flag.
        boolean offerLocked;
        if (isOwn) {
            offerLocked = isLister ? session.listerOfferLocked : session.joinerOfferLocked;
        } else {
            // Opponent's offer
            offerLocked = isLister ? session.joinerOfferLocked : session.listerOfferLocked;
        }

        // Background - tinted if locked
        int bgColor = offerLocked ? 0xFF2A2A30 : SLOT_BG;
        gfx.m_280509_(x, y, x + w, y + h, bgColor);

        // Border - warning color if locked
        int borderColor = offerLocked ? ACCENT_WARNING : SLOT_BORDER;
        drawPanelBorder(gfx, x, y, w, h, borderColor);

        // An empty list draws only the placeholder and leaves its scroll offset untouched.
        if (items.isEmpty()) {
            gfx.m_280137_(this.f_96547_, "No items", x + w / 2, y + h / 2 - 4, TEXT_MUTED);
            return;
        }

        // Render items with scroll support - quantity and icon to the left of name
        int itemH = 20;
        // Rows are 20 pixels tall. With offerContentH 48 from the layout example, (48 - 8) / 20
        // gives 2 visible items.
        int visibleItems = (h - 8) / itemH;
        int totalItems = items.size();

        // Get scroll offset for this column
        int scroll = isLeftColumn ? leftOfferScroll : rightOfferScroll;
        int maxScroll = Math.max(0, totalItems - visibleItems);
        // Clamping and storing the value back keeps the offset valid after the list shrinks, for
        // example after a withdrawal. checkOfferItemsHover and the withdraw hit test in m_6375_
        // start from the same field, so they agree with what is drawn. Five items with two visible
        // give maxScroll 3.
        scroll = Math.max(0, Math.min(maxScroll, scroll));

        // Update scroll offset
        if (isLeftColumn) {
            leftOfferScroll = scroll;
        } else {
            rightOfferScroll = scroll;
        }

        // Render visible items from scroll offset
        int itemY = y + 4;
        // Rows stop when the next one would cross y + h - 4. With y 90 and h 48, rows start at 94
        // and 114; a third row at 134 would end at 154, past the limit of 134.
        for (int i = scroll; i < items.size() && itemY + itemH <= y + h - 4; i++) {
            SyncTradeSessionS2C.OfferItem item = items.get(i);

            // Check for hover highlight
            boolean hovered = mouseX >= x + 4 && mouseX < x + w - 4 && mouseY >= itemY && mouseY < itemY + itemH;
            if (hovered) {
                gfx.m_280509_(x + 2, itemY, x + w - 2, itemY + itemH, SLOT_HOVER);
            }

            // Quantity text (smaller, to the left)
            String quantityText = String.valueOf(item.count);
            float scale = 0.75f;
            // The count is drawn at 75% size, so its layout width is the measured width times
            // 0.75, truncated. If '64' measures 12 pixels it takes 9, and the icon starts 2 pixels
            // after it.
            int scaledQuantityW = (int) (this.f_96547_.m_92895_(quantityText) * scale);
            int quantityX = x + 4;

            PoseStack pose = gfx.m_280168_();
            pose.m_85836_();
            // Translating first and then scaling makes text drawn at 0,0 land at quantityX, itemY
            // + 7 and shrink around that point; the push and pop keep the scale off later drawing.
            pose.m_252880_(quantityX, itemY + 7, 0);
            pose.m_85841_(scale, scale, 1.0f);
            gfx.m_280056_(this.f_96547_, quantityText, 0, 0, 0xFFCCCCCC, false);
            pose.m_85849_();

            // Item icon (after quantity)
            int iconX = quantityX + scaledQuantityW + 2;
            // The icon is drawn from a stack built from item.stack with item.count, while tooltips
            // use item.stack as stored.
            ItemStack displayStack = item.stack.m_255036_(item.count);
            gfx.m_280480_(displayStack, iconX, itemY + 2);

            // Item name (after icon)
            int nameX = iconX + 18;
            String name = item.stack.m_41786_().getString();
            // maxNameW reserves 20 pixels on the right for the 14-pixel withdraw box at w - 18.
            // Long names are cut 10 pixels shorter still so the appended dots fit.
            int maxNameW = w - (nameX - x) - 20;
            if (this.f_96547_.m_92895_(name) > maxNameW) {
                name = this.f_96547_.m_92834_(name, maxNameW - 10) + "...";
            }
            gfx.m_280056_(this.f_96547_, name, nameX, itemY + 6, TEXT_PRIMARY, false);

            // Withdraw button (X) on hover - only for own offer, and only when unlocked AND session allows modifications
            // Disable during coin flip states
            boolean canWithdraw = !offerLocked &&
                    session.state != TradeSession.SessionState.BOTH_LOCKED &&
                    session.state != TradeSession.SessionState.COINFLIP_REQUESTED &&
                    session.state != TradeSession.SessionState.COINFLIP_CONFIRMED &&
                    session.state != TradeSession.SessionState.RESOLVING &&
                    session.state != TradeSession.SessionState.COMPLETED;
            // The X appears only on the own list, under the pointer, when canWithdraw holds;
            // m_6375_ tests the same 14-pixel box at x + w - 18, itemY + 3.
            if (isOwn && hovered && canWithdraw) {
                int btnX = x + w - 18;
                int btnY = itemY + 3;
                gfx.m_280509_(btnX, btnY, btnX + 14, btnY + 14, BTN_DANGER);
                gfx.m_280137_(this.f_96547_, "x", btnX + 7, btnY + 3, TEXT_PRIMARY);
            }

            itemY += itemH;
        }

        // Scroll indicators if there are more items
        if (totalItems > visibleItems) {
            int scrollBarX = x + w - 4;
            int scrollBarY = y + 2;
            int scrollBarH = h - 4;
            // The thumb length scales with the visible share but is at least 10. With a bar height
            // of 44, 2 visible items out of 5 give 88 / 5 = 17.
            int thumbH = Math.max(10, (scrollBarH * visibleItems) / totalItems);
            // Thumb travel is the bar height minus the thumb, spread over maxScroll. At scroll 3
            // of 3 the thumb moves 27 pixels to y + 29 and ends at y + 46, the bottom of the bar.
            // Math.max(1, ...) avoids dividing by zero when nothing scrolls.
            int thumbY = scrollBarY + ((scrollBarH - thumbH) * scroll) / Math.max(1, maxScroll);
            gfx.m_280509_(scrollBarX, scrollBarY, scrollBarX + 3, scrollBarY + scrollBarH, 0x40FFFFFF);
            gfx.m_280509_(scrollBarX, thumbY, scrollBarX + 3, thumbY + thumbH, 0x80FFFFFF);
        }
    }

    private void renderInventorySection(GuiGraphics gfx, int x, int y, int w, int h,
                                        SyncTradeSessionS2C.SessionData session, int mouseX, int mouseY) {
        // Section header
        gfx.m_280056_(this.f_96547_, "Market Inventory", x, y, TEXT_SECONDARY, false);

        // Deposit items button
        int depositBtnW = 70;
        int depositBtnH = 10;
        // The Deposit Items button sits in the header row, right-aligned in the section and 1
        // pixel above it; m_6375_ rebuilds this 70 by 10 box from invAreaY - 1.
        int depositBtnX = x + w - depositBtnW;
        int depositBtnY = y - 1;
        boolean depositHovered = mouseX >= depositBtnX && mouseX < depositBtnX + depositBtnW &&
                mouseY >= depositBtnY && mouseY < depositBtnY + depositBtnH;
        int depositBtnColor = depositHovered ? BTN_SUCCESS_HOVER : BTN_SUCCESS;
        gfx.m_280509_(depositBtnX, depositBtnY, depositBtnX + depositBtnW, depositBtnY + depositBtnH, depositBtnColor);
        gfx.m_280137_(this.f_96547_, "Deposit Items", depositBtnX + depositBtnW / 2, depositBtnY + 1, TEXT_PRIMARY);

        // Grid container
        int gridY = y + 12;
        int gridH = h - 12;
        gfx.m_280509_(x, gridY, x + w, gridY + gridH, SLOT_BG);
        drawPanelBorder(gfx, x, gridY, w, gridH, SLOT_BORDER);

        // Get the player's market inventory items
        List<ItemStack> invItems = getMarketInventory();
        int padding = 2;
        // Each slot takes 20 pixels including padding. With invAreaH 82 the grid is 70 tall, and
        // (70 - 4) / 20 gives 3 visible rows.
        int visibleRows = (gridH - 4) / (SLOT_SIZE + padding);
        // ceil counts a partly filled last row: 12 items at 5 per row need 3 rows.
        int totalRows = (int) Math.ceil((double) invItems.size() / SLOTS_PER_ROW);

        // Render slots
        int slotY = gridY + 2;
        // The row count is limited both by the visible rows and by the rows left after scrolling,
        // so an offset past the end draws nothing rather than reading past the list.
        for (int row = 0; row < Math.min(visibleRows, totalRows - ownInvScroll); row++) {
            for (int col = 0; col < SLOTS_PER_ROW; col++) {
                // The display index counts from the first scrolled row: row 0, column 2 with
                // ownInvScroll 1 is index 7.
                int idx = (row + ownInvScroll) * SLOTS_PER_ROW + col;
                // A partial last row ends early, leaving its remaining cells undrawn.
                if (idx >= invItems.size()) break;

                int slotX = x + 2 + col * (SLOT_SIZE + padding);
                boolean slotHovered = mouseX >= slotX && mouseX < slotX + SLOT_SIZE &&
                        mouseY >= slotY && mouseY < slotY + SLOT_SIZE;

                int slotBg = slotHovered ? SLOT_HOVER : CHAT_INPUT_BG;
                gfx.m_280509_(slotX, slotY, slotX + SLOT_SIZE, slotY + SLOT_SIZE, slotBg);
                drawPanelBorder(gfx, slotX, slotY, SLOT_SIZE, SLOT_SIZE, SLOT_BORDER);

                ItemStack stack = invItems.get(idx);
                if (!stack.m_41619_()) {
                    gfx.m_280480_(stack, slotX + 1, slotY + 1);
                    if (stack.m_41613_() > 1) {
                        String count = String.valueOf(stack.m_41613_());
                        // Use pose to apply Z-layer to text
                        PoseStack pose = gfx.m_280168_();
                        pose.m_85836_();
                        // The count is pushed forward by Z_ITEM_QUANTITY so it draws over the item
                        // icon rather than under it.
                        pose.m_252880_(0, 0, Z_ITEM_QUANTITY);
                        // The count is right-aligned 1 pixel inside the slot's right edge and
                        // placed 9 pixels up from its bottom.
                        gfx.m_280056_(this.f_96547_, count,
                                slotX + SLOT_SIZE - this.f_96547_.m_92895_(count) - 1, slotY + SLOT_SIZE - 9,
                                TEXT_PRIMARY, true);
                        pose.m_85849_();
                    }
                }
            }
            slotY += SLOT_SIZE + padding;
        }

        // Scroll indicators
        if (totalRows > visibleRows) {
            int scrollY = gridY + 2;
            int scrollH = gridH - 4;
            int thumbH = Math.max(10, (scrollH * visibleRows) / totalRows);
            // This is the same thumb math as the offer list, with travel spread over totalRows -
            // visibleRows.
            int thumbY = scrollY + ((scrollH - thumbH) * ownInvScroll) / Math.max(1, (totalRows - visibleRows));
            gfx.m_280509_(x + w - 4, scrollY, x + w - 1, scrollY + scrollH, 0x40FFFFFF);
            gfx.m_280509_(x + w - 4, thumbY, x + w - 1, thumbY + thumbH, 0x80FFFFFF);
        }
    }

    /**
     * Draws the opponent's cached market items in the same 20-pixel grid as the own inventory, but
     * without hover shading. Neither m_6375_ nor the tooltip code reads this grid; only m_6050_
     * scrolls it.
     */
    private void renderOpponentInventory(GuiGraphics gfx, int x, int y, int w, int h, int mouseX, int mouseY) {
        // Section header
        gfx.m_280056_(this.f_96547_, "Buyer's Market Inventory", x, y, TEXT_SECONDARY, false);
        // The View Only tag is right-aligned by subtracting its measured width from the section's
        // right edge.
        gfx.m_280056_(this.f_96547_, "(View Only)", x + w - this.f_96547_.m_92895_("(View Only)"), y, TEXT_MUTED, false);

        // Grid container
        int gridY = y + 12;
        int gridH = h - 12;
        gfx.m_280509_(x, gridY, x + w, gridY + gridH, SLOT_BG);
        drawPanelBorder(gfx, x, gridY, w, gridH, SLOT_BORDER);

        // Get opponent inventory items from cache
        List<ItemStack> invItems = TradeSessionClientCache.getOpponentMarketInventory();
        // An empty opponent list draws only the placeholder and leaves opponentInvScroll as it
        // was.
        if (invItems.isEmpty()) {
            gfx.m_280137_(this.f_96547_, "No items", x + w / 2, gridY + gridH / 2 - 4, TEXT_MUTED);
            return;
        }

        // Calculate scrollable area
        int padding = 2;
        int visibleRows = (gridH - 4) / (SLOT_SIZE + padding);
        int totalRows = (int) Math.ceil((double) invItems.size() / SLOTS_PER_ROW);

        // Clamp scroll offset
        int maxScroll = Math.max(0, totalRows - visibleRows);
        // The offset is clamped every frame so that a shorter cached list never leaves it past the
        // last row.
        opponentInvScroll = Math.max(0, Math.min(maxScroll, opponentInvScroll));

        // Render slots
        int slotY = gridY + 2;
        for (int row = 0; row < Math.min(visibleRows, totalRows - opponentInvScroll); row++) {
            for (int col = 0; col < SLOTS_PER_ROW; col++) {
                int idx = (row + opponentInvScroll) * SLOTS_PER_ROW + col;
                if (idx >= invItems.size()) break;

                int slotX = x + 2 + col * (SLOT_SIZE + padding);

                // Slot background (view-only, no hover effect)
                gfx.m_280509_(slotX, slotY, slotX + SLOT_SIZE, slotY + SLOT_SIZE, CHAT_INPUT_BG);
                drawPanelBorder(gfx, slotX, slotY, SLOT_SIZE, SLOT_SIZE, SLOT_BORDER);

                ItemStack stack = invItems.get(idx);
                if (!stack.m_41619_()) {
                    gfx.m_280480_(stack, slotX + 1, slotY + 1);
                    if (stack.m_41613_() > 1) {
                        String count = String.valueOf(stack.m_41613_());
                        PoseStack pose = gfx.m_280168_();
                        pose.m_85836_();
                        pose.m_252880_(0, 0, Z_ITEM_QUANTITY);
                        gfx.m_280056_(this.f_96547_, count,
                                slotX + SLOT_SIZE - this.f_96547_.m_92895_(count) - 1, slotY + SLOT_SIZE - 9,
                                TEXT_PRIMARY, true);
                        pose.m_85849_();
                    }
                }
            }
            slotY += SLOT_SIZE + padding;
        }

        // Scroll indicators
        if (totalRows > visibleRows) {
            int scrollY = gridY + 2;
            int scrollH = gridH - 4;
            int thumbH = Math.max(10, (scrollH * visibleRows) / totalRows);
            int thumbY = scrollY + ((scrollH - thumbH) * opponentInvScroll) / Math.max(1, (totalRows - visibleRows));
            gfx.m_280509_(x + w - 4, scrollY, x + w - 1, scrollY + scrollH, 0x40FFFFFF);
            gfx.m_280509_(x + w - 4, thumbY, x + w - 1, thumbY + thumbH, 0x80FFFFFF);
        }
    }

    /**
     * Renders vanilla item tooltips for items under the mouse cursor.
     * Called after all other rendering to ensure tooltips appear on top.
     */
    private void renderItemTooltips(GuiGraphics gfx, SyncTradeSessionS2C.SessionData session, int mouseX, int mouseY) {
        // Check offer items first
        ItemStack hoveredStack = getHoveredOfferItem(session, mouseX, mouseY);
        // Offer rows take precedence; the own market grid is checked only when no offer row is
        // under the pointer.
        if (hoveredStack == null) {
            // Check inventory items
            hoveredStack = getHoveredInventoryItem(mouseX, mouseY);
        }

        // Empty stacks produce no tooltip even if a slot was matched.
        if (hoveredStack != null && !hoveredStack.m_41619_()) {
            gfx.m_280153_(this.f_96547_, hoveredStack, mouseX, mouseY);
        }
    }

    /**
     * Gets the item stack being hovered in the offer areas.
     */
    private ItemStack getHoveredOfferItem(SyncTradeSessionS2C.SessionData session, int mouseX, int mouseY) {
        // Check left column offer items
        List<SyncTradeSessionS2C.OfferItem> leftItems = TradeSessionClientCache.isLister()
                ? TradeSessionClientCache.getOwnOffer() : TradeSessionClientCache.getOpponentOffer();
        // Uses the same left-column geometry and list choice as renderSellerColumn, so tooltips
        // line up with the drawn rows.
        ItemStack stack = checkOfferItemsHover(leftColX + 4, offerAreaY + 24, leftColW - 8, offerAreaH - 28,
                leftItems, mouseX, mouseY);
        if (stack != null) return stack;

        // Check right column offer items (only if not PREPARING)
        if (session.state != TradeSession.SessionState.PREPARING) {
            List<SyncTradeSessionS2C.OfferItem> rightItems = TradeSessionClientCache.isLister()
                    ? TradeSessionClientCache.getOpponentOffer() : TradeSessionClientCache.getOwnOffer();
            stack = checkOfferItemsHover(rightColX + 4, offerAreaY + 24, rightColW - 8, offerAreaH - 28,
                    rightItems, mouseX, mouseY);
        }

        // Returns null when neither list has a row under the pointer, which lets
        // renderItemTooltips fall back to the inventory grid.
        return stack;
    }

    /**
     * Checks if mouse hovers over any offer item in the given area.
     */
    private ItemStack checkOfferItemsHover(int x, int y, int w, int h,
            List<SyncTradeSessionS2C.OfferItem> items, int mouseX, int mouseY) {
        int itemH = 20;
        int itemY = y + 4;
        // The scroll offset is chosen by comparing x with the left column's list x, so callers
        // must pass exactly leftColX + 4 for the left list; any other x reads rightOfferScroll.
        for (int i = x == leftColX + 4 ? leftOfferScroll : rightOfferScroll; i < items.size() && itemY + itemH <= y + h - 4; i++) {
            // Check the item row area
            if (mouseX >= x + 4 && mouseX < x + w - 4 && mouseY >= itemY && mouseY < itemY + itemH) {
                // Returns the stored stack of the matched entry, not the display stack built with
                // item.count.
                return items.get(i).stack;
            }
            itemY += itemH;
        }
        return null;
    }

    /**
     * Gets the item stack being hovered in the inventory area.
     */
    private ItemStack getHoveredInventoryItem(int mouseX, int mouseY) {
        // Own inventory column
        int invX = TradeSessionClientCache.isLister() ? leftColX + 4 : rightColX + 4;
        // The own grid is in the left column for the lister and the right column for the joiner.
        // The outer bounds test skips building the inventory list while the pointer is elsewhere.
        int gridY = invAreaY + 12;
        int gridH = invAreaH - 12;
        int w = (TradeSessionClientCache.isLister() ? leftColW : rightColW) - 8;

        if (mouseX >= invX + 2 && mouseX <= invX + w - 2 &&
                mouseY >= gridY + 2 && mouseY <= gridY + gridH - 2) {
            // getMarketInventory builds a fresh, compacted list on each call, so indices match the
            // grid order drawn by renderInventorySection.
            List<ItemStack> invItems = getMarketInventory();
            int padding = 2;
            int visibleRows = (gridH - 4) / (SLOT_SIZE + padding);

            int slotY = gridY + 2;
            for (int row = 0; row < visibleRows; row++) {
                for (int col = 0; col < SLOTS_PER_ROW; col++) {
                    // The display index uses the same row offset as the renderer, so the hovered
                    // cell maps to the same item.
                    int idx = (row + ownInvScroll) * SLOTS_PER_ROW + col;
                    if (idx >= invItems.size()) break;

                    int slotX = invX + 2 + col * (SLOT_SIZE + padding);
                    if (mouseX >= slotX && mouseX < slotX + SLOT_SIZE &&
                            mouseY >= slotY && mouseY < slotY + SLOT_SIZE) {
                        return invItems.get(idx);
                    }
                }
                slotY += SLOT_SIZE + padding;
            }
        }

        return null;
    }

    // ============================================================
    // HELPERS
    // ============================================================

    private void drawButton(GuiGraphics gfx, int x, int y, int w, int h, int bgColor, boolean enabled) {
        // Button background
        gfx.m_280509_(x, y, x + w, y + h, bgColor);

        // Button highlight (top edge)
        if (enabled) {
            // A faint white 1-pixel line just inside the top edge gives enabled buttons a raised
            // look; disabled buttons skip it and get a lighter border.
            int highlight = 0x20FFFFFF;
            gfx.m_280509_(x + 1, y + 1, x + w - 1, y + 2, highlight);
        }

        // Border
        int borderColor = enabled ? 0x40000000 : 0x20000000;
        drawPanelBorder(gfx, x, y, w, h, borderColor);
    }

    /**
     * Four 1-pixel strips are drawn inside the w by h box, so the border takes no extra space.
     * Corners are painted twice, which darkens them slightly when the color is translucent.
     */
    private void drawPanelBorder(GuiGraphics gfx, int x, int y, int w, int h, int color) {
        // Top
        gfx.m_280509_(x, y, x + w, y + 1, color);
        // Bottom
        gfx.m_280509_(x, y + h - 1, x + w, y + h, color);
        // Left
        gfx.m_280509_(x, y, x + 1, y + h, color);
        // Right
        gfx.m_280509_(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * Renders the coin flip overlay.
     * States: REQUESTED -> CHOOSING -> ACTIVE -> RESULT
     */
    private void renderCoinFlipOverlay(GuiGraphics gfx, SyncTradeSessionS2C.SessionData session,
                                        SyncTradeSessionS2C.CoinFlipOverlayData overlay,
                                        int mouseX, int mouseY) {
        // Check for state transitions and handle animation
        CoinFlipOverlayState.Status currentStatus = overlay.status;
        System.out.println("[COINFLIP] Frame: currentStatus=" + currentStatus + " lastStatus=" + lastOverlayStatus + " animStarted=" + coinFlipAnimStarted + " animRunning=" + coinFlipAnim.isRunning() + " phase=" + coinFlipAnim.getPhase());

        // React to status changes
        if (currentStatus != lastOverlayStatus) {
            System.out.println("[COINFLIP] STATUS CHANGE: " + lastOverlayStatus + " -> " + currentStatus);
            // Reset animation when transitioning away from ACTIVE (e.g., to NONE due to cancellation)
            if (lastOverlayStatus == CoinFlipOverlayState.Status.ACTIVE &&
                currentStatus != CoinFlipOverlayState.Status.RESULT) {
                System.out.println("[COINFLIP] Leaving ACTIVE (cancelled) - resetting");
                // Clearing coinFlipAnimStarted here lets renderFlipActiveState configure and start
                // the widget again on the next ACTIVE.
                coinFlipAnim.reset();
                coinFlipAnimStarted = false;
            } else if (currentStatus == CoinFlipOverlayState.Status.NONE) {
                System.out.println("[COINFLIP] Status NONE - resetting all");
                coinFlipAnim.reset();
                coinFlipAnimStarted = false;
                // NONE also clears flipResultStartTime, so a later result waits for its own
                // animation before counting down.
                flipResultStartTime = 0;
            } else if (lastOverlayStatus != CoinFlipOverlayState.Status.ACTIVE &&
                       currentStatus == CoinFlipOverlayState.Status.ACTIVE) {
                // Entered ACTIVE state - prepare for animation
                System.out.println("[COINFLIP] Entered ACTIVE - resetting animStarted");
                // Only the flag is cleared; renderFlipActiveState sees it false on its next call
                // and starts the spin with the server's result side.
                coinFlipAnimStarted = false;
            } else if (lastOverlayStatus != CoinFlipOverlayState.Status.ACTIVE &&
                       currentStatus == CoinFlipOverlayState.Status.RESULT) {
                // Skipped ACTIVE phase entirely - let RESULT handle the animation
                System.out.println("[COINFLIP] Entered RESULT directly (skipped ACTIVE) - resetting all");
                coinFlipAnim.reset();
                coinFlipAnimStarted = false;
                // Clearing both values lets renderFlipResultState start its shorter spin and stamp
                // a fresh countdown once that spin ends.
                flipResultStartTime = 0;
            }
            // The status is recorded after the checks so each transition is handled once. The
            // ACTIVE to RESULT transition matches none of the branches, so the spin started in
            // ACTIVE continues and the RESULT renderer does not start another.
            lastOverlayStatus = currentStatus;
        }

        // Use pose stack to ensure overlay renders on top with Z-layer
        PoseStack pose = gfx.m_280168_();
        pose.m_85836_();
        // Z_COINFLIP_OVERLAY lifts the overlay above the columns and popups; the pop at the end of
        // the method balances this push.
        pose.m_252880_(0, 0, Z_COINFLIP_OVERLAY); // Bring overlay to front

        // Semi-transparent background overlay
        gfx.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xE0000000);

        // Get player info
        UUID myId = player.m_20148_();
        // Roles come from the overlay's requestedBy and requestedTo, not from the session's
        // requester id; a client matching neither sees only the shared titles.
        boolean iAmRequester = overlay.requestedBy != null && overlay.requestedBy.equals(myId);
        boolean iAmReceiver = overlay.requestedTo != null && overlay.requestedTo.equals(myId);

        // Center panel dimensions
        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2;
        // These locals shadow the main panel fields inside this method. The overlay is a fixed 280
        // by 180 box centred on the screen, and its sub-renderers receive these values, not the
        // layout fields.
        int panelW = 280;
        int panelH = 180;
        int panelX = centerX - panelW / 2;
        int panelY = centerY - panelH / 2;

        // Panel background
        gfx.m_280509_(panelX, panelY, panelX + panelW, panelY + panelH, PANEL_BG);
        drawPanelBorder(gfx, panelX, panelY, panelW, panelH, ACCENT_WARNING);

        // Debug: Show current status at top of overlay
        gfx.m_280488_(this.f_96547_, "Status: " + overlay.status + " resultSide: " + overlay.resultSide, 5, 5, 0xFFFF00);

        // Render based on status
        switch (overlay.status) {
            // Each status has its own renderer; statuses not listed, such as NONE, leave the
            // darkened panel empty.
            case REQUESTED -> {
                // "Requesting flip" banner for requester, "Confirm?" for receiver
                renderFlipRequestedState(gfx, panelX, panelY, panelW, panelH, iAmRequester, iAmReceiver, mouseX, mouseY);
            }
            case CHOOSING -> {
                // Receiver picks Heads or Tails
                renderFlipChoosingState(gfx, panelX, panelY, panelW, panelH, iAmRequester, iAmReceiver, mouseX, mouseY);
            }
            case ACTIVE -> {
                // Flipping animation
                renderFlipActiveState(gfx, panelX, panelY, panelW, panelH, overlay);
            }
            case RESULT -> {
                // Show result
                renderFlipResultState(gfx, panelX, panelY, panelW, panelH, overlay, myId, mouseX, mouseY);
            }
        }
        pose.m_85849_();
    }

    private void renderFlipRequestedState(GuiGraphics gfx, int panelX, int panelY, int panelW, int panelH,
                                           boolean iAmRequester, boolean iAmReceiver, int mouseX, int mouseY) {
        int centerX = panelX + panelW / 2;
        int centerY = panelY + panelH / 2;

        // Title
        gfx.m_280137_(this.f_96547_, "Coin Flip Request", centerX, panelY + 15, ACCENT_WARNING);

        // The requester waits, and the wording names the other side as buyer or seller depending
        // on isLister.
        if (iAmRequester) {
            // Waiting for response
            gfx.m_280137_(this.f_96547_, "Waiting for " + (TradeSessionClientCache.isLister() ? "buyer" : "seller") + " to respond...", centerX, centerY - 10, TEXT_SECONDARY);

            // Animated pulse
            long time = System.currentTimeMillis();
            // The 400 ms divisor makes this pulse faster than the waiting-for-buyer dot, repeating
            // about every 2.5 s over the same 0.4 to 1.0 range.
            float pulse = (float)(Math.sin(time / 400.0) * 0.3 + 0.7);
            int dotAlpha = (int)(pulse * 255);
            int dotColor = (dotAlpha << 24) | 0xFFB300;
            gfx.m_280509_(centerX - 4, centerY + 15, centerX + 4, centerY + 23, dotColor);
        } else if (iAmReceiver) {
            gfx.m_280137_(this.f_96547_, (TradeSessionClientCache.isLister() ? "Buyer" : "Seller") + " has requested a coin flip!", centerX, centerY - 30, TEXT_PRIMARY);
            gfx.m_280137_(this.f_96547_, "Do you want to proceed?", centerX, centerY - 15, TEXT_SECONDARY);

            // Buttons
            int btnW = 80;
            int btnH = 22;
            int btnSpacing = 20;
            // Two 80-pixel buttons with a 20-pixel gap are centred on centerX: Approve spans
            // centerX - 90 to centerX - 10, and Decline spans centerX + 10 to centerX + 90.
            int approveX = centerX - btnW - btnSpacing / 2;
            int declineX = centerX + btnSpacing / 2;
            int btnY = centerY + 15;

            // Approve button
            boolean approveHover = mouseX >= approveX && mouseX < approveX + btnW && mouseY >= btnY && mouseY < btnY + btnH;
            gfx.m_280509_(approveX, btnY, approveX + btnW, btnY + btnH, approveHover ? BTN_SUCCESS_HOVER : BTN_SUCCESS);
            gfx.m_280137_(this.f_96547_, "Approve", approveX + btnW / 2, btnY + 6, TEXT_PRIMARY);

            // Decline button
            boolean declineHover = mouseX >= declineX && mouseX < declineX + btnW && mouseY >= btnY && mouseY < btnY + btnH;
            gfx.m_280509_(declineX, btnY, declineX + btnW, btnY + btnH, declineHover ? BTN_DANGER_HOVER : BTN_DANGER);
            gfx.m_280137_(this.f_96547_, "Decline", declineX + btnW / 2, btnY + 6, TEXT_PRIMARY);

            // Store button positions for click detection
            flipApproveBtn = new int[]{approveX, btnY, btnW, btnH};
            // Rectangles are stored as {x, y, width, height} while drawing and read by
            // handleCoinFlipOverlayClick. The receiver's buttons therefore become clickable only
            // after a REQUESTED frame has drawn them, and the stored rectangles are not cleared
            // afterwards.
            flipDeclineBtn = new int[]{declineX, btnY, btnW, btnH};
        }
    }

    private void renderFlipChoosingState(GuiGraphics gfx, int panelX, int panelY, int panelW, int panelH,
                                          boolean iAmRequester, boolean iAmReceiver, int mouseX, int mouseY) {
        int centerX = panelX + panelW / 2;
        int centerY = panelY + panelH / 2;

        // Title
        gfx.m_280137_(this.f_96547_, "Coin Flip", centerX, panelY + 15, ACCENT_WARNING);

        if (iAmRequester) {
            // Requester waiting for receiver to choose
            gfx.m_280137_(this.f_96547_, (TradeSessionClientCache.isLister() ? "Buyer" : "Seller") + " is choosing Heads or Tails...", centerX, centerY - 10, TEXT_SECONDARY);

            // Animated pulse
            long time = System.currentTimeMillis();
            float pulse = (float)(Math.sin(time / 400.0) * 0.3 + 0.7);
            int dotAlpha = (int)(pulse * 255);
            int dotColor = (dotAlpha << 24) | 0xFFB300;
            gfx.m_280509_(centerX - 4, centerY + 15, centerX + 4, centerY + 23, dotColor);
        } else if (iAmReceiver) {
            gfx.m_280137_(this.f_96547_, "Choose your side!", centerX, centerY - 40, TEXT_PRIMARY);

            // Heads and Tails buttons with coin images
            int coinSize = 48;
            int btnSpacing = 40;
            // Two 48-pixel coins with a 40-pixel gap are centred on centerX: heads spans centerX -
            // 68 to centerX - 20, and tails spans centerX + 20 to centerX + 68.
            int headsX = centerX - coinSize - btnSpacing / 2;
            int tailsX = centerX + btnSpacing / 2;
            int coinY = centerY - 5;

            // Heads
            boolean headsHover = mouseX >= headsX && mouseX < headsX + coinSize && mouseY >= coinY && mouseY < coinY + coinSize;
            if (headsHover) {
                // The hover frame is 2 pixels larger on each side and drawn before the coin, so
                // only a border ring shows.
                gfx.m_280509_(headsX - 2, coinY - 2, headsX + coinSize + 2, coinY + coinSize + 2, ACCENT_WARNING);
            }
            // Coin texture
            ResourceLocation headsTexture = new ResourceLocation(
                    "swells_marketplace", "textures/gui/heads_coin.png");
            gfx.m_280163_(headsTexture, headsX, coinY, 0, 0, coinSize, coinSize, coinSize, coinSize);
            gfx.m_280137_(this.f_96547_, "HEADS", headsX + coinSize / 2, coinY + coinSize + 5, headsHover ? ACCENT_WARNING : TEXT_PRIMARY);

            // Tails
            boolean tailsHover = mouseX >= tailsX && mouseX < tailsX + coinSize && mouseY >= coinY && mouseY < coinY + coinSize;
            if (tailsHover) {
                gfx.m_280509_(tailsX - 2, coinY - 2, tailsX + coinSize + 2, coinY + coinSize + 2, ACCENT_WARNING);
            }
            ResourceLocation tailsTexture = new ResourceLocation(
                    "swells_marketplace", "textures/gui/tails_coin.png");
            gfx.m_280163_(tailsTexture, tailsX, coinY, 0, 0, coinSize, coinSize, coinSize, coinSize);
            gfx.m_280137_(this.f_96547_, "TAILS", tailsX + coinSize / 2, coinY + coinSize + 5, tailsHover ? ACCENT_WARNING : TEXT_PRIMARY);

            // Store button positions
            flipHeadsBtn = new int[]{headsX, coinY, coinSize, coinSize};
            // These use the same {x, y, width, height} layout as the approve and decline boxes and
            // are read by the CHOOSING case of handleCoinFlipOverlayClick.
            flipTailsBtn = new int[]{tailsX, coinY, coinSize, coinSize};
        }
    }

    private void renderFlipActiveState(GuiGraphics gfx, int panelX, int panelY, int panelW, int panelH,
                                        SyncTradeSessionS2C.CoinFlipOverlayData overlay) {
        int centerX = panelX + panelW / 2;
        int centerY = panelY + panelH / 2;

        // Title
        gfx.m_280137_(this.f_96547_, "Coin Flip!", centerX, panelY + 15, ACCENT_WARNING);

        // Start animation if not started
        if (!coinFlipAnimStarted) {
            // Any resultSide other than HEADS, including null, lands the coin on TAILS.
            CoinFlipAnimWidget.Face finalFace = overlay.resultSide == CoinFlipOverlayState.CoinSide.HEADS
                    ? CoinFlipAnimWidget.Face.HEADS : CoinFlipAnimWidget.Face.TAILS;
            System.out.println("[COINFLIP ACTIVE] Starting animation! finalFace=" + finalFace + " resultSide=" + overlay.resultSide);
            coinFlipAnim.setPosition(centerX, centerY - 10);
            coinFlipAnim.setCoinSize(64);
            coinFlipAnim.setSpinDuration(3500);  // 3.5 seconds spinning
            coinFlipAnim.setHoldDuration(2500);  // 2.5 seconds to see the result
            coinFlipAnim.start(finalFace);
            // The flag is set right after start so later ACTIVE frames only render; the
            // status-change code clears it when a new flip must start.
            coinFlipAnimStarted = true;
            System.out.println("[COINFLIP ACTIVE] Animation started, isRunning=" + coinFlipAnim.isRunning() + " phase=" + coinFlipAnim.getPhase());
        }

        // Render animation - this will show the spinning coin
        coinFlipAnim.render(gfx, 0, 0, 0);
        // These values repeat the coin size and y given to the widget, so the caption sits 20
        // pixels below the coin's lower half.
        int coinSize = 64;
        int coinY = centerY - 10;

        // "Flipping..." text
        gfx.m_280137_(this.f_96547_, "Flipping...", centerX, coinY + coinSize / 2 + 20, TEXT_SECONDARY);
    }

    private void renderFlipResultState(GuiGraphics gfx, int panelX, int panelY, int panelW, int panelH,
                                        SyncTradeSessionS2C.CoinFlipOverlayData overlay, UUID myId,
                                        int mouseX, int mouseY) {
        int centerX = panelX + panelW / 2;
        int centerY = panelY + panelH / 2;

        // A null resultWinner counts as a loss for both players.
        boolean iWon = overlay.resultWinner != null && overlay.resultWinner.equals(myId);

        // Face the animation lands on
        CoinFlipAnimWidget.Face finalFace = overlay.resultSide == CoinFlipOverlayState.CoinSide.HEADS
                ? CoinFlipAnimWidget.Face.HEADS : CoinFlipAnimWidget.Face.TAILS;

        // This runs when RESULT arrives with no spin under way, for example straight from
        // CHOOSING, and then uses a 1200 ms spin. After a normal ACTIVE phase the flag is already
        // true and the longer spin keeps running.
        if (!coinFlipAnimStarted) {
            System.out.println("[COINFLIP DEBUG] Starting animation in RESULT state, finalFace=" + finalFace);
            coinFlipAnim.reset();
            coinFlipAnim.setPosition(centerX, centerY - 20);
            coinFlipAnim.setCoinSize(64);
            coinFlipAnim.setSpinDuration(1200);
            coinFlipAnim.setHoldDuration(2500);
            coinFlipAnim.start(finalFace);
            coinFlipAnimStarted = true;
            System.out.println("[COINFLIP DEBUG] Animation started, isRunning=" + coinFlipAnim.isRunning() + ", phase=" + coinFlipAnim.getPhase());
        }

        // Start the 3-second countdown when animation completes
        if (flipResultStartTime == 0 && !coinFlipAnim.isRunning()) {
            // The stamp is taken once, on the first frame the widget reports not running; the zero
            // test keeps later frames from moving it.
            flipResultStartTime = System.currentTimeMillis();
        }

        // Calculate remaining time for countdown
        long elapsed = flipResultStartTime > 0 ? (System.currentTimeMillis() - flipResultStartTime) : 0;
        // At 1500 ms elapsed, 3 - 1 = 2, which prints Closing in 2s. Before the stamp, elapsed is
        // 0 and the full 3 is computed but not shown.
        int secondsRemaining = Math.max(0, FLIP_RESULT_TIMEOUT_SECONDS - (int)(elapsed / 1000));

        // Auto-close after 3 seconds
        if (flipResultStartTime > 0 && elapsed >= FLIP_RESULT_TIMEOUT_SECONDS * 1000) {
            // Flip state is reset before closing so m_7379_ finds no running animation and a
            // reopened overlay starts clean.
            flipResultStartTime = 0;
            coinFlipAnimStarted = false;
            coinFlipAnim.reset();
            // This is the same close path ESC uses: it may send LeaveTradeC2S, clears the cache
            // and opens the market screen.
            this.m_7379_(); // Close the screen properly
            return;
        }

        // Result title (only show when animation is done)
        boolean animationDone = !coinFlipAnim.isRunning();
        // The title, winner line and status message all switch on animationDone, so nothing
        // announces the winner before the coin stops.
        if (animationDone) {
            String title = iWon ? "YOU WIN!" : "You Lose...";
            int titleColor = iWon ? ACCENT_SUCCESS : ACCENT_DANGER;
            gfx.m_280137_(this.f_96547_, title, centerX, panelY + 15, titleColor);
        } else {
            gfx.m_280137_(this.f_96547_, "Coin Flip!", centerX, panelY + 15, ACCENT_WARNING);
        }

        // Animation - this will render the spinning/landing coin
        int coinSize = 64;
        int coinY = centerY - 20;

        // Always render the animation widget if it's running
        if (coinFlipAnim.isRunning()) {
            System.out.println("[COINFLIP DEBUG] Rendering active animation, phase=" + coinFlipAnim.getPhase());
            coinFlipAnim.render(gfx, mouseX, mouseY, 0);
        } else {
            // Animation finished - show static result
            System.out.println("[COINFLIP DEBUG] Animation not running, showing static coin");
            // When the widget has stopped, a static texture of the result side is centred at
            // coinY, with its top-left corner at centerX - 32, coinY - 32 for the 64-pixel coin.
            boolean isHeads = overlay.resultSide == CoinFlipOverlayState.CoinSide.HEADS;
            ResourceLocation texture = isHeads
                    ? new ResourceLocation(
                    "swells_marketplace", "textures/gui/heads_coin.png")
                    : new ResourceLocation(
                    "swells_marketplace", "textures/gui/tails_coin.png");
            int x = centerX - coinSize / 2;
            int y = coinY - coinSize / 2;
            gfx.m_280163_(texture, x, y, 0, 0, coinSize, coinSize, coinSize, coinSize);
        }

        // "X wins!" text below coin (when animation is done)
        if (animationDone) {
            // Get actual winner name
            String winnerName;
            // The winner's name is looked up in the current session. An id other than listerId is
            // shown as joinerName, and missing data prints Winner.
            SyncTradeSessionS2C.SessionData currentSession = TradeSessionClientCache.getCurrentSession();
            if (currentSession != null && overlay.resultWinner != null) {
                if (overlay.resultWinner.equals(currentSession.listerId)) {
                    winnerName = currentSession.listerName;
                } else {
                    winnerName = currentSession.joinerName;
                }
            } else {
                winnerName = "Winner";
            }
            gfx.m_280137_(this.f_96547_, winnerName + " wins!", centerX, coinY + coinSize / 2 + 15, TEXT_SECONDARY);
        } else {
            gfx.m_280137_(this.f_96547_, "Flipping...", centerX, coinY + coinSize / 2 + 15, TEXT_SECONDARY);
        }

        // Status message at bottom (only when animation is done)
        int messageY = coinY + coinSize / 2 + 35;
        if (animationDone) {
            if (iWon) {
                gfx.m_280137_(this.f_96547_, "Items collected automatically!", centerX, messageY, ACCENT_SUCCESS);
            } else {
                gfx.m_280137_(this.f_96547_, "Better luck next time!", centerX, messageY, TEXT_SECONDARY);
            }
        }

        // Countdown text
        if (animationDone && flipResultStartTime > 0) {
            // The countdown text is shown only once the stamp exists, that is, after the animation
            // has stopped.
            gfx.m_280137_(this.f_96547_, "Closing in " + secondsRemaining + "s...", centerX, messageY + 15, TEXT_MUTED);
        }
    }

    // Button positions for coin flip interactions (stored during rendering)
    private int[] flipApproveBtn = null;
    /**
     * The overlay renderers fill these each time the receiver's buttons are drawn, and
     * handleCoinFlipOverlayClick reads them, checking for null before testing.
     */
    private int[] flipDeclineBtn = null;
    private int[] flipExitBtn = null;
    private int[] flipHeadsBtn = null;
    private int[] flipTailsBtn = null;

    private String getStateDisplay(SyncTradeSessionS2C.SessionData session) {
        // A switch expression over the enum must cover every constant, so adding a SessionState
        // makes this method and getStateColor fail to compile until cases are added.
        return switch (session.state) {
            case PREPARING -> "Preparing Trade";
            case NEGOTIATING -> "Negotiating";
            case LISTER_LOCKED -> "Seller Locked";
            case JOINER_LOCKED -> "Buyer Locked";
            case BOTH_LOCKED -> "Both Locked - Awaiting Decision";
            case COINFLIP_REQUESTED -> "Coin Flip Requested";
            case COINFLIP_CONFIRMED -> "Flipping...";
            case RESOLVING -> "Resolving...";
            case COMPLETED -> "Trade Completed!";
            case TERMINATED -> "Trade Terminated";
            case CLOSED -> "Trade Closed";
        };
    }

    private int getStateColor(SyncTradeSessionS2C.SessionData session) {
        return switch (session.state) {
            case PREPARING -> TEXT_MUTED;
            case NEGOTIATING -> TEXT_PRIMARY;
            case LISTER_LOCKED, JOINER_LOCKED -> ACCENT_WARNING;
            case BOTH_LOCKED -> ACCENT_SUCCESS;
            case COINFLIP_REQUESTED -> ACCENT_WARNING;
            case COINFLIP_CONFIRMED, RESOLVING -> ACCENT_SUCCESS;
            case COMPLETED -> ACCENT_SUCCESS;
            case TERMINATED -> ACCENT_DANGER;
            case CLOSED -> TEXT_MUTED;
        };
    }

    /**
     * Renders the deposit items popup overlay.
     */
    private void renderDepositPopup(GuiGraphics gfx, int mouseX, int mouseY) {
        // Use Z-layer for popup
        gfx.m_280168_().m_85836_();
        // Z_DEPOSIT_POPUP sits below Z_QUANTITY_POPUP, so the quantity popup would cover this one;
        // the push here is balanced by the pop at the end.
        gfx.m_280168_().m_252880_(0, 0, Z_DEPOSIT_POPUP);

        // Background overlay
        gfx.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xE0000000);

        // Popup dimensions
        int popupW = 200;
        int popupH = 180;
        int popupX = (this.f_96543_ - popupW) / 2;
        // The 200 by 180 box is centred; for f_96543_ 480 and f_96544_ 270 it sits at (140, 45).
        // m_6375_, handleDepositPopupClick and m_6050_ rebuild these numbers.
        int popupY = (this.f_96544_ - popupH) / 2;

        // Popup background
        gfx.m_280509_(popupX, popupY, popupX + popupW, popupY + popupH, PANEL_BG);
        drawPanelBorder(gfx, popupX, popupY, popupW, popupH, PANEL_BORDER);

        // Title
        gfx.m_280137_(this.f_96547_, "Deposit Items to Market", popupX + popupW / 2, popupY + 8, TEXT_PRIMARY);

        // Instruction
        gfx.m_280056_(this.f_96547_, "Click items to deposit", popupX + 8, popupY + 22, TEXT_MUTED, false);

        // Close button (X)
        int closeBtnX = popupX + popupW - 18;
        int closeBtnY = popupY + 4;
        // The close box is 14 pixels square, 18 pixels in from the right edge, and turns red only
        // under the pointer.
        boolean closeHovered = mouseX >= closeBtnX && mouseX < closeBtnX + 14 && mouseY >= closeBtnY && mouseY < closeBtnY + 14;
        gfx.m_280509_(closeBtnX, closeBtnY, closeBtnX + 14, closeBtnY + 14, closeHovered ? BTN_DANGER : SLOT_BG);
        gfx.m_280137_(this.f_96547_, "X", closeBtnX + 7, closeBtnY + 3, TEXT_PRIMARY);

        // Get player inventory items
        List<ItemStack> playerItems = new ArrayList<>();
        // Only the first 36 inventory slots are scanned and empty ones are skipped, so a grid
        // cell's position is its rank among the non-empty slots. handleDepositPopupClick rebuilds
        // the same list to map a clicked cell back to a slot index.
        for (int i = 0; i < 36; i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_()) {
                playerItems.add(stack);
            }
        }

        // Inventory grid
        int gridX = popupX + 8;
        int gridY = popupY + 38;
        int gridW = popupW - 16;
        // The grid is 184 by 130. Nine 20-pixel columns use 182 pixels, and (130 - 4) / 20 gives 6
        // visible rows, while 36 items fill at most 4 rows.
        int gridH = popupH - 50;

        gfx.m_280509_(gridX, gridY, gridX + gridW, gridY + gridH, SLOT_BG);
        drawPanelBorder(gfx, gridX, gridY, gridW, gridH, SLOT_BORDER);

        // Calculate grid dimensions
        int padding = 2;
        int slotsPerRow = 9;
        int visibleRows = (gridH - 4) / (SLOT_SIZE + padding);
        int totalRows = (int) Math.ceil((double) playerItems.size() / slotsPerRow);

        // Render items
        int slotY = gridY + 2;
        for (int row = 0; row < Math.min(visibleRows, totalRows - depositPopupScroll); row++) {
            for (int col = 0; col < slotsPerRow; col++) {
                // This is the same row-major indexing as the market grid, with nine cells per row.
                int idx = (row + depositPopupScroll) * slotsPerRow + col;
                if (idx >= playerItems.size()) break;

                int slotX = gridX + 2 + col * (SLOT_SIZE + padding);
                boolean slotHovered = mouseX >= slotX && mouseX < slotX + SLOT_SIZE && mouseY >= slotY && mouseY < slotY + SLOT_SIZE;

                int slotBg = slotHovered ? SLOT_HOVER : CHAT_INPUT_BG;
                gfx.m_280509_(slotX, slotY, slotX + SLOT_SIZE, slotY + SLOT_SIZE, slotBg);
                drawPanelBorder(gfx, slotX, slotY, SLOT_SIZE, SLOT_SIZE, SLOT_BORDER);

                ItemStack stack = playerItems.get(idx);
                if (!stack.m_41619_()) {
                    gfx.m_280480_(stack, slotX + 1, slotY + 1);
                    if (stack.m_41613_() > 1) {
                        String count = String.valueOf(stack.m_41613_());
                        PoseStack pose = gfx.m_280168_();
                        pose.m_85836_();
                        pose.m_252880_(0, 0, Z_ITEM_QUANTITY);
                        gfx.m_280056_(this.f_96547_, count,
                                slotX + SLOT_SIZE - this.f_96547_.m_92895_(count) - 1, slotY + SLOT_SIZE - 9,
                                TEXT_PRIMARY, true);
                        pose.m_85849_();
                    }
                }
            }
            slotY += SLOT_SIZE + padding;
        }

        // Scroll indicators
        if (totalRows > visibleRows) {
            int scrollY = gridY + 2;
            int scrollH = gridH - 4;
            int thumbH = Math.max(10, (scrollH * visibleRows) / totalRows);
            int thumbY = scrollY + ((scrollH - thumbH) * depositPopupScroll) / Math.max(1, totalRows - visibleRows);
            gfx.m_280509_(gridX + gridW - 4, scrollY, gridX + gridW - 1, scrollY + scrollH, 0x40FFFFFF);
            gfx.m_280509_(gridX + gridW - 4, thumbY, gridX + gridW - 1, thumbY + thumbH, 0x80FFFFFF);
        }

        // Render tooltip if hovering over an item
        if (mouseX >= gridX && mouseX < gridX + gridW && mouseY >= gridY && mouseY < gridY + gridH) {
            // The cell is found arithmetically: a pointer 45 pixels right of gridX gives (45 - 2)
            // / 20 = column 2, and the scroll offset is added to the row.
            int col = (mouseX - gridX - 2) / (SLOT_SIZE + padding);
            int row = (mouseY - gridY - 2) / (SLOT_SIZE + padding) + depositPopupScroll;
            int idx = row * slotsPerRow + col;
            // Rejects columns past the ninth, rows past the visible ones and indices past the last
            // item, so a pointer over an empty trailing cell shows no tooltip.
            if (col < slotsPerRow && row - depositPopupScroll < visibleRows && idx >= 0 && idx < playerItems.size()) {
                ItemStack stack = playerItems.get(idx);
                if (!stack.m_41619_()) {
                    gfx.m_280153_(this.f_96547_, stack, mouseX, mouseY);
                }
            }
        }

        // Restore pose stack
        gfx.m_280168_().m_85849_();
    }

    /**
     * Shows the quantity selection popup for an item.
     */
    private void showQuantityPopup(ItemStack stack, int slot, boolean fromMarket) {
        this.showingQuantityPopup = true;
        this.quantityPopupStack = stack.m_41777_();
        // slot is a market inventory slot index from findSourceSlotFor, not the grid position, and
        // it is sent unchanged in DepositToOfferC2S.
        this.quantityPopupSlot = slot;
        this.quantityPopupFromMarket = fromMarket;
        // The input starts at the full count, so confirming without typing deposits the whole
        // stack; a 32-stack opens showing 32 with / 32 beside it.
        this.quantityInput = String.valueOf(stack.m_41613_());
        this.quantityMax = stack.m_41613_();
    }

    /**
     * Renders the quantity selection popup.
     */
    private void renderQuantityPopup(GuiGraphics gfx, int mouseX, int mouseY) {
        // Use Z-layer for quantity popup (stacked above deposit)
        gfx.m_280168_().m_85836_();
        // Uses Z_QUANTITY_POPUP, above the deposit popup layer, and darkens everything beneath it
        // again.
        gfx.m_280168_().m_252880_(0, 0, Z_QUANTITY_POPUP);

        // Background overlay (darken behind quantity popup)
        gfx.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xE0000000);

        // Popup dimensions
        int popupW = 160;
        int popupH = 100;
        int popupX = (this.f_96543_ - popupW) / 2;
        // A 160 by 100 box is centred on the screen; handleQuantityPopupClick rebuilds the same
        // box for its hit tests.
        int popupY = (this.f_96544_ - popupH) / 2;

        // Popup background
        gfx.m_280509_(popupX, popupY, popupX + popupW, popupY + popupH, PANEL_BG);
        drawPanelBorder(gfx, popupX, popupY, popupW, popupH, PANEL_BORDER);

        // Title
        gfx.m_280137_(this.f_96547_, "Select Quantity", popupX + popupW / 2, popupY + 8, TEXT_PRIMARY);

        // Item icon and name
        int itemY = popupY + 24;
        gfx.m_280480_(quantityPopupStack, popupX + 8, itemY);

        // Item name
        String itemName = quantityPopupStack.m_41786_().getString();
        // Names wider than popupW - 35 are cut to popupW - 45 with dots appended, keeping clear of
        // the icon at the left, which starts at +8 while the name starts at +28.
        if (this.f_96547_.m_92895_(itemName) > popupW - 35) {
            itemName = this.f_96547_.m_92834_(itemName, popupW - 45) + "...";
        }
        gfx.m_280056_(this.f_96547_, itemName, popupX + 28, itemY + 4, TEXT_PRIMARY, false);

        // Quantity input box
        int inputY = popupY + 48;
        int inputW = popupW - 16;
        gfx.m_280509_(popupX + 8, inputY, popupX + 8 + inputW, inputY + 16, SLOT_BG);
        drawPanelBorder(gfx, popupX + 8, inputY, inputW, 16, SLOT_BORDER);

        // An underscore follows the digits as a cursor; only digits reach quantityInput, through
        // m_5534_.
        gfx.m_280056_(this.f_96547_, quantityInput + "_", popupX + 12, inputY + 4, TEXT_PRIMARY, false);

        // Max quantity indicator
        gfx.m_280056_(this.f_96547_, "/ " + quantityMax, popupX + 8 + inputW - this.f_96547_.m_92895_("/ " + quantityMax) - 4, inputY + 4, TEXT_MUTED, false);

        // Buttons
        int btnY = popupY + popupH - 26;
        int btnW = 50;
        int btnSpacing = 10;
        int totalBtnW = btnW * 2 + btnSpacing;
        // Two 50-pixel buttons and a 10-pixel gap make 110 pixels, so the pair starts 25 pixels
        // into the popup and sits 26 pixels above its bottom.
        int btnStartX = popupX + (popupW - totalBtnW) / 2;

        // Cancel button
        boolean cancelHovered = mouseX >= btnStartX && mouseX < btnStartX + btnW && mouseY >= btnY && mouseY < btnY + 18;
        gfx.m_280509_(btnStartX, btnY, btnStartX + btnW, btnY + 18, cancelHovered ? BTN_DANGER_HOVER : BTN_DANGER);
        gfx.m_280137_(this.f_96547_, "Cancel", btnStartX + btnW / 2, btnY + 5, TEXT_PRIMARY);

        // Confirm button
        int confirmX = btnStartX + btnW + btnSpacing;
        boolean confirmHovered = mouseX >= confirmX && mouseX < confirmX + btnW && mouseY >= btnY && mouseY < btnY + 18;
        gfx.m_280509_(confirmX, btnY, confirmX + btnW, btnY + 18, confirmHovered ? BTN_SUCCESS_HOVER : BTN_SUCCESS);
        gfx.m_280137_(this.f_96547_, "Confirm", confirmX + btnW / 2, btnY + 5, TEXT_PRIMARY);

        // Restore pose stack
        gfx.m_280168_().m_85849_();
    }

    /**
     * Renders the lock confirmation popup for buyer.
     */
    private void renderLockConfirmPopup(GuiGraphics gfx, int mouseX, int mouseY) {
        // Use Z-layer for popup
        gfx.m_280168_().m_85836_();
        // The confirm popup reuses the quantity popup's Z layer. m_6375_ consumes every click
        // while either popup is open, so one cannot be opened from the other.
        gfx.m_280168_().m_252880_(0, 0, Z_QUANTITY_POPUP);

        // Background overlay
        gfx.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xE0000000);

        // Popup dimensions
        int popupW = 180;
        int popupH = 80;
        int popupX = (this.f_96543_ - popupW) / 2;
        int popupY = (this.f_96544_ - popupH) / 2;

        // Popup background
        gfx.m_280509_(popupX, popupY, popupX + popupW, popupY + popupH, PANEL_BG);
        drawPanelBorder(gfx, popupX, popupY, popupW, popupH, PANEL_BORDER);

        // Title
        gfx.m_280137_(this.f_96547_, "Lock Your Offer?", popupX + popupW / 2, popupY + 10, TEXT_PRIMARY);

        // Message
        gfx.m_280137_(this.f_96547_, "Are you sure you want to lock?", popupX + popupW / 2, popupY + 28, TEXT_MUTED);

        // Buttons
        int btnY = popupY + popupH - 28;
        int btnW = 50;
        int btnSpacing = 20;
        int totalBtnW = btnW * 2 + btnSpacing;
        // Two 50-pixel buttons with a 20-pixel gap take 120 pixels and start 30 pixels into the
        // 180-wide box; handleLockConfirmPopupClick uses the same numbers.
        int btnStartX = popupX + (popupW - totalBtnW) / 2;

        // No button
        boolean noHovered = mouseX >= btnStartX && mouseX < btnStartX + btnW && mouseY >= btnY && mouseY < btnY + 18;
        gfx.m_280509_(btnStartX, btnY, btnStartX + btnW, btnY + 18, noHovered ? BTN_DANGER_HOVER : BTN_DANGER);
        gfx.m_280137_(this.f_96547_, "No", btnStartX + btnW / 2, btnY + 5, TEXT_PRIMARY);

        // Yes button
        int yesX = btnStartX + btnW + btnSpacing;
        boolean yesHovered = mouseX >= yesX && mouseX < yesX + btnW && mouseY >= btnY && mouseY < btnY + 18;
        gfx.m_280509_(yesX, btnY, yesX + btnW, btnY + 18, yesHovered ? BTN_SUCCESS_HOVER : BTN_SUCCESS);
        gfx.m_280137_(this.f_96547_, "Yes", yesX + btnW / 2, btnY + 5, TEXT_PRIMARY);

        // Restore pose stack
        gfx.m_280168_().m_85849_();
    }

    /**
     * Renders the trade completion countdown overlay.
     */
    private void renderTradeCompleteCountdown(GuiGraphics gfx) {
        long elapsedMs = System.currentTimeMillis() - tradeCompletedTime;
        // Nothing is shown during the first second
        if (elapsedMs < 1000) {
            return;
        }

        // Seconds are counted from the end of that first second. At 3500 ms elapsed, (3500 - 1000)
        // / 1000 = 2 and 3 seconds remain; the screen closes at 6000 ms.
        long countdownElapsed = (elapsedMs - 1000) / 1000;
        int remaining = TRADE_COMPLETE_COUNTDOWN_SECONDS - (int) countdownElapsed;

        if (remaining <= 0) {
            // Auto-close the screen
            this.m_7379_();
            // Returning right after the close skips drawing over a screen that has just been
            // replaced.
            return;
        }

        // Use Z-layer for completion overlay (highest)
        PoseStack pose = gfx.m_280168_();
        pose.m_85836_();
        // 600 is above every named Z constant, so the completion overlay covers the coin flip
        // overlay too.
        pose.m_252880_(0, 0, 600); // Above most elements

        // Semi-transparent background
        gfx.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xC0000000);

        // "ACCEPTED" text in large scale
        String acceptedText = "ACCEPTED";
        pose.m_85836_();
        pose.m_252880_(this.f_96543_ / 2.0f, this.f_96544_ / 2.0f - 40, 0);
        // Translating to the point and then scaling by 3 draws text centred at 0,0 three times
        // larger around that point; the inner push and pop keep the scale off the lines below.
        pose.m_85841_(3.0f, 3.0f, 1.0f);
        gfx.m_280137_(this.f_96547_, acceptedText, 0, 0, ACCENT_SUCCESS);
        pose.m_85849_();

        // Countdown text
        String closingText = "Closing Trade";
        gfx.m_280137_(this.f_96547_, closingText, this.f_96543_ / 2, this.f_96544_ / 2 + 5, TEXT_PRIMARY);

        // Seconds remaining
        String countdownText = "in " + remaining + " seconds...";
        gfx.m_280137_(this.f_96547_, countdownText, this.f_96543_ / 2, this.f_96544_ / 2 + 20, TEXT_MUTED);

        // Restore pose stack
        pose.m_85849_();
    }

    /**
     * Gets the player's market inventory items for display.
     */
    private List<ItemStack> getMarketInventory() {
        List<ItemStack> items = new ArrayList<>();
        // Only non-empty slots are collected, so list positions are compact and differ from slot
        // numbers whenever a slot is empty; findSourceSlotFor maps them back.
        if (MarketInventoryAttachment.hasMarketInventory(player)) {
            MarketInventoryCapability marketInv = MarketInventoryAttachment.getMarketInventory(player);
            for (int i = 0; i < marketInv.getSlots(); i++) {
                ItemStack stack = marketInv.getStackInSlot(i);
                if (!stack.m_41619_()) {
                    items.add(stack.m_41777_());
                }
            }
        }
        return items;
    }

    /**
     * Result of finding a source slot for a market item.
     */
    private static class InventorySlotResult {
        /**
         * slot is an index into the market inventory capability; isMarketInventory is sent along
         * with DepositToOfferC2S.
         */
        final int slot;
        final boolean isMarketInventory;
        InventorySlotResult(int slot, boolean isMarketInventory) {
            this.slot = slot;
            this.isMarketInventory = isMarketInventory;
        }
    }

    /**
     * Finds the market inventory slot holding the item at the given display index.
     * @return null if not found, or InventorySlotResult with slot and whether it's from market inventory
     */
    private InventorySlotResult findSourceSlotFor(int displayIndex) {
        // Walks the market slots in the same order as getMarketInventory, counting non-empty ones;
        // for slots [A, empty, B, C], display index 1 is slot 2. Without a market inventory, or
        // past the last item, it returns null.
        if (MarketInventoryAttachment.hasMarketInventory(player)) {
            MarketInventoryCapability marketInv = MarketInventoryAttachment.getMarketInventory(player);
            // Count non-empty slots in market inventory to find the Nth item
            int itemCount = 0;
            for (int i = 0; i < marketInv.getSlots(); i++) {
                if (!marketInv.getStackInSlot(i).m_41619_()) {
                    if (itemCount == displayIndex) {
                        // Every result produced here marks a market inventory source.
                        return new InventorySlotResult(i, true); // isMarketInventory = true
                    }
                    itemCount++;
                }
            }
        }
        return null;
    }

    // ============================================================
    // INPUT HANDLING
    // ============================================================

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        SyncTradeSessionS2C.SessionData session = TradeSessionClientCache.getCurrentSession();
        // With no cached session, all clicks go straight to the superclass.
        if (session == null) {
            return super.m_6375_(mouseX, mouseY, button);
        }

        int mx = (int) mouseX;
        int my = (int) mouseY;

        // If coin flip overlay is active, handle coin flip clicks first
        SyncTradeSessionS2C.CoinFlipOverlayData flipOverlay = session.coinFlipOverlay;
        // Priority is fixed: the coin flip overlay first, then the quantity popup, the lock
        // confirm popup and the deposit popup. Each consumes every click while shown, before any
        // column control is tested.
        if (flipOverlay != null && flipOverlay.isActive()) {
            // Handle coin flip specific button clicks
            if (handleCoinFlipOverlayClick(flipOverlay, mx, my)) {
                return true;
            }
            // Consume all clicks when coin flip overlay is active to prevent interaction with trade UI
            return true;
        }

        // If quantity popup is showing, handle its clicks (highest priority)
        if (showingQuantityPopup) {
            if (handleQuantityPopupClick(mx, my)) {
                return true;
            }
            return true; // Consume any click when popup is showing
        }

        // If lock confirm popup is showing, handle its clicks
        if (showingLockConfirmPopup) {
            if (handleLockConfirmPopupClick(mx, my)) {
                return true;
            }
            return true; // Consume any click when popup is showing
        }

        // If deposit popup is showing, handle its clicks before any other UI
        if (showingDepositPopup) {
            // Check popup click handling first
            if (handleDepositPopupClick(mx, my)) {
                return true;
            }
            // Check if clicked inside popup bounds (consume the click)
            int popupW = 200;
            int popupH = 180;
            int popupX = (this.f_96543_ - popupW) / 2;
            int popupY = (this.f_96544_ - popupH) / 2;
            // Clicks inside the deposit popup that hit nothing are swallowed. A click anywhere
            // outside closes the popup and is also consumed, so it never reaches the controls
            // behind.
            if (mx >= popupX && mx <= popupX + popupW && my >= popupY && my <= popupY + popupH) {
                return true;
            }
            // Clicked outside popup - close it
            showingDepositPopup = false;
            return true;
        }

        // Close button
        int closeBtnSize = 20;
        int closeBtnX = panelX + panelW - closeBtnSize - 8;
        int closeBtnY = panelY + 6;
        if (mx >= closeBtnX && mx < closeBtnX + closeBtnSize && my >= closeBtnY && my < closeBtnY + closeBtnSize) {
            // cancelPressed is set before closing so m_7379_ skips its own LeaveTradeC2S and the
            // server receives a single leave message.
            cancelPressed = true;
            NetworkHandler.sendToServer(new LeaveTradeC2S());
            this.m_7379_();
            return true;
        }

        // Kick button for lister to remove joiner
        if (TradeSessionClientCache.isLister() && session.state == TradeSession.SessionState.NEGOTIATING) {
            int kickBtnX = rightColX + rightColW - 70;
            int kickBtnY = offerAreaY + 5;
            int kickBtnSize = 12;
            if (mx >= kickBtnX && mx < kickBtnX + kickBtnSize && my >= kickBtnY && my < kickBtnY + kickBtnSize) {
                // The kick packet carries the session id; the box and conditions match the K
                // button drawn by renderBuyerColumn.
                NetworkHandler.sendToServer(new KickBuyerFromTradeC2S(session.sessionId));
                return true;
            }
        }

        // Center control buttons
        int btnY = offerAreaY + 58;
        // These button numbers duplicate renderControlButtons and must match them, or clicks land
        // beside the drawn buttons.
        int btnW = 50;
        int btnH = 22;
        int btnSpacing = 6;
        int totalBtnW = btnW * 3 + btnSpacing * 2;
        int startX = centerColX + (centerColW - totalBtnW) / 2;

        boolean isLister = TradeSessionClientCache.isLister();
        boolean ownOfferLocked = isLister ? session.listerOfferLocked : session.joinerOfferLocked;
        TradeSession.SessionState state = session.state;

        // Check if we're the coin flip receiver
        UUID myId = this.f_96541_.f_91074_.m_20148_();
        // Only the receiver flag is needed here, since the requester's Waiting button has no click
        // action.
        boolean isCoinflipReceiver = session.coinflipRequesterId != null &&
                !session.coinflipRequesterId.equals(myId);

        // Handle flip button in COINFLIP_REQUESTED state
        if (state == TradeSession.SessionState.COINFLIP_REQUESTED) {
            // Receiver can click flip button to confirm
            int centerBtnX = startX + btnW + btnSpacing;
            if (mx >= centerBtnX && mx < centerBtnX + btnW && my >= btnY && my < btnY + btnH) {
                // A click here from any other client falls through to the withdraw, deposit and
                // chat checks below.
                if (isCoinflipReceiver) {
                    approvePressed = true;
                    NetworkHandler.sendToServer(new AcceptCoinflipC2S());
                    return true;
                }
            }
        }
        else if (state == TradeSession.SessionState.BOTH_LOCKED) {
            // Both offers locked: lister sees Decline, Flip, Accept; joiner only Flip
            boolean flipRequested = session.coinflipRequesterId != null;
            // This is the same three-way split as the renderer: the other side's request makes
            // Flip an accept, no request sends a new one, and an own pending request does nothing.
            boolean iAmRequester = flipRequested && session.coinflipRequesterId.equals(myId);
            boolean otherRequested = flipRequested && !iAmRequester;

            if (isLister) {
                // Decline button
                int declineBtnX = startX;
                // The Decline, Flip and Accept boxes use the same startX slots as the lister's
                // drawn row.
                if (mx >= declineBtnX && mx < declineBtnX + btnW && my >= btnY && my < btnY + btnH) {
                    declinePressed = true;
                    NetworkHandler.sendToServer(new DeclineTradeC2S());
                    return true;
                }

                // Flip button (Coinflip)
                int flipBtnX = startX + btnW + btnSpacing;
                if (mx >= flipBtnX && mx < flipBtnX + btnW && my >= btnY && my < btnY + btnH) {
                    if (otherRequested) {
                        // Other player requested - this acts as accept
                        coinflipPressed = true;
                        NetworkHandler.sendToServer(new AcceptCoinflipC2S());
                        return true;
                    } else if (!iAmRequester && !flipRequested) {
                        // No one requested - send coinflip request
                        coinflipPressed = true;
                        NetworkHandler.sendToServer(new RequestCoinflipC2S());
                        return true;
                    }
                    // If iAmRequester, button shows "Pending" and does nothing
                }

                // Accept button
                int acceptBtnX = startX + (btnW + btnSpacing) * 2;
                if (mx >= acceptBtnX && mx < acceptBtnX + btnW && my >= btnY && my < btnY + btnH) {
                    approvePressed = true;
                    NetworkHandler.sendToServer(new AcceptTradeC2S());
                    return true;
                }
            } else {
                // Joiner: only flip button
                int centerBtnX = centerColX + (centerColW - btnW) / 2;
                // The joiner's box is the centred one drawn by renderControlButtons, not the
                // middle of the three-slot row.
                if (mx >= centerBtnX && mx < centerBtnX + btnW && my >= btnY && my < btnY + btnH) {
                    if (otherRequested) {
                        // Lister requested - this acts as accept
                        coinflipPressed = true;
                        NetworkHandler.sendToServer(new AcceptCoinflipC2S());
                        return true;
                    } else if (!iAmRequester && !flipRequested) {
                        // No one requested - send coinflip request
                        coinflipPressed = true;
                        NetworkHandler.sendToServer(new RequestCoinflipC2S());
                        return true;
                    }
                    // If iAmRequester, button shows "Pending" and does nothing
                }
            }
        }
        else if (state == TradeSession.SessionState.NEGOTIATING ||
                 state == TradeSession.SessionState.LISTER_LOCKED ||
                 state == TradeSession.SessionState.JOINER_LOCKED) {
            // Lock/Unlock button
            int lockBtnX = centerColX + (centerColW - btnW) / 2;

            // Lock/Unlock clicks are tested only in the three negotiation states, and canLock and
            // canUnlock are recomputed from the current session rather than taken from the last
            // frame.
            if (mx >= lockBtnX && mx < lockBtnX + btnW && my >= btnY && my < btnY + btnH) {
                boolean isListerForLock = TradeSessionClientCache.isLister();
                // Buyer can lock only after the lister has locked
                boolean buyerCanLock = isListerForLock || session.listerOfferLocked;
                // Locking needs an unlocked, non-empty own offer and, for the joiner, a locked
                // lister offer.
                boolean canLock = !ownOfferLocked && !TradeSessionClientCache.getOwnOffer().isEmpty() &&
                        buyerCanLock;
                boolean canUnlock = ownOfferLocked;

                if (canLock) {
                    coinflipPressed = true;
                    // Show confirmation popup for buyer locking
                    if (!isListerForLock) {
                        // The joiner's lock goes through the confirmation popup, and
                        // LockOfferC2S(true) is sent only from its Yes button; the lister's lock
                        // is sent at once.
                        showingLockConfirmPopup = true;
                    } else {
                        // Lister locks directly without confirmation
                        NetworkHandler.sendToServer(new LockOfferC2S(true));
                    }
                    return true;
                } else if (canUnlock) {
                    coinflipPressed = true;
                    // Unlocking needs no confirmation and sends LockOfferC2S(false).
                    NetworkHandler.sendToServer(new LockOfferC2S(false));
                    return true;
                }
                // If neither, button is disabled - do nothing
            }
        }

        // Withdraw item buttons - only when session allows modifications
        boolean isListerForWithdraw = TradeSessionClientCache.isLister();
        boolean ownOfferLockedForWithdraw = isListerForWithdraw ? session.listerOfferLocked : session.joinerOfferLocked;
        // Withdrawing and depositing are allowed only when the own offer is unlocked and the
        // session is outside the locked, flip and ended states listed.
        boolean canModifyOffer = !ownOfferLockedForWithdraw &&
                session.state != TradeSession.SessionState.BOTH_LOCKED &&
                session.state != TradeSession.SessionState.COINFLIP_REQUESTED &&
                session.state != TradeSession.SessionState.COINFLIP_CONFIRMED &&
                session.state != TradeSession.SessionState.RESOLVING &&
                session.state != TradeSession.SessionState.COMPLETED &&
                session.state != TradeSession.SessionState.CLOSED;

        if (canModifyOffer) {
            int offerX = TradeSessionClientCache.isLister() ? leftColX + 4 : rightColX + 4;
            int offerW = TradeSessionClientCache.isLister() ? leftColW - 8 : rightColW - 8;
            int offerContentY = offerAreaY + 24;
            int offerContentH = offerAreaH - 28;

            List<SyncTradeSessionS2C.OfferItem> ourItems = TradeSessionClientCache.getOwnOffer();
            int itemH = 20;
            int itemY = offerContentY + 4;
            // This is the same row walk as renderOfferItems over the own list, starting at this
            // role's scroll offset. i is the absolute list index sent to the server, so with
            // scroll 3 the second visible row withdraws index 4.
            for (int i = isListerForWithdraw ? leftOfferScroll : rightOfferScroll; i < ourItems.size() && itemY + itemH <= offerContentY + offerContentH - 4; i++) {
                int btnX = offerX + offerW - 18;
                int withdrawBtnY = itemY + 3;
                if (mx >= btnX && mx < btnX + 14 && my >= withdrawBtnY && my < withdrawBtnY + 14) {
                    NetworkHandler.sendToServer(new WithdrawFromOfferC2S(i));
                    return true;
                }
                itemY += itemH;
            }
        }

        // Deposit items button - only when offer is not locked and session allows modifications
        if (canModifyOffer) {
            int invX = TradeSessionClientCache.isLister() ? leftColX + 4 : rightColX + 4;
            int invW = TradeSessionClientCache.isLister() ? leftColW - 8 : rightColW - 8;
            int depositBtnW = 70;
            int depositBtnH = 10;
            // The box rebuilt from invAreaY - 1 matches the Deposit Items button drawn by
            // renderInventorySection.
            int depositBtnX = invX + invW - depositBtnW;
            int depositBtnY = invAreaY - 1;
            if (mx >= depositBtnX && mx < depositBtnX + depositBtnW && my >= depositBtnY && my < depositBtnY + depositBtnH) {
                // Opening or closing resets the popup scroll to the top.
                showingDepositPopup = !showingDepositPopup;
                depositPopupScroll = 0;
                return true;
            }

            // Click an inventory item to add it to the offer
            int gridY = invAreaY + 12;
            int gridH = invAreaH - 12;
            // The grid area excludes a 2-pixel margin, so clicks on the frame do not scan slots.
            if (mx >= invX + 2 && mx < invX + invW - 2 && my >= gridY + 2 && my < gridY + gridH - 2) {
                // Check if clicking on an item to show quantity popup
                List<ItemStack> invItems = getMarketInventory();
                int padding = 2;
                int visibleRows = (gridH - 4) / (SLOT_SIZE + padding);
                int slotY = gridY + 2;
                for (int row = 0; row < visibleRows; row++) {
                    for (int col = 0; col < SLOTS_PER_ROW; col++) {
                        // This is the same display index as renderInventorySection: row plus
                        // ownInvScroll, times five, plus column.
                        int idx = (row + ownInvScroll) * SLOTS_PER_ROW + col;
                        if (idx >= invItems.size()) break;
                        int slotX = invX + 2 + col * (SLOT_SIZE + padding);
                        if (mx >= slotX && mx < slotX + SLOT_SIZE && my >= slotY && my < slotY + SLOT_SIZE) {
                            ItemStack stack = invItems.get(idx);
                            if (!stack.m_41619_()) {
                                // Find the source slot in the market inventory for this item
                                InventorySlotResult result = findSourceSlotFor(idx);
                                if (result != null) {
                                    // Show quantity popup for stacks > 1
                                    if (stack.m_41613_() > 1) {
                                        showQuantityPopup(stack, result.slot, result.isMarketInventory);
                                    } else {
                                        // Deposit single item directly
                                        NetworkHandler.sendToServer(new DepositToOfferC2S(result.slot, 1, result.isMarketInventory));
                                    }
                                    return true;
                                }
                            }
                        }
                    }
                    slotY += SLOT_SIZE + padding;
                }
            }
        }

        // Chat input field - calculate chatY for click detection
        int chatY = offerAreaY + 88;
        // The input box position is recomputed from the renderer's numbers as chatY + 12 +
        // messagesH + 4, which is 154 + 12 + 46 + 4 = 216 in the layout example.
        int chatH = invAreaY + invAreaH - chatY - 4;
        int inputH = 18;
        int messagesH = chatH - inputH - 6;
        int inputY = chatY + 12 + messagesH + 4;
        if (mx >= centerColX && mx < centerColX + centerColW && my >= inputY && my < inputY + inputH) {
            // Focusing consumes the click; any click that reaches the end of this method unfocuses
            // chat before falling through to the superclass.
            chatFocused = true;
            return true;
        }

        // Click outside chat = unfocus
        chatFocused = false;

        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // All four pressed flags are cleared on any release, wherever the pointer is, so shading
        // never sticks.
        cancelPressed = false;
        declinePressed = false;
        coinflipPressed = false;
        approvePressed = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Finds a slot in the player's main inventory containing an identical item stack.
     */
    private int findInventorySlotFor(ItemStack target) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (ItemStack.m_150942_(stack, target)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Handles clicks on the coin flip overlay buttons.
     */
    private boolean handleCoinFlipOverlayClick(SyncTradeSessionS2C.CoinFlipOverlayData overlay,
                                                int mx, int my) {
        // Case 1: REQUESTED state - receiver can approve/decline
        if (overlay.status == CoinFlipOverlayState.Status.REQUESTED) {
            UUID myId = player.m_20148_();
            // Only the overlay's requestedTo player may approve or decline, and only once the
            // buttons have been drawn and stored.
            boolean iAmReceiver = overlay.requestedTo != null && overlay.requestedTo.equals(myId);

            if (iAmReceiver && flipApproveBtn != null && flipDeclineBtn != null) {
                // Check approve button
                if (mx >= flipApproveBtn[0] && mx < flipApproveBtn[0] + flipApproveBtn[2] &&
                    my >= flipApproveBtn[1] && my < flipApproveBtn[1] + flipApproveBtn[3]) {
                    approvePressed = true;
                    // Approve sends AcceptCoinflipC2S, the same packet as the Flip! button in the
                    // control row.
                    NetworkHandler.sendToServer(new AcceptCoinflipC2S());
                    return true;
                }
                // Check decline button
                if (mx >= flipDeclineBtn[0] && mx < flipDeclineBtn[0] + flipDeclineBtn[2] &&
                    my >= flipDeclineBtn[1] && my < flipDeclineBtn[1] + flipDeclineBtn[3]) {
                    NetworkHandler.sendToServer(new DeclineCoinflipC2S());
                    return true;
                }
            }
        }

        // Case 2: CHOOSING state - receiver picks Heads or Tails
        if (overlay.status == CoinFlipOverlayState.Status.CHOOSING) {
            UUID myId = player.m_20148_();
            boolean iAmReceiver = overlay.requestedTo != null && overlay.requestedTo.equals(myId);

            if (iAmReceiver && flipHeadsBtn != null && flipTailsBtn != null) {
                // Check heads button
                if (mx >= flipHeadsBtn[0] && mx < flipHeadsBtn[0] + flipHeadsBtn[2] &&
                    my >= flipHeadsBtn[1] && my < flipHeadsBtn[1] + flipHeadsBtn[3]) {
                    // Heads and tails are tested against the rectangles stored by
                    // renderFlipChoosingState.
                    NetworkHandler.sendToServer(new ChooseCoinflipSideC2S(
                            CoinFlipOverlayState.CoinSide.HEADS));
                    return true;
                }
                // Check tails button
                if (mx >= flipTailsBtn[0] && mx < flipTailsBtn[0] + flipTailsBtn[2] &&
                    my >= flipTailsBtn[1] && my < flipTailsBtn[1] + flipTailsBtn[3]) {
                    NetworkHandler.sendToServer(new ChooseCoinflipSideC2S(
                            CoinFlipOverlayState.CoinSide.TAILS));
                    return true;
                }
            }
        }

        // Case 3: RESULT state - exit button (only for loser)
        if (overlay.status == CoinFlipOverlayState.Status.RESULT) {
            UUID myId = player.m_20148_();
            boolean iWon = overlay.resultWinner != null && overlay.resultWinner.equals(myId);

            if (!iWon && flipExitBtn != null) {
                if (mx >= flipExitBtn[0] && mx < flipExitBtn[0] + flipExitBtn[2] &&
                    my >= flipExitBtn[1] && my < flipExitBtn[1] + flipExitBtn[3]) {
                    // Close the screen
                    flipResultStartTime = 0;
                    this.m_7379_();
                    return true;
                }
            }
        }

        // False means no overlay button was hit; m_6375_ still consumes the click.
        return false;
    }

    /**
     * Handles clicks on the quantity popup.
     */
    private boolean handleQuantityPopupClick(int mx, int my) {
        // This geometry duplicates renderQuantityPopup, and both must change together.
        int popupW = 160;
        int popupH = 100;
        int popupX = (this.f_96543_ - popupW) / 2;
        int popupY = (this.f_96544_ - popupH) / 2;

        int btnY = popupY + popupH - 26;
        int btnW = 50;
        int btnSpacing = 10;
        int totalBtnW = btnW * 2 + btnSpacing;
        int btnStartX = popupX + (popupW - totalBtnW) / 2;

        // Cancel button
        if (mx >= btnStartX && mx < btnStartX + btnW && my >= btnY && my < btnY + 18) {
            showingQuantityPopup = false;
            // Cancel resets only the flag and the stack; slot, input and max are overwritten the
            // next time showQuantityPopup runs.
            quantityPopupStack = ItemStack.f_41583_;
            return true;
        }

        // Confirm button
        int confirmX = btnStartX + btnW + btnSpacing;
        if (mx >= confirmX && mx < confirmX + btnW && my >= btnY && my < btnY + 18) {
            // Parse quantity
            int qty = 1;
            try {
                // Parsing covers the edge cases: empty input throws and falls back to quantityMax,
                // 0 clamps to 1, and 999999 with a max of 64 clamps to 64. At most six digits are
                // accepted, so parseInt cannot overflow.
                qty = Integer.parseInt(quantityInput);
            } catch (NumberFormatException e) {
                qty = quantityMax;
            }
            qty = Math.max(1, Math.min(qty, quantityMax));

            // Send deposit request
            NetworkHandler.sendToServer(new DepositToOfferC2S(quantityPopupSlot, qty, quantityPopupFromMarket));
            showingQuantityPopup = false;
            quantityPopupStack = ItemStack.f_41583_;
            return true;
        }

        // Clicks elsewhere return false but are still consumed by m_6375_, so the popup stays
        // open.
        return false;
    }

    /**
     * Handles clicks on the lock confirmation popup.
     */
    private boolean handleLockConfirmPopupClick(int mx, int my) {
        int popupW = 180;
        int popupH = 80;
        int popupX = (this.f_96543_ - popupW) / 2;
        int popupY = (this.f_96544_ - popupH) / 2;

        int btnY = popupY + popupH - 28;
        int btnW = 50;
        int btnSpacing = 20;
        int totalBtnW = btnW * 2 + btnSpacing;
        int btnStartX = popupX + (popupW - totalBtnW) / 2;

        // No button - close popup
        if (mx >= btnStartX && mx < btnStartX + btnW && my >= btnY && my < btnY + 18) {
            // No only closes the popup; no packet is sent.
            showingLockConfirmPopup = false;
            return true;
        }

        // Yes button - send lock request
        int yesX = btnStartX + btnW + btnSpacing;
        if (mx >= yesX && mx < yesX + btnW && my >= btnY && my < btnY + 18) {
            // Yes sends LockOfferC2S(true) and closes the popup in the same click.
            NetworkHandler.sendToServer(new LockOfferC2S(true));
            showingLockConfirmPopup = false;
            return true;
        }

        return false;
    }

    /**
     * Handles clicks on the deposit popup.
     */
    private boolean handleDepositPopupClick(int mx, int my) {
        // Popup dimensions
        int popupW = 200;
        int popupH = 180;
        int popupX = (this.f_96543_ - popupW) / 2;
        int popupY = (this.f_96544_ - popupH) / 2;

        // Close button
        int closeBtnX = popupX + popupW - 18;
        int closeBtnY = popupY + 4;
        // The close box matches the 14-pixel X drawn 18 pixels from the popup's right edge.
        if (mx >= closeBtnX && mx < closeBtnX + 14 && my >= closeBtnY && my < closeBtnY + 14) {
            showingDepositPopup = false;
            return true;
        }

        // Inventory grid
        int gridX = popupX + 8;
        int gridY = popupY + 38;
        int gridW = popupW - 16;
        int gridH = popupH - 50;

        if (mx >= gridX && mx < gridX + gridW && my >= gridY && my < gridY + gridH) {
            int padding = 2;
            int slotsPerRow = 9;
            int col = (mx - gridX - 2) / (SLOT_SIZE + padding);
            int visibleRows = (gridH - 4) / (SLOT_SIZE + padding);
            // This is the same cell arithmetic as the popup's tooltip code, with the scroll offset
            // added to the row.
            int row = (my - gridY - 2) / (SLOT_SIZE + padding) + depositPopupScroll;
            int displayIdx = row * slotsPerRow + col;

            // Map display index to actual player inventory slot index
            List<Integer> playerSlots = new ArrayList<>();
            // The non-empty slot list is rebuilt in the same order as renderDepositPopup, so
            // displayIdx indexes it directly; if slots 0, 3 and 7 hold items, cell 2 deposits slot
            // 7.
            for (int i = 0; i < 36; i++) {
                if (!player.m_150109_().m_8020_(i).m_41619_()) {
                    playerSlots.add(i);
                }
            }

            // A click past the drawn cells or on an empty cell past the last item is ignored.
            if (col < slotsPerRow && row - depositPopupScroll < visibleRows && displayIdx >= 0 && displayIdx < playerSlots.size()) {
                // actualSlot is a main inventory index from 0 to 35.
                int actualSlot = playerSlots.get(displayIdx);
                // Send deposit request to server
                NetworkHandler.sendToServer(new DepositPlayerSlotToMarketC2S(actualSlot));
                return true;
            }
        }

        return false;
    }

    /**
     * Scroll handling checks, in order, the deposit popup grid, the left and right offer lists,
     * the own market grid and the opponent grid; the first region under the pointer takes the
     * event.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Handle deposit popup scroll
        if (showingDepositPopup) {
            int popupW = 200;
            int popupH = 180;
            int popupX = (this.f_96543_ - popupW) / 2;
            int popupY = (this.f_96544_ - popupH) / 2;
            int gridX = popupX + 8;
            int gridY = popupY + 38;
            int gridW = popupW - 16;
            int gridH = popupH - 50;

            if (mouseX >= gridX && mouseX < gridX + gridW && mouseY >= gridY && mouseY < gridY + gridH) {
                int padding = 2;
                int slotsPerRow = 9;
                int visibleRows = (gridH - 4) / (SLOT_SIZE + padding);
                // Count non-empty player slots
                int itemCount = 0;
                for (int i = 0; i < 36; i++) {
                    if (!player.m_150109_().m_8020_(i).m_41619_()) {
                        itemCount++;
                    }
                }
                int totalRows = (int) Math.ceil((double) itemCount / slotsPerRow);
                int maxScroll = Math.max(0, totalRows - visibleRows);
                // A positive delta moves toward the top. The cast truncates, so a delta of 0.5
                // moves nothing and 2.0 moves two rows before clamping to 0..maxScroll.
                depositPopupScroll = Math.max(0, Math.min(maxScroll, depositPopupScroll - (int) delta));
                return true;
            }
        }

        // Calculate column bounds for scroll detection
        int invX = TradeSessionClientCache.isLister() ? leftColX + 4 : rightColX + 4;
        int invW = TradeSessionClientCache.isLister() ? leftColW - 8 : rightColW - 8;
        int gridY = invAreaY + 12;
        int gridH = invAreaH - 12;
        int offerContentY = offerAreaY + 24;
        int offerContentH = offerAreaH - 28;

        // Scroll left offer column
        if (mouseX >= leftColX + 4 && mouseX < leftColX + leftColW - 4 &&
            mouseY >= offerContentY && mouseY < offerContentY + offerContentH) {
            List<SyncTradeSessionS2C.OfferItem> leftItems = TradeSessionClientCache.isLister()
                    ? TradeSessionClientCache.getOwnOffer() : TradeSessionClientCache.getOpponentOffer();
            int itemH = 20;
            int visibleItems = (offerContentH - 8) / itemH;
            int totalItems = leftItems.size();
            int maxScroll = Math.max(0, totalItems - visibleItems);
            // The limit is computed from the same list and row height as renderOfferItems, which
            // clamps again every frame.
            leftOfferScroll = Math.max(0, Math.min(maxScroll, leftOfferScroll - (int) delta));
            return true;
        }

        // Scroll right offer column
        if (mouseX >= rightColX + 4 && mouseX < rightColX + rightColW - 4 &&
            mouseY >= offerContentY && mouseY < offerContentY + offerContentH) {
            List<SyncTradeSessionS2C.OfferItem> rightItems = TradeSessionClientCache.isLister()
                    ? TradeSessionClientCache.getOpponentOffer() : TradeSessionClientCache.getOwnOffer();
            int itemH = 20;
            int visibleItems = (offerContentH - 8) / itemH;
            int totalItems = rightItems.size();
            int maxScroll = Math.max(0, totalItems - visibleItems);
            rightOfferScroll = Math.max(0, Math.min(maxScroll, rightOfferScroll - (int) delta));
            return true;
        }

        // Scroll own inventory
        if (mouseX >= invX && mouseX < invX + invW && mouseY >= gridY && mouseY < gridY + gridH) {
            List<ItemStack> invItems = getMarketInventory();
            int totalRows = (int) Math.ceil((double) invItems.size() / SLOTS_PER_ROW);
            // 20 is SLOT_SIZE plus the 2-pixel padding used by the grid renderers.
            int visibleRows = (gridH - 4) / 20;
            int maxScroll = Math.max(0, totalRows - visibleRows);
            // This is the only place ownInvScroll is clamped.
            ownInvScroll = Math.max(0, Math.min(maxScroll, ownInvScroll - (int) delta));
            return true;
        }

        // Scroll opponent inventory
        int oppInvX = TradeSessionClientCache.isLister() ? rightColX + 4 : leftColX + 4;
        // The opponent grid is tested in the column opposite the own grid. Because the own grid is
        // tested first, the two never compete for the same point.
        int oppInvW = TradeSessionClientCache.isLister() ? rightColW - 8 : leftColW - 8;
        if (mouseX >= oppInvX && mouseX < oppInvX + oppInvW && mouseY >= gridY && mouseY < gridY + gridH) {
            List<ItemStack> oppInvItems = TradeSessionClientCache.getOpponentMarketInventory();
            int totalRows = (int) Math.ceil((double) oppInvItems.size() / SLOTS_PER_ROW);
            int visibleRows = (gridH - 4) / 20;
            int maxScroll = Math.max(0, totalRows - visibleRows);
            opponentInvScroll = Math.max(0, Math.min(maxScroll, opponentInvScroll - (int) delta));
            return true;
        }

        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Handle quantity popup keyboard input
        if (showingQuantityPopup) {
            // Key codes are GLFW values: 256 is Escape, 257 Enter and 259 Backspace.
            if (keyCode == 256) { // ESC - close popup
                showingQuantityPopup = false;
                quantityPopupStack = ItemStack.f_41583_;
                return true;
            }
            // Enter confirms with the same parse and clamp as the Confirm button.
            if (keyCode == 257) { // Enter - confirm
                int qty = 1;
                try {
                    qty = Integer.parseInt(quantityInput);
                } catch (NumberFormatException e) {
                    qty = quantityMax;
                }
                qty = Math.max(1, Math.min(qty, quantityMax));
                NetworkHandler.sendToServer(new DepositToOfferC2S(quantityPopupSlot, qty, quantityPopupFromMarket));
                showingQuantityPopup = false;
                quantityPopupStack = ItemStack.f_41583_;
                return true;
            }
            if (keyCode == 259) { // Backspace
                if (!quantityInput.isEmpty()) {
                    quantityInput = quantityInput.substring(0, quantityInput.length() - 1);
                }
                return true;
            }
            // Every other key is swallowed while the quantity popup shows, so chat and screen
            // shortcuts stay inactive.
            return true; // Consume all other keys when popup is showing
        }

        if (chatFocused) {
            if (keyCode == 257) { // Enter - send message
                // Whitespace-only input is neither sent nor cleared, and sent messages are not
                // added to the local history here.
                if (!chatInput.isBlank()) {
                    System.out.println("[TRADE_CLIENT] Sending chat message: " + chatInput);
                    NetworkHandler.sendToServer(new TradeChatSendC2S(chatInput));
                    chatInput = "";
                }
                return true;
            } else if (keyCode == 259 && !chatInput.isEmpty()) { // Backspace
                chatInput = chatInput.substring(0, chatInput.length() - 1);
                return true;
            } else if (keyCode == 256) { // ESC - unfocus chat
                // ESC with chat focused only unfocuses it; a second ESC closes the screen.
                chatFocused = false;
                return true;
            }
        } else if (keyCode == 256) { // ESC - close screen
            // ESC closes the screen whenever chat is unfocused and no quantity popup shows. The
            // deposit and lock confirm popups do not intercept keys, so ESC closes the screen
            // through them.
            this.m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Handle quantity popup character input
        if (showingQuantityPopup) {
            // Only allow digits for quantity
            if (Character.isDigit(codePoint) && quantityInput.length() < 6) {
                // At most six digits are accepted, so the parsed value is at most 999999. Leading
                // zeros are kept and parse normally; for example, 007 gives 7.
                quantityInput += codePoint;
                return true;
            }
            return true; // Consume all other chars when popup is showing
        }

        // Characters reach chat only while it is focused and below MAX_CHAT_LENGTH; past the limit
        // they fall through to the superclass.
        if (chatFocused && chatInput.length() < TradeManager.MAX_CHAT_LENGTH) {
            chatInput += codePoint;
            return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }

    @Override
    public void m_7379_() {
        // Stop coin flip animation if running
        if (coinFlipAnim.isRunning()) {
            // A running animation is stopped before the reset, and the started flag is cleared so
            // a later overlay starts fresh.
            coinFlipAnim.stop(false);
        }
        coinFlipAnim.reset();
        coinFlipAnimStarted = false;

        // Notify the server unless the close button already did so or the session has ended
        if (!cancelPressed) {
             // Skipped when the close button already sent LeaveTradeC2S, or when the session is
             // missing or already CLOSED, COMPLETED or TERMINATED.
             SyncTradeSessionS2C.SessionData session = TradeSessionClientCache.getCurrentSession();
             if (session != null && session.state != TradeSession.SessionState.CLOSED &&
                 session.state != TradeSession.SessionState.COMPLETED &&
                 session.state != TradeSession.SessionState.TERMINATED) {
                 NetworkHandler.sendToServer(new LeaveTradeC2S());
             }
        }
        // The cache is cleared only after the leave decision, because that check reads the cached
        // session.
        TradeSessionClientCache.clear();

        // Return to TRADE screen
        CustomMarketScreen marketScreen = new CustomMarketScreen(player);
        marketScreen.setStartingTab(CustomMarketScreen.Tab.TRADE);
        // Opening the market screen on its TRADE tab replaces this screen.
        Minecraft.m_91087_().m_91152_(marketScreen);
    }

    @Override
    public boolean m_7043_() {
        // Don't pause the game
        return false;
    }

    /**
     * Sets the trade completion time for countdown display.
     */
    public void startTradeCompleteCountdown() {
        // Stamps the start time. The render method shows the overlay only while the cached state
        // is COMPLETED, beginning one second after this call, and closes the screen five seconds
        // later.
        this.tradeCompletedTime = System.currentTimeMillis();
    }
}
