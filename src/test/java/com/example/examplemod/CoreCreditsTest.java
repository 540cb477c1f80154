/*
 * Starts a test server on a temporary directory through Host and checks the network channel's
 * packet registration, the credits and debug commands, mob and ore rewards, what a player receives
 * on login, and that the market inventory outlives death and a restart. Each test stores its Host
 * in the field so the AfterEach hook can stop it even when an assertion fails; a test that
 * restarts reassigns the field. Players are driven by text commands passed to host.exec, and
 * packets are sent as if from a client with host.send.
 */
package com.example.examplemod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.marketplace.stalls.StallStyle;
import com.example.examplemod.network.CreateStallC2S;
import com.example.examplemod.network.DepositCarriedToMarketC2S;
import com.example.examplemod.network.NetworkHandler;
import com.example.examplemod.network.SyncAllStallsS2C;
import com.example.examplemod.network.SyncCreditsS2C;
import com.example.examplemod.network.SyncOwnStallS2C;
import com.example.examplemod.util.ItemStackIdentity;

import host.Host;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loading, credits, rewards, login sync and the market inventory across death. */
class CoreCreditsTest {
    /**
     * JUnit gives each test a fresh directory, so config files and saved data never carry over
     * between tests.
     */
    @TempDir
    Path dir;
    Host host;

    @AfterEach
    void stop() {
        if (host != null) host.stop();
    }

    /**
     * Reads the server-side balance from the CreditsManager of the player's level, not from any
     * client cache.
     */
    static long credits(Host h, String name) {
        ServerPlayer p = h.player(name);
        return CreditsManager.get(p.m_284548_()).getCredits(p.m_20148_());
    }

    /**
     * Returns an empty string when nothing was sent, so an assertion on it fails by mismatch
     * rather than with an index exception.
     */
    static String last(List<String> messages) {
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }

    @Test
    void loadRegistersAllPacketsInOrderAndTheCommands() throws Exception {
        host = Host.start(dir);
        // The expected registration order. Entries prefixed trade. or market. live in other
        // packages, and the loop below maps them.
        String[] order = {"DepositCarriedToMarketC2S", "RequestMarketInventoryC2S", "CreateSellOrderC2S", "RequestBrowseDataC2S",
            "BuyOrderC2S", "MultiSellerPurchaseC2S", "RequestCollectDataC2S", "CollectPurchaseC2S", "CollectSalesC2S",
            "UnlistOrderC2S", "ToggleAutoStockC2S", "WithdrawMarketItemC2S", "WithdrawMarketSlotC2S", "RequestMyOrdersC2S",
            "RequestCreditsC2S", "CreateStallC2S", "CloseStallC2S", "SyncMarketInventoryS2C", "SyncBrowseDataS2C",
            "SyncMyOrdersS2C", "SyncCollectDataS2C", "SyncCreditsS2C", "BuyFailedS2C", "BuyResultS2C", "SyncOwnStallS2C",
            "SyncAllStallsS2C", "RequestSoldStatsC2S", "SyncSoldStatsS2C", "trade.CreateTradeListingC2S",
            "trade.RequestTradeListingsC2S", "trade.JoinTradeListingC2S", "trade.CancelTradeListingC2S",
            "trade.SyncTradeListingsS2C", "trade.SyncTradeSessionS2C", "trade.DepositToOfferC2S", "trade.WithdrawFromOfferC2S",
            "trade.RequestCoinflipC2S", "trade.AcceptCoinflipC2S", "trade.ChooseCoinflipSideC2S", "trade.DeclineCoinflipC2S",
            "trade.DeclineTradeC2S", "trade.LockOfferC2S", "trade.AcceptTradeC2S", "trade.LeaveTradeC2S",
            "trade.KickBuyerFromTradeC2S", "trade.TradeChatSendC2S", "trade.DepositPlayerSlotToMarketC2S",
            "trade.TradeChatAppendS2C", "market.OpenMarketScreenPacket"};
        SimpleChannel channel = NetworkHandler.INSTANCE;
        assertTrue(NetworkRegistry.channels().contains(channel));
        // SimpleChannel keeps its codecs in a private byClass map, so the test reads it by
        // reflection; each codec's private index field gives the packet's registration index.
        Field byClass = SimpleChannel.class.getDeclaredField("byClass");
        byClass.setAccessible(true);
        java.util.Map<?, ?> codecs = (java.util.Map<?, ?>) byClass.get(channel);
        java.util.function.Function<String, Integer> index = fqn -> {
            try {
                Object codec = codecs.get(Class.forName(fqn));
                Field f = codec.getClass().getDeclaredField("index");
                f.setAccessible(true);
                return (Integer) f.get(codec);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(fqn, e);
            }
        };
        // Indices are checked relative to the first packet, so the test depends only on each later
        // packet being exactly one higher, not on the starting number.
        int base = index.apply("com.example.examplemod.network." + order[0]);
        for (int i = 0; i < order.length; i++) {
            // Maps a short name to a class name: "trade.LockOfferC2S" becomes
            // com.example.examplemod.trade.network.LockOfferC2S, "market.OpenMarketScreenPacket"
            // goes under marketplace.network, and a name with no dot goes under network.
            String n = order[i].replace("trade.", "trade.network.").replace("market.", "marketplace.network.");
            String fqn = "com.example.examplemod." + (n.contains(".") ? n : "network." + n);
            assertEquals(base + i, index.apply(fqn), fqn);
        }
        // Both counts must be 49. The first guards the list itself; the second checks that the
        // channel holds no packet missing from the list.
        assertEquals(49, order.length);
        assertEquals(49, codecs.size());
        // Each command name must exist as a child of the root command node.
        for (String cmd : List.of("credits", "marketdebug", "jointrade", "market")) {
            assertNotNull(host.server().m_129892_().m_82094_().getRoot().getChild(cmd), cmd);
        }
        // Starting the server alone must write the rewards config file into the config folder.
        assertTrue(Files.exists(dir.resolve("config").resolve(RewardsConfig.FILE_NAME)), "rewards file created");
    }

