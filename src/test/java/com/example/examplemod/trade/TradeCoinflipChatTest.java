/*
 * Runs the coin-flip and trade-chat packet flows on the host and checks both the server-side
 * TradeSession and the last snapshot each player receives. A flip starts from two locked offers:
 * the request goes to the other party, only that party's accept advances it, the side choices
 * confirm and then resolve it, and the winner's market inventory receives both offers. The result
 * is shown once the spin time has passed and a tick runs. Chat is trimmed, blank or outsider
 * messages are dropped, long ones are cut, and messages reach the buyer's client cache.
 */
package com.example.examplemod.trade;

import static org.junit.jupiter.api.Assertions.*;

import com.example.examplemod.client.TradeSessionClientCache;
import com.example.examplemod.trade.CoinFlipOverlayState.CoinSide;
import com.example.examplemod.trade.CoinFlipOverlayState.Status;
import com.example.examplemod.trade.TradeSession.SessionState;
import com.example.examplemod.trade.gui.TradeSessionScreen;
import com.example.examplemod.trade.network.AcceptCoinflipC2S;
import com.example.examplemod.trade.network.ChooseCoinflipSideC2S;
import com.example.examplemod.trade.network.DeclineCoinflipC2S;
import com.example.examplemod.trade.network.LeaveTradeC2S;
import com.example.examplemod.trade.network.RequestCoinflipC2S;
import com.example.examplemod.trade.network.TradeChatAppendS2C;
import com.example.examplemod.trade.network.TradeChatSendC2S;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The coin flip and the trade chat. */
class TradeCoinflipChatTest extends TradeHostTest {

    @Test
    void coinFlipGivesBothOffersToTheWinner() {
        TradeSession s = bothLocked();
        host.send("bob", new RequestCoinflipC2S());
        assertEquals(SessionState.COINFLIP_REQUESTED, last("alice").state);
        assertEquals(Status.REQUESTED, last("alice").coinFlipOverlay.status);
        // bob asked, so the request is addressed to alice and bob is recorded as requester.
        assertEquals(alice.m_20148_(), last("alice").coinFlipOverlay.requestedTo);
        assertEquals(bob.m_20148_(), last("alice").coinflipRequesterId);
        // The requester accepting his own request changes nothing; alice's accept is what moves
        // the overlay to side choosing.
        host.send("bob", new AcceptCoinflipC2S());
        assertEquals(SessionState.COINFLIP_REQUESTED, s.getState());
        host.send("alice", new AcceptCoinflipC2S());
        assertEquals(Status.CHOOSING, last("bob").coinFlipOverlay.status);
        host.send("bob", new ChooseCoinflipSideC2S(CoinSide.TAILS));
        // bob's choice confirms the flip; the next choose packet, alice's, starts the resolution.
        assertEquals(SessionState.COINFLIP_CONFIRMED, s.getState());
        host.send("alice", new ChooseCoinflipSideC2S(CoinSide.HEADS));
        assertEquals(SessionState.RESOLVING, last("bob").state);
        assertEquals(Status.ACTIVE, last("bob").coinFlipOverlay.status);
        CoinSide side = last("bob").coinFlipOverlay.resultSide;
        // bob took TAILS, so a HEADS result means alice won.
        ServerPlayer winner = side == CoinSide.HEADS ? alice : bob;
        assertEquals(winner.m_20148_(), s.getCoinFlip().getResultWinner());
        // Either winner ends with both offers: alice wins with 6 + 4 = 10 diamonds and gains bob's
        // 2 emeralds; bob wins with 3 + 2 = 5 emeralds and gains alice's 4 diamonds.
        assertEquals(winner == alice ? 10 : 4, market(winner, diamond));
        assertEquals(winner == bob ? 5 : 2, market(winner, emerald));
        assertTrue(data().getListings().isEmpty());
        host.send("bob", new LeaveTradeC2S());
        // Moving flipActiveAt back by FLIP_SPIN_MS makes the next tick treat the spin as finished;
        // bob leaving beforehand does not cut the result short.
        s.flipActiveAt -= TradeManager.FLIP_SPIN_MS;
        host.exec("tick");
        assertEquals(SessionState.CLOSED, last("alice").state);
        assertEquals(Status.RESULT, last("bob").coinFlipOverlay.status);
        assertEquals(winner.m_20148_(), last("bob").coinFlipOverlay.resultWinner);
        // By then the session is removed from the trade data.
        assertNull(data().getSessionOf(bob.m_20148_()));
    }

    @Test
    void declinedFlipReturnsToBothLocked() {
        TradeSession s = bothLocked();
        host.send("alice", new RequestCoinflipC2S());
        // The requester's own decline is ignored; only bob, the recipient, can turn the flip down.
        host.send("alice", new DeclineCoinflipC2S());
        assertEquals(SessionState.COINFLIP_REQUESTED, s.getState());
        host.send("bob", new DeclineCoinflipC2S());
        assertEquals(SessionState.BOTH_LOCKED, last("alice").state);
        // The decline also resets the overlay and clears the requester.
        assertFalse(last("alice").coinFlipOverlay.isActive());
        assertNull(last("alice").coinflipRequesterId);
    }

    @Test
    void sessionAndChatReachTheBuyersClient() {
        // Makes bob the client side, so the cache and the open screen read below are his.
        host.exec("client bob");
        join();
        host.send("alice", new TradeChatSendC2S("welcome"));
        assertTrue(Minecraft.m_91087_().f_91080_ instanceof TradeSessionScreen);
        assertEquals(SessionState.NEGOTIATING, TradeSessionClientCache.getCurrentSession().state);
        // bob joined the listing, so on his client he is not the lister.
        assertFalse(TradeSessionClientCache.isLister());
        assertEquals("alice", TradeSessionClientCache.getChatHistory().get(0).senderName());
        assertEquals("welcome", TradeSessionClientCache.getChatHistory().get(0).message());
    }

    @Test
    void chatReachesBothParticipantsOnly() {
        join();
        host.exec("login carol");
        // The surrounding spaces are trimmed, the blank message is dropped, carol is not in the
        // trade, and 250 characters are cut to 200.
        host.send("bob", new TradeChatSendC2S("  hello there  "));
        host.send("bob", new TradeChatSendC2S("   "));
        host.send("carol", new TradeChatSendC2S("let me in"));
        host.send("alice", new TradeChatSendC2S("x".repeat(250)));
        List<TradeChatAppendS2C> a = received("alice", TradeChatAppendS2C.class);
        // alice receives two messages: bob's trimmed greeting and her own shortened one.
        assertEquals(2, a.size());
        assertEquals("bob", a.get(0).getSenderName());
        assertEquals("hello there", a.get(0).getMessage());
        assertEquals(200, a.get(1).getMessage().length());
        assertEquals(2, received("bob", TradeChatAppendS2C.class).size());
        assertTrue(received("carol", TradeChatAppendS2C.class).isEmpty());
    }
}
