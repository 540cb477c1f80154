/*
 * Acts as the mod's entry point and wires the other parts together. The constructor registers the
 * market menu type, capabilities, networking and the gameplay listeners. The @SubscribeEvent
 * methods then handle the server's life: start, commands, player clone, login, logout, every tick
 * and stop. Most per-world state (credits, stalls, trades, sold stats) is fetched through static
 * get(level) accessors, so these handlers hold no state of their own and only pass the level
 * through. Player-facing state reaches clients only through explicit NetworkHandler.sendToPlayer
 * calls, such as the full sync done at login.
 */
package com.example.examplemod;

import com.example.examplemod.capability.MarketInventoryAttachment;
import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.marketplace.MarketCommand;
import com.example.examplemod.marketplace.MarketData;
import com.example.examplemod.marketplace.SoldStatsData;
import com.example.examplemod.network.NetworkHandler;
import com.example.examplemod.network.SyncAllStallsS2C;
import com.example.examplemod.network.SyncCreditsS2C;
import com.example.examplemod.network.SyncOwnStallS2C;
import com.example.examplemod.server.MarketMenu;
import com.example.examplemod.trade.TradeData;
import com.example.examplemod.trade.TradeListing;
import com.example.examplemod.trade.TradeManager;
import com.example.examplemod.trade.TradeSession;
import com.example.examplemod.trade.network.SyncTradeListingsS2C;
import com.example.examplemod.trade.network.SyncTradeSessionS2C;
import com.example.examplemod.util.ItemStackIdentity;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Main mod class for the marketplace credits mod.
 */
@Mod(ExampleMod.MOD_ID)
public class ExampleMod {
    // ==================== MOD METADATA ====================
    public static final String MOD_ID = "swells_marketplace";
    public static final String PROTOCOL_VERSION = "1.3.0";

    private static final Logger LOGGER = LogUtils.getLogger();

    // ==================== REGISTRATION SYSTEMS ====================
    public static final DeferredRegister<MenuType<?>> MENU_TYPES =
        DeferredRegister.create(ForgeRegistries.MENU_TYPES, MOD_ID);

    /**
     * The deferred register builds the MenuType lazily, and only after MENU_TYPES is attached to
     * the mod bus in the constructor. Calling get() on this supplier before registry events have
     * run has no value to return.
     */
    public static final Supplier<MenuType<MarketMenu>> MARKET_MENU =
        MENU_TYPES.register("market_menu", () ->
            new MenuType<>(MarketMenu::new, FeatureFlags.f_244280_.m_247355_())
        );

    // ==================== CONSTRUCTOR ====================
    public ExampleMod() {
        // Runs once when the mod loader constructs the mod. Registries and capability registration
        // are attached to the mod event bus. The credits handler, the spawn tracker and this
        // instance's own handlers go on MinecraftForge.EVENT_BUS, where level, player, command and
        // server events are posted.
        LOGGER.info("=== MARKETPLACE CREDITS MOD STARTING UP ===");
        LOGGER.info("Version: " + PROTOCOL_VERSION);
        LOGGER.info("NeoForge: 47.1.x");
        LOGGER.info("Minecraft: 1.20.1");

        // Get the mod event bus
        IEventBus modEventBus =
            FMLJavaModLoadingContext.get()
                .getModEventBus();

        // Register deferred registries
        MENU_TYPES.register(modEventBus);

        // Register capabilities on the MOD bus (not MinecraftForge.EVENT_BUS)
        modEventBus.addListener(this::registerCapabilities);

        // Register networking
        NetworkHandler.register();
        // DEBUG: Verify registration by logging
        CreditsEventHandler eventHandler = new CreditsEventHandler();
        // Registering an instance subscribes its non-static @SubscribeEvent methods.
        // CreditsEventHandler's handlers are instance methods, so passing the object and not the
        // class is what makes them fire.
        LOGGER.info("Created CreditsEventHandler: " + eventHandler.getClass().getName());

        MinecraftForge.EVENT_BUS.register(eventHandler);
        LOGGER.info("Registered CreditsEventHandler to MinecraftForge.EVENT_BUS");
        
        // Register mob spawn tracker for anti-exploit
        MobSpawnTracker mobSpawnTracker = new MobSpawnTracker();
        // CreditsEventHandler.onMobKill asks MobSpawnTracker whether a killed mob came from a
        // spawner or was spawned artificially. It refuses payouts for those mobs, so the tracker
        // is registered next to the credits handler.
        MinecraftForge.EVENT_BUS.register(mobSpawnTracker);
        LOGGER.info("Registered MobSpawnTracker for anti-exploit");

        // Register event handlers
        MinecraftForge.EVENT_BUS.register(this);

        // The lifecycle, command, login, logout, clone and tick handlers in this class are all
        // instance methods. They are subscribed only because register(this) runs just above.
        LOGGER.info("Mod initialization complete");
    }

