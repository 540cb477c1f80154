/*
 * Moves one trade session's state from server to client. sendToPlayer copies the session into a
 * SessionData, adds the joiner's non-empty market slots when the recipient is the lister, and
 * sends it. Encode and decode put the fields through the buffer in the same fixed order, using a
 * presence flag for each value that may be null. On the client, handle passes the decoded
 * SessionData to TradeSessionClientCache, and offers travel as a template stack plus a separate
 * varint count.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.client.TradeSessionClientCache;
import com.example.examplemod.network.NetworkHandler;
import com.example.examplemod.trade.CoinFlipOverlayState;
import com.example.examplemod.trade.TradeSession;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client: one player's snapshot of their trade session. Built per recipient, because only
 * the lister is shown the joiner's market inventory.
 */
public class SyncTradeSessionS2C {

    private final SessionData data;

    public SyncTradeSessionS2C(SessionData data) {
        this.data = data;
    }

    public SessionData getData() {
        return data;
    }

    /**
     * Each call builds a new SessionData, so sending to the lister and to the joiner makes two
     * separate snapshots.
     */
    public static void sendToPlayer(ServerPlayer player, TradeSession session) {
        SessionData data = new SessionData();
        data.sessionId = session.getSessionId();
        data.state = session.getState();
        data.listerId = session.getListerId();
        data.listerName = session.getListerName();
        data.joinerId = session.getJoinerId();
        data.joinerName = session.getJoinerName();
        data.listerOfferLocked = session.isListerOfferLocked();
        data.joinerOfferLocked = session.isJoinerOfferLocked();
        data.listerDeclineCount = session.getListerDeclineCount();
        // maxDeclines is the TradeSession constant, sent so the client gets the limit alongside
        // the current count.
        data.maxDeclines = TradeSession.MAX_DECLINES;
        data.coinflipRequesterId = session.getCoinflipRequesterId();
        CoinFlipOverlayState flip = session.getCoinFlip();
        // The overlay data is always built here, so packets from this method always set the
        // overlay flag in encode; an inactive flip arrives with status NONE.
        data.coinFlipOverlay = new CoinFlipOverlayData(flip.getStatus(), flip.getRequestedBy(), flip.getRequestedTo(),
                flip.getResultSide(), flip.getResultWinner());
        data.listerOffer = toOfferItems(session.getListerOffer());
        data.joinerOffer = toOfferItems(session.getJoinerOffer());
        // "Buyer's Market Inventory (View Only)": the lister sees the joiner's non-empty slots.
        if (session.getListerId().equals(player.m_20148_()) && session.getJoinerId() != null) {
            ServerPlayer joiner = player.m_20194_().m_6846_().m_11259_(session.getJoinerId());
            // A joiner who is not online, or who has no market inventory, also leaves the list
            // empty.
            MarketInventoryCapability inventory = joiner == null ? null : MarketInventoryCapability.getMarketInventory(joiner);
            if (inventory != null) {
                for (int i = 0; i < inventory.getSlots(); i++) {
                    ItemStack stack = inventory.getStackInSlot(i);
                    // Empty slots are skipped, so the list holds only filled slots and does not
                    // keep their slot positions.
                    if (!stack.m_41619_()) {
                        data.opponentMarketInventory.add(stack.m_41777_());
                    }
                }
            }
        }
        NetworkHandler.sendToPlayer(player, new SyncTradeSessionS2C(data));
    }

    /**
     * Each offer stack becomes an OfferItem whose stack part is built with the argument 1 and
     * whose count is the stack's own count, kept apart from the stack as the SessionData comment
     * describes.
     */
    private static List<OfferItem> toOfferItems(List<ItemStack> offer) {
        List<OfferItem> items = new ArrayList<>();
        for (ItemStack stack : offer) {
            items.add(new OfferItem(stack.m_255036_(1), stack.m_41613_()));
        }
        return items;
    }

