package com.example.examplemod.client;

import com.example.examplemod.trade.TradeSession;
import com.example.examplemod.trade.gui.TradeSessionScreen;
import com.example.examplemod.trade.network.SyncTradeSessionS2C;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

/**
 * Client-side copy of the trade session this player takes part in, filled by SyncTradeSessionS2C
 * and TradeChatAppendS2C. TradeSessionScreen draws only what this class holds.
 */
public class TradeSessionClientCache {
    private static SyncTradeSessionS2C.SessionData currentSession = null;
    private static boolean lister = false;
    private static List<SyncTradeSessionS2C.OfferItem> ownOffer = new ArrayList<>();
    private static List<SyncTradeSessionS2C.OfferItem> opponentOffer = new ArrayList<>();
    private static List<ItemStack> opponentMarketInventory = new ArrayList<>();
    private static final List<ChatMessage> chatHistory = new ArrayList<>();
    /** Set by the screen's constructor; cleared by clear(), which every screen close runs. */
    private static boolean sessionScreenOpen = false;

    private TradeSessionClientCache() {
    }

    public record ChatMessage(String senderName, String message) {
    }

    /**
     * Stores a session snapshot from the server, then opens the trade screen, starts the completion
     * countdown or closes the screen, as the session's state asks.
     */
    public static void updateSession(SyncTradeSessionS2C.SessionData session) {
        Minecraft mc = Minecraft.m_91087_();
        TradeSession.SessionState previousState = currentSession != null ? currentSession.state : null;
        currentSession = session;
        lister = session.listerId.equals(mc.f_91074_.m_20148_());
        ownOffer = lister ? session.listerOffer : session.joinerOffer;
        opponentOffer = lister ? session.joinerOffer : session.listerOffer;
        opponentMarketInventory = session.opponentMarketInventory;

        boolean screenOpen = sessionScreenOpen && mc.f_91080_ instanceof TradeSessionScreen;
        // A coin flip that ended the session keeps the screen until its result countdown closes it
        boolean flipShowing = session.coinFlipOverlay != null && session.coinFlipOverlay.isActive();

        if (session.state == TradeSession.SessionState.TERMINATED || session.state == TradeSession.SessionState.CLOSED) {
            if (flipShowing && screenOpen) {
                return;
            }
            if (screenOpen) {
                // Sends no leave for these states, clears this cache and returns to the market Trade tab
                mc.f_91080_.m_7379_();
            } else {
                clear();
            }
            return;
        }

        if (session.state == TradeSession.SessionState.COMPLETED) {
            if (!screenOpen) {
                clear();
            } else if (previousState != TradeSession.SessionState.COMPLETED && !flipShowing) {
                ((TradeSessionScreen) mc.f_91080_).startTradeCompleteCountdown();
            }
            return;
        }

        if (!screenOpen) {
            forceOpenScreen();
        }
    }

    public static void addChatMessage(String senderName, String message) {
        chatHistory.add(new ChatMessage(senderName, message));
    }

    public static void forceOpenScreen() {
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91152_(new TradeSessionScreen(mc.f_91074_));
    }

    public static void setSessionScreenOpen(boolean open) {
        sessionScreenOpen = open;
    }

    public static SyncTradeSessionS2C.SessionData getCurrentSession() {
        return currentSession;
    }

    public static boolean isInSession() {
        return currentSession != null;
    }

    public static boolean isLister() {
        return lister;
    }

    public static List<SyncTradeSessionS2C.OfferItem> getOwnOffer() {
        return ownOffer;
    }

    public static List<SyncTradeSessionS2C.OfferItem> getOpponentOffer() {
        return opponentOffer;
    }

    public static List<ItemStack> getOpponentMarketInventory() {
        return opponentMarketInventory;
    }

    public static List<ChatMessage> getChatHistory() {
        return chatHistory;
    }

    public static void clear() {
        currentSession = null;
        lister = false;
        ownOffer = new ArrayList<>();
        opponentOffer = new ArrayList<>();
        opponentMarketInventory = new ArrayList<>();
        chatHistory.clear();
        sessionScreenOpen = false;
    }
}