    // ==================== CAPABILITY REGISTRATION ====================
    private void registerCapabilities(RegisterCapabilitiesEvent event) {
        // Delegates to MarketInventoryAttachment while the capability registration event is in
        // progress. onPlayerClone and onPlayerLogin later read the market inventory through
        // MarketInventoryCapability.
        MarketInventoryAttachment.registerCapability(event);
    }

    // ==================== LIFECYCLE EVENTS ====================
    /**
     * Called when server starts.
     */
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // Load rewards config
        RewardsConfig.load();

        // RewardsConfig.load() is called on every server start, before players can join.
        // CreditsEventHandler.onBlockBreak therefore reads ore rewards through
        // RewardsConfig.getOreReward only after this load has run.
        MinecraftServer server = event.getServer();
        ServerLevel overworld = server.m_129783_();

        // SoldStatsData is fetched from the overworld here so that its count of loaded events can
        // be logged at start. When the overworld is null, the step is skipped without error.
        if (overworld != null) {
            // Initialize sold stats data
            SoldStatsData soldStats = SoldStatsData.get(overworld);
            LOGGER.info("Initialized SoldStatsData - {} events loaded",
                       soldStats.getEventCount());
        }
    }

    /**
     * Called when server stops.
     * Ensures all trade sessions and listings are properly cleaned up.
     */
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Trade cleanup on shutdown goes through TradeManager with the overworld. Any exception is
        // caught and logged, so a failure in cleanup does not propagate out of the stopping event.
        LOGGER.info("Server stopping - cleaning up all trade sessions and listings");
        try {
            MinecraftServer serverInstance = event.getServer();
            ServerLevel overworld = serverInstance.m_129783_();
            if (overworld != null) {
                // Clean up all trade sessions and listings
                TradeManager.handleServerShutdown(overworld);
            }
        } catch (Exception e) {
            LOGGER.error("Error during trade cleanup on server shutdown: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // ==================== COMMAND REGISTRATION ====================
    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        // Register /credits command
        event.getDispatcher().register(
                Commands.m_82127_("credits")
                        .then(Commands.m_82127_("add")
                                .requires(source -> source.m_6761_(2)) // Requires op level 2
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("amount", LongArgumentType.longArg(1))
                                                .executes(context -> {
                                                    // Handles /credits add <player> <amount>, which
                                                    // needs permission level 2. longArg(1) rejects
                                                    // amounts below 1 before this code runs, so
                                                    // addCredits' early return for amount <= 0 is never
                                                    // reached from here. Example: a player holding 50
                                                    // credits given 25 ends with a reported and synced
                                                    // balance of 75.
                                                    ServerPlayer targetPlayer = EntityArgument.m_91474_(context, "player");
                                                    long amount = LongArgumentType.getLong(context, "amount");

                                                    // CreditsManager.get resolves the wallet map from
                                                    // the overworld's data storage whichever level is
                                                    // passed. A target player standing in another
                                                    // dimension therefore still gets the same wallet.
                                                    CreditsManager creditsManager = CreditsManager.get(targetPlayer.m_284548_());
                                                    creditsManager.addCredits(targetPlayer.m_20148_(), amount);

                                                    // The manager is updated with addCredits, which does
                                                    // not sync, so the new balance is read back here and
                                                    // pushed to the target's client below. The sender is
                                                    // not sent anything over the network, only shown the
                                                    // feedback message.
                                                    long newBalance = creditsManager.getCredits(targetPlayer.m_20148_());
                                                    context.getSource().m_288197_(
                                                            () -> Component.m_237113_("Added " + amount + " credits to " + targetPlayer.m_7755_().getString())
                                                                    .m_130940_(ChatFormatting.GREEN)
                                                                    .m_7220_(Component.m_237113_(" (new balance: " + newBalance + ")")
                                                                            .m_130940_(ChatFormatting.GRAY)),
                                                            true
                                                    );

                                                    // Sync credits to client
                                                    NetworkHandler.sendToPlayer(targetPlayer, new SyncCreditsS2C(newBalance));

                                                    return 1;
                                                })
                                        )
                                )
                        )
                        // /credits - show own balance
                        .executes(context -> {
                            // The bare /credits branch has no permission requirement, so any
                            // player can read their own balance. It only reports the stored value
                            // and sends no sync packet.
                            ServerPlayer player = context.getSource().m_81375_();
                            CreditsManager creditsManager = CreditsManager.get(player.m_284548_());
                            long credits = creditsManager.getCredits(player.m_20148_());
                            context.getSource().m_288197_(
                                    () -> Component.m_237113_("You have " + credits + " credits."),
                                    false
                            );
                            return 1;
                        })
        );

        // /marketdebug command for identity diagnostics
        event.getDispatcher().register(
                Commands.m_82127_("marketdebug")
                        .requires(source -> source.m_6761_(2)) // Requires op

                        // /marketdebug identity on/off
                        .then(Commands.m_82127_("identity")
                                .then(Commands.m_82127_("on")
                                        .executes(context -> {
                                            // The whole /marketdebug tree is gated at its root by
                                            // permission level 2, so both the on and off branches
                                            // need op. The flag is set through ItemStackIdentity's
                                            // static setter, so it is shared by every player
                                            // rather than held per player.
                                            ItemStackIdentity.setDebugEnabled(true);
                                            context.getSource().m_288197_(
                                                    () -> Component.m_237113_("Item identity debug logging ENABLED")
                                                            .m_130940_(ChatFormatting.GREEN),
                                                    true
                                            );
                                            return 1;
                                        }))
                                .then(Commands.m_82127_("off")
                                        .executes(context -> {
                                            ItemStackIdentity.setDebugEnabled(false);
                                            context.getSource().m_288197_(
                                                    () -> Component.m_237113_("Item identity debug logging DISABLED")
                                                            .m_130940_(ChatFormatting.YELLOW),
                                                    true
                                            );
                                            return 1;
                                        })))
        );

        // /jointrade command - lets a player join a trade listing by its id
        event.getDispatcher().register(
                Commands.m_82127_("jointrade")
                        .then(Commands.m_82129_("listingId", UuidArgument.m_113850_())
                                .executes(context -> {
                                    // Handles /jointrade <listingId>, which has no permission
                                    // requirement. Listings are looked up in the TradeData of the
                                    // joining player's level. Each failure path sends an error
                                    // message and returns 0, which Brigadier treats as an
                                    // unsuccessful run.
                                    ServerPlayer player = context.getSource().m_81375_();
                                    UUID listingId = UuidArgument.m_113853_(context, "listingId");

                                    TradeData data = TradeData.get(player.m_284548_());
                                    TradeListing listing = data.getListing(listingId);

                                    if (listing == null) {
                                        context.getSource().m_81352_(
                                                Component.m_237113_("Trade not found or no longer available.")
                                                        .m_130940_(ChatFormatting.RED)
                                        );
                                        return 0;
                                    }

                                    // Can't join own trade
                                    if (listing.getListerId().equals(player.m_20148_())) {
                                        context.getSource().m_81352_(
                                                Component.m_237113_("You cannot join your own trade!")
                                                        .m_130940_(ChatFormatting.RED)
                                        );
                                        return 0;
                                    }

                                    // Create session
                                    TradeSession session = data.createSession(listing, player.m_20148_(),
                                            player.m_7755_().getString());
                                    // A null result from createSession is reported as the listing
                                    // being unavailable or already having a partner. When a
                                    // session is created, every client is first sent the updated
                                    // listing set, then the joiner gets the session and the lister
                                    // gets it only if still online.
                                    if (session != null) {
                                        // Broadcast updated listings
                                        SyncTradeListingsS2C.broadcastToAll(player.m_284548_());

                                        // Open trade GUI for both players
                                        SyncTradeSessionS2C.sendToPlayer(player, session);
                                        // The lister is found by UUID in the server's player list.
                                        // If they are offline the lookup gives null, and only the
                                        // joining player is sent the session.
                                        ServerPlayer lister = player.m_20194_().m_6846_().m_11259_(listing.getListerId());
                                        if (lister != null) {
                                            SyncTradeSessionS2C.sendToPlayer(lister, session);
                                        }

                                        return 1;
                                    } else {
                                        context.getSource().m_81352_(
                                                Component.m_237113_("Trade is no longer available or already has a partner.")
                                                        .m_130940_(ChatFormatting.RED)
                                        );
                                        return 0;
                                    }
                                })
                        )
        );

        // Register all /market commands
        MarketCommand.register(event.getDispatcher());
    }

    // ==================== PLAYER DEATH/RESPAWN - PRESERVE MARKET INVENTORY ====================
    @SubscribeEvent
    public void onPlayerClone(PlayerEvent.Clone event) {
        // Forge posts the clone event both when a player respawns after death and when returning
        // from the End, and this code does not tell the two apart. The old player's capabilities
        // are revived just long enough to read them, then invalidated again at the end of the
        // method, so this order must hold.
        Player original = event.getOriginal();
        Player newPlayer = event.getEntity();

        // Revive caps to access capabilities (they were invalidated on death)
        original.reviveCaps();

        // Copy market inventory from original to new player
        if (MarketInventoryCapability.hasMarketInventory(original)) {
            MarketInventoryCapability originalInv = MarketInventoryCapability.getMarketInventory(original);
            MarketInventoryCapability newInv = MarketInventoryCapability.getMarketInventory(newPlayer);

            if (originalInv != null && newInv != null) {
                // Copy all items from original market inventory to new player
                for (int i = 0; i < originalInv.getSlots(); i++) {
                    // Slots are copied by index, with the loop bounded by the original inventory's
                    // slot count. Copying all slots with setStackInSlot, instead of merging,
                    // leaves the new inventory matching the old one slot for slot.
                    ItemStack stack = originalInv.getStackInSlot(i).m_41777_();
                    newInv.setStackInSlot(i, stack);
                }
                LOGGER.info("Preserved market inventory for player " + newPlayer.m_7755_().getString() +
                           " through death");
            }
        }

        // Invalidate capabilities on the original player again
        original.invalidateCaps();
    }

    // ==================== PLAYER LOGIN - SYNC CREDITS ====================
    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        Player player = event.getEntity();

        // The login sync sends, in order: the credits balance, every registered stall, the
        // player's own stall if one exists, and the market inventory if the capability is present.
        // All four steps share one try block, so an exception in an early step skips the later
        // ones but does not propagate out of the login event.
        if (player instanceof ServerPlayer serverPlayer && !player.m_9236_().f_46443_) {
            try {
                ServerLevel serverLevel = serverPlayer.m_284548_();

                // Get credits balance
                CreditsManager creditsManager = CreditsManager.get(serverLevel);
                long credits = creditsManager.getCredits(serverPlayer.m_20148_());

                LOGGER.debug("Player {} logged in with {} credits", player.m_7755_().getString(), credits);
                NetworkHandler.sendToPlayer(serverPlayer, new SyncCreditsS2C(credits));

                // Get all registered stalls and send to this player
                MarketData marketData = MarketData.get(serverLevel);
                // Each stall is reduced to its name and style id, keyed by owner UUID, before the
                // map is sent in one SyncAllStallsS2C. The player's own stall follows as a
                // separate packet carrying its full style object.
                Map<UUID, MarketData.PlayerStallInfo> allStalls = marketData.getAllStalls();
                Map<UUID, SyncAllStallsS2C.StallEntry> stallEntries = new HashMap<>();
                for (Map.Entry<UUID, MarketData.PlayerStallInfo> entry : allStalls.entrySet()) {
                    stallEntries.put(entry.getKey(),
                            new SyncAllStallsS2C.StallEntry(entry.getValue().getStallName(), entry.getValue().getStyle().getId()));
                }
                NetworkHandler.sendToPlayer(serverPlayer, new SyncAllStallsS2C(stallEntries));
                LOGGER.debug("Synced {} stalls to {}", stallEntries.size(), player.m_7755_().getString());

                // Send the player's own stall info (if they have one)
                MarketData.PlayerStallInfo ownStall = marketData.getPlayerStall(serverPlayer.m_20148_());
                if (ownStall != null) {
                    NetworkHandler.sendToPlayer(serverPlayer, new SyncOwnStallS2C(ownStall.getStallName(), ownStall.getStyle()));
                    LOGGER.debug("Synced own stall to {} (stall: {})", player.m_7755_().getString(), ownStall.getStallName());
                }
                MarketInventoryCapability marketInv = MarketInventoryCapability.getMarketInventory(serverPlayer);
                if (marketInv != null) {
                    NetworkHandler.sendToPlayer(serverPlayer, com.example.examplemod.network.SyncMarketInventoryS2C.of(marketInv));
                }
            } catch (Exception e) {
                LOGGER.error("Failed to sync credits/stalls on player login: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    // ==================== PLAYER LOGOUT - TRADE CLEANUP ====================
    /**
     * Called when a player logs out.
     * Checks if they were involved in any trades and handles cleanup.
     */
    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Player player = event.getEntity();

        // Trade cleanup for a leaving player is delegated to TradeManager.handlePlayerDisconnect.
        // The call is wrapped in a try block so that a failure only logs an error and the logout
        // continues.
        if (player instanceof ServerPlayer serverPlayer && !player.m_9236_().f_46443_) {
            try {
                // Use TradeManager to handle player disconnect
                TradeManager.handlePlayerDisconnect(serverPlayer);
                LOGGER.info("Handled trade session cleanup for disconnecting player {}", player.m_7755_().getString());
            } catch (Exception e) {
                LOGGER.error("Failed to handle trade session cleanup on player logout: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    // ==================== SERVER TICK - TRADE SESSION TIMEOUT ====================
    /**
     * Called every server tick.
     * Delegates to TradeManager for trade timeout checking.
     */
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Only run at END phase
        if (event.phase != TickEvent.Phase.END) {
            // ServerTickEvent is posted at both START and END of each server tick. Returning on
            // START makes TradeManager.tick() run once per server tick.
            return;
        }

        try {
            // Trade state is taken from the overworld's TradeManager, so timeouts are checked once
            // per tick for all dimensions together. An exception is logged and swallowed so that
            // it does not escape the tick event, and the next tick tries again.
            MinecraftServer server = event.getServer();
            ServerLevel overworld = server.m_129783_();

            if (overworld != null) {
                // Use TradeManager to handle timeouts
                TradeManager.get(overworld).tick();
            }
        } catch (Exception e) {
            LOGGER.error("Error in trade manager tick: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