    public static void encode(SyncTradeSessionS2C packet, FriendlyByteBuf buf) {
        // Every optional UUID is a presence flag then the id; decode reads the same order.
        SessionData d = packet.data;
        buf.m_130077_(d.sessionId);
        // The state goes as its ordinal, so decode needs the same SessionState order on both
        // sides.
        buf.m_130130_(d.state.ordinal());
        buf.m_130077_(d.listerId);
        buf.m_130072_(d.listerName, 64);
        writeOptionalUUID(buf, d.joinerId);
        // joinerName is written whether or not a joiner id is present.
        buf.m_130072_(d.joinerName, 64);
        buf.writeBoolean(d.listerOfferLocked);
        buf.writeBoolean(d.joinerOfferLocked);
        buf.m_130130_(d.listerDeclineCount);
        buf.m_130130_(d.maxDeclines);
        writeOptionalUUID(buf, d.coinflipRequesterId);
        // This flag lets decode leave coinFlipOverlay null when none was written.
        buf.writeBoolean(d.coinFlipOverlay != null);
        if (d.coinFlipOverlay != null) {
            CoinFlipOverlayData o = d.coinFlipOverlay;
            buf.m_130130_(o.status.ordinal());
            writeOptionalUUID(buf, o.requestedBy);
            writeOptionalUUID(buf, o.requestedTo);
            // A null result side is sent as -1, and decode reads any negative value back as null,
            // while ordinal 0 stays the first CoinSide.
            buf.m_130130_(o.resultSide == null ? -1 : o.resultSide.ordinal());
            writeOptionalUUID(buf, o.resultWinner);
        }
        writeOffer(buf, d.listerOffer);
        writeOffer(buf, d.joinerOffer);
        // The market inventory list is sent for every recipient; for anyone but the lister it is
        // empty and written as the count 0.
        buf.m_130130_(d.opponentMarketInventory.size());
        for (ItemStack stack : d.opponentMarketInventory) {
            buf.m_130055_(stack);
        }
    }

    /**
     * Reads every field in the order encode wrote it, so any change to one side needs the same
     * change to the other.
     */
    public static SyncTradeSessionS2C decode(FriendlyByteBuf buf) {
        SessionData d = new SessionData();
        d.sessionId = buf.m_130259_();
        d.state = TradeSession.SessionState.values()[buf.m_130242_()];
        d.listerId = buf.m_130259_();
        d.listerName = buf.m_130136_(64);
        d.joinerId = readOptionalUUID(buf);
        d.joinerName = buf.m_130136_(64);
        d.listerOfferLocked = buf.readBoolean();
        d.joinerOfferLocked = buf.readBoolean();
        d.listerDeclineCount = buf.m_130242_();
        d.maxDeclines = buf.m_130242_();
        d.coinflipRequesterId = readOptionalUUID(buf);
        if (buf.readBoolean()) {
            // The overlay fields are read into locals one by one so their order matches encode
            // exactly.
            CoinFlipOverlayState.Status status = CoinFlipOverlayState.Status.values()[buf.m_130242_()];
            UUID requestedBy = readOptionalUUID(buf);
            UUID requestedTo = readOptionalUUID(buf);
            int side = buf.m_130242_();
            UUID winner = readOptionalUUID(buf);
            d.coinFlipOverlay = new CoinFlipOverlayData(status, requestedBy, requestedTo,
                    side < 0 ? null : CoinFlipOverlayState.CoinSide.values()[side], winner);
        }
        d.listerOffer = readOffer(buf);
        d.joinerOffer = readOffer(buf);
        int n = buf.m_130242_();
        for (int i = 0; i < n; i++) {
            d.opponentMarketInventory.add(buf.m_130267_());
        }
        return new SyncTradeSessionS2C(d);
    }

    /**
     * Writes false alone for null, or true followed by the id; for example, a missing joiner costs
     * one byte.
     */
    private static void writeOptionalUUID(FriendlyByteBuf buf, UUID id) {
        buf.writeBoolean(id != null);
        if (id != null) {
            buf.m_130077_(id);
        }
    }