    @Test
    void creditsCommandAndAddWithRefusals() {
        host = Host.start(dir);
        host.exec("login alice");
        host.exec("login bob");
        host.exec("op bob");
        host.exec("alice: /credits");
        assertEquals("You have 0 credits.", last(host.messages("alice")));

        host.exec("bob: /credits add alice 50");
        assertTrue(last(host.messages("bob")).contains("Added 50 credits to alice (new balance: 50)"));
        // The newest packet alice received must be the credits sync carrying her new balance.
        Object sync = host.received("alice").get(host.received("alice").size() - 1);
        assertEquals(50, ((SyncCreditsS2C) sync).getCredits());

        // Counts are taken before three refused adds. Together the refusals must add one message
        // for alice and two for bob, and leave the balance at 50.
        int aliceSeen = host.messages("alice").size();
        int bobSeen = host.messages("bob").size();
        host.exec("alice: /credits add alice 5");     // no permission
        host.exec("bob: /credits add alice 0");       // amount below 1
        host.exec("bob: /credits add nobody 5");      // unknown player
        assertEquals(50, credits(host, "alice"));
        assertEquals(aliceSeen + 1, host.messages("alice").size());
        assertEquals(bobSeen + 2, host.messages("bob").size());
        host.exec("alice: /credits");
        assertEquals("You have 50 credits.", last(host.messages("alice")));
    }

    @Test
    void marketdebugIdentitySwitchesLoggingForOpsOnly() throws Exception {
        host = Host.start(dir);
        host.exec("login alice");
        host.exec("login bob");
        host.exec("op bob");
        // DEBUG_ENABLED is a private static flag, read through reflection to see the command's
        // real effect. Alice is not an operator, so her command must leave it false.
        Field flag = ItemStackIdentity.class.getDeclaredField("DEBUG_ENABLED");
        flag.setAccessible(true);
        host.exec("alice: /marketdebug identity on");
        assertFalse((boolean) flag.get(null));
        host.exec("bob: /marketdebug identity on");
        assertEquals("Item identity debug logging ENABLED", last(host.messages("bob")));
        assertTrue((boolean) flag.get(null));
        host.exec("bob: /marketdebug identity off");
        assertEquals("Item identity debug logging DISABLED", last(host.messages("bob")));
        assertFalse((boolean) flag.get(null));
    }

