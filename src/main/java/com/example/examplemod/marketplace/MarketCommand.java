/*
 * Registers the market command in two forms. The bare form sends the calling player their own
 * stall, then a map of every stall, then the request to open the screen. The op-only purge
 * subcommand wipes orders, purchases and credits, empties each online player's market inventory,
 * and resyncs every online player. Purge works on the level's saved data, so it affects all
 * players, not just the caller.
 */
package com.example.examplemod.marketplace;

import com.example.examplemod.CreditsManager;
import com.example.examplemod.capability.MarketInventoryAttachment;
import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.marketplace.network.OpenMarketScreenPacket;
import com.example.examplemod.network.NetworkHandler;
import com.example.examplemod.network.SyncAllStallsS2C;
import com.example.examplemod.network.SyncOwnStallS2C;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Command to open the marketplace GUI and manage marketplace data
 */
public class MarketCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The purge branch is a child literal with its own permission check. The trailing executes
        // makes plain "market" run openMarketGUI, so only the subcommand needs level 2.
        dispatcher.register(
            Commands.m_82127_("market")
                .then(Commands.m_82127_("purge")
                    .requires(source -> source.m_6761_(2)) // Require permission level 2 (op)
                    .executes(MarketCommand::purgeMarketData)
                )
                .executes(MarketCommand::openMarketGUI)
        );
    }

    private static int openMarketGUI(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        // The entity must be a ServerPlayer. Console and command-block sources get an error and
        // result 0, because the packets below need a player connection.
        if (!(source.m_81373_() instanceof ServerPlayer player)) {
            source.m_81352_(Component.m_237113_("Only players can use this command"));
            return 0;
        }

        // Get player's stall info
        MarketData marketData = MarketData.get(player.m_284548_());
        MarketData.PlayerStallInfo stallInfo = marketData.getPlayerStall(player.m_20148_());

        // Send own stall data
        if (stallInfo != null) {
            // A packet is sent either way. The no-argument form goes to players with no stall
            // entry in MarketData.
            NetworkHandler.sendToPlayer(player,
                new SyncOwnStallS2C(stallInfo.getStallName(), stallInfo.getStyle()));
        } else {
            NetworkHandler.sendToPlayer(player, new SyncOwnStallS2C());
        }

        // Send all stalls data
        Map<UUID, MarketData.PlayerStallInfo> allStalls = marketData.getAllStalls();
        Map<UUID, SyncAllStallsS2C.StallEntry> stallEntries = new HashMap<>();
        for (Map.Entry<UUID, MarketData.PlayerStallInfo> entry : allStalls.entrySet()) {
            // Styles cross the network as their numeric id, the same id MarketData stores in NBT
            // and reads back through StallStyle.fromId.
            stallEntries.put(entry.getKey(), new SyncAllStallsS2C.StallEntry(
                entry.getValue().getStallName(),
                entry.getValue().getStyle().getId()
            ));
        }
        // Both sync packets go out before OpenMarketScreenPacket, so stall data is sent ahead of
        // the request to open the screen.
        NetworkHandler.sendToPlayer(player, new SyncAllStallsS2C(stallEntries));

        // Open the marketplace screen
        NetworkHandler.sendToPlayer(player, new OpenMarketScreenPacket());
        return 1;
    }

    /**
     * Purge all marketplace data (orders, purchases, credits)
     * Requires operator permission (level 2)
     */
    private static int purgeMarketData(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        try {
            // MarketData.get resolves through the level's server, so the same data is purged
            // whichever dimension the command runs in.
            ServerLevel serverLevel = source.m_81372_();

            // Clear marketplace orders
            MarketData marketData = MarketData.get(serverLevel);
            // The steps run in order. If a later one throws, the catch returns 0, but anything
            // already cleared stays cleared. For example, orders and purchases are gone even if
            // credits fail.
            marketData.clearAllOrders();

            // Clear all purchases
            PurchaseData purchaseData = PurchaseData.get(serverLevel);
            purchaseData.clearAllPurchases();

            // Clear all credits
            CreditsManager creditsManager = CreditsManager.get(serverLevel);
            creditsManager.clearAllCredits();

            // Clear all online player market inventories
            int[] playersCleared = {0};
            for (ServerPlayer player : serverLevel.m_7654_().m_6846_().m_11314_()) {
                // Players without the attachment are not counted and get no inventory sync. They
                // still receive credits and browse data below.
                if (MarketInventoryAttachment.hasMarketInventory(player)) {
                    MarketInventoryCapability marketInv = MarketInventoryAttachment.getMarketInventory(player);
                    // Clear every slot
                    for (int slot = 0; slot < marketInv.getSlots(); slot++) {
                        marketInv.setStackInSlot(slot, ItemStack.f_41583_);
                    }
                    playersCleared[0]++;
                    // The inventory sync is sent only after every slot is emptied, so the client
                    // gets the final empty state in one packet.
                    NetworkHandler.sendToPlayer(player, com.example.examplemod.network.SyncMarketInventoryS2C.of(marketInv));
                }
                creditsManager.syncToClient(player);
                NetworkHandler.sendToPlayer(player, new com.example.examplemod.network.SyncBrowseDataS2C(marketData));
            }

            // Send success message
            final int finalPlayersCleared = playersCleared[0];
            // The count is copied to a final local because the message lambda needs an effectively
            // final value. Passing true also relays the success message to other operators.
            source.m_288197_(() -> Component.m_237113_("✓ Marketplace data purged successfully!")
                .m_130940_(ChatFormatting.GREEN)
                .m_7220_(Component.m_237113_("\n  - Orders cleared").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_("\n  - Purchases cleared").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_("\n  - Credits cleared").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_("\n  - Player market inventories cleared (" + finalPlayersCleared + " players)").m_130940_(ChatFormatting.GRAY)),
                true);

            return 1;

        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("Failed to purge marketplace data: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }
}