    /**
     * The flag is read first, and the id is read only when the flag was true, mirroring
     * writeOptionalUUID.
     */
    private static UUID readOptionalUUID(FriendlyByteBuf buf) {
        return buf.readBoolean() ? buf.m_130259_() : null;
    }

    // The count travels as a varint: writeItem sends a stack's count as one byte.
    private static void writeOffer(FriendlyByteBuf buf, List<OfferItem> offer) {
        // Writes the entry count first, then each template stack followed by its count.
        buf.m_130130_(offer.size());
        for (OfferItem item : offer) {
            buf.m_130055_(item.stack);
            buf.m_130130_(item.count);
        }
    }

    private static List<OfferItem> readOffer(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        List<OfferItem> offer = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // The stack is read into a local before the count, so the two reads keep encode's
            // order.
            ItemStack stack = buf.m_130267_();
            offer.add(new OfferItem(stack, buf.m_130242_()));
        }
        return offer;
    }

    public static void handle(SyncTradeSessionS2C packet, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor runs handleClient only on the client, keeping client-only classes off a
        // server.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> handleClient(packet))
        );
        ctx.get().setPacketHandled(true);
    }

    private static void handleClient(SyncTradeSessionS2C packet) {
        // The cache stores the snapshot and opens, counts down or closes the trade screen.
        TradeSessionClientCache.updateSession(packet.data);
    }

    /**
     * One recipient's view of a session. Offers list items in offer order (the index
     * WithdrawFromOfferC2S uses); an OfferItem's stack is a one-item template and count the quantity.
     */
    public static class SessionData {
        public UUID sessionId;
        public TradeSession.SessionState state;
        public UUID listerId;
        /**
         * Names start as empty strings, so a SessionData that never gets names set still has
         * strings to write.
         */
        public String listerName = "";
        public UUID joinerId;
        public String joinerName = "";
        public boolean listerOfferLocked;
        public boolean joinerOfferLocked;
        public int listerDeclineCount;
        public int maxDeclines;
        public UUID coinflipRequesterId;
        /**
         * Left null unless set; only sendToPlayer or a set overlay flag in decode fills it.
         */
        public CoinFlipOverlayData coinFlipOverlay;
        public List<OfferItem> listerOffer = new ArrayList<>();
        public List<OfferItem> joinerOffer = new ArrayList<>();
        /**
         * Filled only for the lister's view; other recipients keep the empty list.
         */
        public List<ItemStack> opponentMarketInventory = new ArrayList<>();
    }

    /**
     * One offer entry: a template stack and its quantity, which travels as a varint apart from the
     * stack (see writeOffer).
     */
    public static class OfferItem {
        public final ItemStack stack;
        public final int count;

        public OfferItem(ItemStack stack, int count) {
            this.stack = stack;
            this.count = count;
        }
    }

    /**
     * Flattened copy of a CoinFlipOverlayState for the wire; resultSide, resultWinner and both
     * requester ids may be null.
     */
    public static class CoinFlipOverlayData {
        public final CoinFlipOverlayState.Status status;
        public final UUID requestedBy;
        public final UUID requestedTo;
        public final CoinFlipOverlayState.CoinSide resultSide;
        public final UUID resultWinner;

        public CoinFlipOverlayData(CoinFlipOverlayState.Status status, UUID requestedBy, UUID requestedTo,
                                   CoinFlipOverlayState.CoinSide resultSide, UUID resultWinner) {
            this.status = status;
            this.requestedBy = requestedBy;
            this.requestedTo = requestedTo;
            this.resultSide = resultSide;
            this.resultWinner = resultWinner;
        }

        /**
         * Any status other than NONE counts as active.
         */
        public boolean isActive() {
            return status != CoinFlipOverlayState.Status.NONE;
        }
    }
}
