/*
 * Sets up the one Forge network channel that carries every marketplace, stall, sold-stats and
 * trade message between client and server. register() binds each message class to its encoder,
 * decoder and handler under a numeric id. The id is taken from a counter that advances once per
 * registration, so the order of the calls is the wire format and must match on both sides. The
 * three send helpers wrap the channel so callers only choose a target: one player, every client,
 * or the server.
 */
package com.example.examplemod.network;

import com.example.examplemod.marketplace.network.OpenMarketScreenPacket;
import com.example.examplemod.trade.network.AcceptCoinflipC2S;
import com.example.examplemod.trade.network.AcceptTradeC2S;
import com.example.examplemod.trade.network.CancelTradeListingC2S;
import com.example.examplemod.trade.network.ChooseCoinflipSideC2S;
import com.example.examplemod.trade.network.CreateTradeListingC2S;
import com.example.examplemod.trade.network.DeclineCoinflipC2S;
import com.example.examplemod.trade.network.DeclineTradeC2S;
import com.example.examplemod.trade.network.DepositPlayerSlotToMarketC2S;
import com.example.examplemod.trade.network.DepositToOfferC2S;
import com.example.examplemod.trade.network.JoinTradeListingC2S;
import com.example.examplemod.trade.network.KickBuyerFromTradeC2S;
import com.example.examplemod.trade.network.LeaveTradeC2S;
import com.example.examplemod.trade.network.LockOfferC2S;
import com.example.examplemod.trade.network.RequestCoinflipC2S;
import com.example.examplemod.trade.network.RequestTradeListingsC2S;
import com.example.examplemod.trade.network.SyncTradeListingsS2C;
import com.example.examplemod.trade.network.SyncTradeSessionS2C;
import com.example.examplemod.trade.network.TradeChatAppendS2C;
import com.example.examplemod.trade.network.TradeChatSendC2S;
import com.example.examplemod.trade.network.WithdrawFromOfferC2S;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Network channel for client-server sync.
 */
public class NetworkHandler {
    /**
     * Both peers must report exactly this string or the connection is refused. Any change to the
     * registration order below alters packet ids, so this value needs to change with it, or
     * mismatched builds would decode each other's packets as the wrong class.
     */
    private static final String PROTOCOL_VERSION = "1.3.0";
    