    @Test
    void mobRewardsSharedByDamageAndNoneForSpawnerOrEggMobs() {
        host = Host.start(dir);
        host.exec("login alice");
        host.exec("login bob");
        // A zombie killed with no spawner or egg marker sets the full reward that the later split
        // is measured against.
        host.exec("kill alice zombie");
        long full = credits(host, "alice");
        assertTrue(full > 0, "a natural zombie pays");

        // Kills marked as coming from a spawner or a spawn egg must add nothing to the balance.
        host.exec("kill alice zombie spawner");
        host.exec("kill alice zombie spawn_egg");
        assertEquals(full, credits(host, "alice"));

        // alice deals 3/4 of the damage, bob 1/4; bob lands the killing blow
        ServerPlayer alice = host.player("alice");
        ServerPlayer bob = host.player("bob");
        LivingEntity zombie = (LivingEntity) EntityType.ZOMBIE.m_20615_(alice.m_284548_());
        // Alice's hurt event adds 15 damage and bob's adds 5, so the reward splits 3/4 to 1/4 by
        // damage even though bob lands the kill. With a full reward of 10, the test expects alice
        // to gain Math.round(7.5) = 8 and bob Math.round(2.5) = 3.
        MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(zombie, new DamageSource(alice), 15f));
        MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(zombie, new DamageSource(bob), 5f));
        zombie.m_21153_(0f);
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(zombie, new DamageSource(bob)));
        assertEquals(Math.round(full * 0.75), credits(host, "alice") - full);
        assertEquals(Math.round(full * 0.25), credits(host, "bob"));
    }

    @Test
    void oreRewardsFromTheConfigFileAndPlacedOresPayNothing() throws Exception {
        host = Host.start(dir);
        Path file = dir.resolve("config").resolve(RewardsConfig.FILE_NAME);
        String text = Files.readString(file, StandardCharsets.UTF_8);
        // Each listed ore must have a positive reward in the default file.
        for (String ore : List.of("coal_ore", "iron_ore", "deepslate_diamond_ore", "nether_quartz_ore", "ancient_debris")) {
            assertTrue(RewardsConfig.getOreReward("minecraft:" + ore) > 0, ore);
        }
        assertEquals(0, RewardsConfig.getMobReward("minecraft:zombie"));

        host.exec("login alice");
        host.exec("mine alice minecraft:diamond_ore");
        long diamond = RewardsConfig.getOreReward("minecraft:diamond_ore");
        assertEquals(diamond, credits(host, "alice"));
        // An ore alice placed herself, and plain stone, must both leave her balance at exactly one
        // diamond reward.
        host.exec("place alice minecraft:diamond_ore");
        host.exec("mine alice minecraft:diamond_ore");
        host.exec("mine alice minecraft:stone");
        assertEquals(diamond, credits(host, "alice"));

        // The server reads the file at start: an edited value is used after a restart.
        Files.writeString(file, text.replaceAll("\"minecraft:diamond_ore\": *\\d+", "\"minecraft:diamond_ore\": 7"));
        host.stop();
        host = Host.start(dir);
        host.exec("login alice");
        host.exec("mine alice minecraft:diamond_ore");
        assertEquals(diamond + 7, credits(host, "alice"));
    }

    @Test
    void loginSyncsCreditsAndStallsAndTheHudShowsCredits() {
        host = Host.start(dir);
        host.exec("login alice");
        host.exec("/credits add alice 42");
        host.send("alice", new CreateStallC2S(StallStyle.FIRE, "Gems"));
        host.exec("logout alice");
        host.exec("login alice");
        List<Object> got = host.received("alice");
        // Only the last four packets are examined. The first three must be the credits, all-stalls
        // and own-stall syncs in that order; the fourth is not checked.
        got = got.subList(got.size() - 4, got.size());
        assertEquals(42, ((SyncCreditsS2C) got.get(0)).getCredits());
        assertTrue(got.get(1) instanceof SyncAllStallsS2C);
        assertTrue(got.get(2) instanceof SyncOwnStallS2C);

        host.exec("client alice");
        String hud = host.exec("screen");
        assertTrue(hud.contains("Credits:") && hud.contains("42"), hud);
        assertEquals("Gems", SyncOwnStallS2C.ClientOwnStallCache.getStallName());
    }

    @Test
    void marketInventorySurvivesDeathRelogAndRestart() {
        host = Host.start(dir);
        host.exec("login alice");
        host.exec("client alice");
        host.exec("give alice minecraft:diamond 20");
        // Picks up slot 0 so that DepositCarriedToMarketC2S has a carried stack to move.
        host.exec("carry 0");
        host.send("alice", new DepositCarriedToMarketC2S());
        // The 20 diamonds must still be in market slot 0 after death, and again after a restart on
        // the same directory, so they must be persisted rather than only kept in memory.
        host.exec("die alice");
        MarketInventoryCapability inv = MarketInventoryCapability.getMarketInventory(host.player("alice"));
        assertEquals(20, inv.getStackInSlot(0).m_41613_());
        host.stop();
        host = Host.start(dir);
        host.exec("login alice");
        inv = MarketInventoryCapability.getMarketInventory(host.player("alice"));
        assertEquals(20, inv.getStackInSlot(0).m_41613_());
    }
}