    /**
     * The acceptors use plain equals, so any version string other than PROTOCOL_VERSION is
     * rejected on either side. The channel is keyed by the namespace and path given here, not by
     * the mod's package.
     */
    public static final SimpleChannel INSTANCE = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("swells_marketplace", "main"),
        () -> PROTOCOL_VERSION,
        PROTOCOL_VERSION::equals,
        PROTOCOL_VERSION::equals
    );
    
    /**
     * Holds the next id to hand out. It is never reset, so after register() finishes it stays at
     * 49, one past the last id used.
     */
    private static int packetId = 0;
    
    /**
     * Returns the current value, then increments it. The first caller gets 0, the second 1, and so
     * on.
     */
    private static int nextId() {
        // Post-increment is why DepositCarriedToMarketC2S, registered first, gets id 0 rather than
        // 1.
        return packetId++;
    }
    
    /**
     * Registers 49 message types with ids 0 to 48, in call order. It must run exactly once and in
     * the same order on client and server. A second call would keep counting from 49 and
     * re-register every class under new ids. Inserting a packet anywhere other than the end shifts
     * the id of every packet after it.
     */
    public static void register() {
        // Deposit pipeline (FIRST)
        INSTANCE.registerMessage(nextId(), DepositCarriedToMarketC2S.class,
            DepositCarriedToMarketC2S::encode,
            DepositCarriedToMarketC2S::decode,
            DepositCarriedToMarketC2S::handle);
        
        // Client -> Server C2S packets
        INSTANCE.registerMessage(nextId(), RequestMarketInventoryC2S.class, 
            RequestMarketInventoryC2S::encode, 
            RequestMarketInventoryC2S::decode,
            RequestMarketInventoryC2S::handle);
        
        // Gets id 2. DepositCarriedToMarketC2S holds 0 and RequestMarketInventoryC2S holds 1,
        // because each id is the zero-based position of the call in this method.
        INSTANCE.registerMessage(nextId(), CreateSellOrderC2S.class, 
            CreateSellOrderC2S::encode, 
            CreateSellOrderC2S::decode,
            CreateSellOrderC2S::handle);
        
        // Gets id 3.
        INSTANCE.registerMessage(nextId(), RequestBrowseDataC2S.class, 
            RequestBrowseDataC2S::encode, 
            RequestBrowseDataC2S::decode,
            RequestBrowseDataC2S::handle);
        
        // Gets id 4.
        INSTANCE.registerMessage(nextId(), BuyOrderC2S.class, 
            BuyOrderC2S::encode, 
            BuyOrderC2S::decode,
            BuyOrderC2S::handle);
        
        // Gets id 5.
        INSTANCE.registerMessage(nextId(), MultiSellerPurchaseC2S.class, 
            MultiSellerPurchaseC2S::encode, 
            MultiSellerPurchaseC2S::decode,
            MultiSellerPurchaseC2S::handle);
        
        // Gets id 6.
        INSTANCE.registerMessage(nextId(), RequestCollectDataC2S.class, 
            RequestCollectDataC2S::encode, 
            RequestCollectDataC2S::decode,
            RequestCollectDataC2S::handle);
        
        // Gets id 7. CollectSalesC2S, registered next, gets 8.
        INSTANCE.registerMessage(nextId(), CollectPurchaseC2S.class, 
            CollectPurchaseC2S::encode, 
            CollectPurchaseC2S::decode,
            CollectPurchaseC2S::handle);
        
        // Collect sales
        INSTANCE.registerMessage(nextId(), CollectSalesC2S.class, 
            CollectSalesC2S::encode, 
            CollectSalesC2S::decode,
            CollectSalesC2S::handle);
        
        // Gets id 9.
        INSTANCE.registerMessage(nextId(), UnlistOrderC2S.class, 
            UnlistOrderC2S::encode, 
            UnlistOrderC2S::decode,
            UnlistOrderC2S::handle);
        
        // Gets id 10.
        INSTANCE.registerMessage(nextId(), ToggleAutoStockC2S.class, 
            ToggleAutoStockC2S::encode, 
            ToggleAutoStockC2S::decode,
            ToggleAutoStockC2S::handle);
        
        // Gets id 11.
        INSTANCE.registerMessage(nextId(), WithdrawMarketItemC2S.class, 
            WithdrawMarketItemC2S::encode, 
            WithdrawMarketItemC2S::decode,
            WithdrawMarketItemC2S::handle);
        
        // Gets id 12. RequestMyOrdersC2S, RequestCreditsC2S and CreateStallC2S, which follow, get
        // 13, 14 and 15.
        INSTANCE.registerMessage(nextId(), WithdrawMarketSlotC2S.class,
            WithdrawMarketSlotC2S::encode,
            WithdrawMarketSlotC2S::decode,
            WithdrawMarketSlotC2S::handle);
        
        // My Listings packets
        INSTANCE.registerMessage(nextId(), RequestMyOrdersC2S.class,
            RequestMyOrdersC2S::encode,
            RequestMyOrdersC2S::decode,
            RequestMyOrdersC2S::handle);
        
        // Request player's credit balance
        INSTANCE.registerMessage(nextId(), RequestCreditsC2S.class,
            RequestCreditsC2S::encode,
            RequestCreditsC2S::decode,
            RequestCreditsC2S::handle);
        
        // Stall packets
        INSTANCE.registerMessage(nextId(), CreateStallC2S.class,
            CreateStallC2S::encode,
            CreateStallC2S::decode,
            CreateStallC2S::handle);
        
        // Gets id 16. The SyncMarketInventoryS2C registration right after it gets 17. Both
        // directions draw from the same counter, so the client-to-server and server-to-client
        // grouping is only layout.
        INSTANCE.registerMessage(nextId(), CloseStallC2S.class,
            CloseStallC2S::encode,
            CloseStallC2S::decode,
            CloseStallC2S::handle);
        
        // Server -> Client S2C packets
        INSTANCE.registerMessage(nextId(), SyncMarketInventoryS2C.class, 
            SyncMarketInventoryS2C::encode, 
            SyncMarketInventoryS2C::decode,
            SyncMarketInventoryS2C::handle);
        
        // Gets id 18.
        INSTANCE.registerMessage(nextId(), SyncBrowseDataS2C.class, 
            SyncBrowseDataS2C::encode, 
            SyncBrowseDataS2C::decode,
            SyncBrowseDataS2C::handle);
        
        // Gets id 19.
        INSTANCE.registerMessage(nextId(), SyncMyOrdersS2C.class, 
            SyncMyOrdersS2C::encode, 
            SyncMyOrdersS2C::decode,
            SyncMyOrdersS2C::handle);
        
        // Gets id 20.
        INSTANCE.registerMessage(nextId(), SyncCollectDataS2C.class, 
            SyncCollectDataS2C::encode, 
            SyncCollectDataS2C::decode,
            SyncCollectDataS2C::handle);
        
        // Gets id 21.
        INSTANCE.registerMessage(nextId(), SyncCreditsS2C.class, 
            SyncCreditsS2C::encode, 
            SyncCreditsS2C::decode,
            SyncCreditsS2C::handle);
        
        // Gets id 22.
        INSTANCE.registerMessage(nextId(), BuyFailedS2C.class, 
            BuyFailedS2C::encode, 
            BuyFailedS2C::decode,
            BuyFailedS2C::handle);
        
        // Gets id 23. SyncOwnStallS2C, registered next, gets 24.
        INSTANCE.registerMessage(nextId(), BuyResultS2C.class, 
            BuyResultS2C::encode, 
            BuyResultS2C::decode,
            BuyResultS2C::handle);
        
        // Stall sync packets (S2C)
        INSTANCE.registerMessage(nextId(), SyncOwnStallS2C.class,
            SyncOwnStallS2C::encode,
            SyncOwnStallS2C::decode,
            SyncOwnStallS2C::handle);
        
        // Gets id 25. Its handler replaces SyncAllStallsS2C.ClientAllStallsCache with the received
        // map. RequestSoldStatsC2S, registered next, gets 26.
        INSTANCE.registerMessage(nextId(), SyncAllStallsS2C.class,
            SyncAllStallsS2C::encode,
            SyncAllStallsS2C::decode,
            SyncAllStallsS2C::handle);
        
        // Sold stats packets
        INSTANCE.registerMessage(nextId(), RequestSoldStatsC2S.class,
            RequestSoldStatsC2S::encode,
            RequestSoldStatsC2S::decode,
            RequestSoldStatsC2S::handle);
        
        // Gets id 27. RequestSoldStatsC2S sends exactly one of these for each valid request it
        // handles, with a flag saying whether stats were found.
        INSTANCE.registerMessage(nextId(), SyncSoldStatsS2C.class,
            SyncSoldStatsS2C::encode,
            SyncSoldStatsS2C::decode,
            SyncSoldStatsS2C::handle);
        
        // Trade system packets
        INSTANCE.registerMessage(nextId(), CreateTradeListingC2S.class,
            CreateTradeListingC2S::encode,
            CreateTradeListingC2S::decode,
            CreateTradeListingC2S::handle);
        
        // Gets id 29. CreateTradeListingC2S, just above, holds 28.
        INSTANCE.registerMessage(nextId(), RequestTradeListingsC2S.class,
            RequestTradeListingsC2S::encode,
            RequestTradeListingsC2S::decode,
            RequestTradeListingsC2S::handle);
        
        // Gets id 30.
        INSTANCE.registerMessage(nextId(), JoinTradeListingC2S.class,
            JoinTradeListingC2S::encode,
            JoinTradeListingC2S::decode,
            JoinTradeListingC2S::handle);
        
        // Gets id 31.
        INSTANCE.registerMessage(nextId(), CancelTradeListingC2S.class,
            CancelTradeListingC2S::encode,
            CancelTradeListingC2S::decode,
            CancelTradeListingC2S::handle);
        
        // Gets id 32.
        INSTANCE.registerMessage(nextId(), SyncTradeListingsS2C.class,
            SyncTradeListingsS2C::encode,
            SyncTradeListingsS2C::decode,
            SyncTradeListingsS2C::handle);
        
        // Gets id 33.
        INSTANCE.registerMessage(nextId(), SyncTradeSessionS2C.class,
            SyncTradeSessionS2C::encode,
            SyncTradeSessionS2C::decode,
            SyncTradeSessionS2C::handle);
        
        // Gets id 34.
        INSTANCE.registerMessage(nextId(), DepositToOfferC2S.class,
            DepositToOfferC2S::encode,
            DepositToOfferC2S::decode,
            DepositToOfferC2S::handle);
        
        // Gets id 35.
        INSTANCE.registerMessage(nextId(), WithdrawFromOfferC2S.class,
            WithdrawFromOfferC2S::encode,
            WithdrawFromOfferC2S::decode,
            WithdrawFromOfferC2S::handle);
        
        // Gets id 36.
        INSTANCE.registerMessage(nextId(), RequestCoinflipC2S.class,
            RequestCoinflipC2S::encode,
            RequestCoinflipC2S::decode,
            RequestCoinflipC2S::handle);
        
        // Gets id 37.
        INSTANCE.registerMessage(nextId(), AcceptCoinflipC2S.class,
            AcceptCoinflipC2S::encode,
            AcceptCoinflipC2S::decode,
            AcceptCoinflipC2S::handle);
        
        // Gets id 38.
        INSTANCE.registerMessage(nextId(), ChooseCoinflipSideC2S.class,
            ChooseCoinflipSideC2S::encode,
            ChooseCoinflipSideC2S::decode,
            ChooseCoinflipSideC2S::handle);
        
        // Gets id 39.
        INSTANCE.registerMessage(nextId(), DeclineCoinflipC2S.class,
            DeclineCoinflipC2S::encode,
            DeclineCoinflipC2S::decode,
            DeclineCoinflipC2S::handle);
        
        // Gets id 40.
        INSTANCE.registerMessage(nextId(), DeclineTradeC2S.class,
            DeclineTradeC2S::encode,
            DeclineTradeC2S::decode,
            DeclineTradeC2S::handle);
        
        // Gets id 41.
        INSTANCE.registerMessage(nextId(), LockOfferC2S.class,
            LockOfferC2S::encode,
            LockOfferC2S::decode,
            LockOfferC2S::handle);
        
        // Gets id 42.
        INSTANCE.registerMessage(nextId(), AcceptTradeC2S.class,
            AcceptTradeC2S::encode,
            AcceptTradeC2S::decode,
            AcceptTradeC2S::handle);
        
        // Gets id 43.
        INSTANCE.registerMessage(nextId(), LeaveTradeC2S.class,
            LeaveTradeC2S::encode,
            LeaveTradeC2S::decode,
            LeaveTradeC2S::handle);
        
        // Gets id 44. TradeChatSendC2S and DepositPlayerSlotToMarketC2S, registered after it, get
        // 45 and 46.
        INSTANCE.registerMessage(nextId(), KickBuyerFromTradeC2S.class,
            KickBuyerFromTradeC2S::encode,
            KickBuyerFromTradeC2S::decode,
            KickBuyerFromTradeC2S::handle);
        
        // Trade chat packets
        INSTANCE.registerMessage(nextId(), TradeChatSendC2S.class,
            TradeChatSendC2S::encode,
            TradeChatSendC2S::decode,
            TradeChatSendC2S::handle);
        
        // Deposit from player slot to marketplace
        INSTANCE.registerMessage(nextId(), DepositPlayerSlotToMarketC2S.class,
            DepositPlayerSlotToMarketC2S::encode,
            DepositPlayerSlotToMarketC2S::decode,
            DepositPlayerSlotToMarketC2S::handle);
        
        // Gets id 47, and OpenMarketScreenPacket below gets 48, the last id. New packets are
        // appended after that call so that no existing id moves.
        INSTANCE.registerMessage(nextId(), TradeChatAppendS2C.class,
            TradeChatAppendS2C::encode,
            TradeChatAppendS2C::decode,
            TradeChatAppendS2C::handle);
        
        // Open market screen packet
        INSTANCE.registerMessage(nextId(), OpenMarketScreenPacket.class,
            OpenMarketScreenPacket::encode,
            OpenMarketScreenPacket::decode,
            OpenMarketScreenPacket::handle);
    }
    
    /**
     * Send packet to a specific player (server -> client).
     */
    public static void sendToPlayer(ServerPlayer player, Object packet) {
        // The supplier captures the given player, so only that one connection receives the packet.
        // Call this on the server only.
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }
    
    /**
     * Send packet to all players (server -> all clients).
     */
    public static void sendToAll(Object packet) {
        // Sends to every connected client. SyncAllStallsS2C carries the full stall map, so one
        // broadcast gives every client the same snapshot.
        INSTANCE.send(PacketDistributor.ALL.noArg(), packet);
    }
    
    /**
     * Send packet to server (client -> server).
     */
    public static void sendToServer(Object packet) {
        // Client-side only. The packet is encoded with the encoder registered for its class, which
        // is how the server picks the matching decoder.
        INSTANCE.sendToServer(packet);
    }
}
