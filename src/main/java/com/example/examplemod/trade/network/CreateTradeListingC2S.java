/*
 * A client sends this packet to create a trade listing from a name, a description and an icon item
 * stack. `encode` and `decode` write and read these three values in the same order. `handle`
 * queues the work for the server and resolves the sending player. It then asks the level's
 * `TradeData` to create the listing under that player's UUID and display name. On success it
 * broadcasts the listings to everyone and sends the lister their preparation session when one
 * exists. It then posts a chat announcement with a clickable join command; a null listing is only
 * logged as a warning.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeData;
import com.example.examplemod.trade.TradeListing;
import com.example.examplemod.trade.TradeSession;
import com.mojang.logging.LogUtils;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

/**
 * Packet sent from client to create a new trade listing.
 */
public class CreateTradeListingC2S {

    /**
     * Receives the info line when a request arrives and the warning when creation returns null.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The fields are final and set only by the constructor, and `handle` reads them directly
     * instead of through the getters.
     */
    private final String name;
    private final String description;
    private final ItemStack iconStack;

    public CreateTradeListingC2S(String name, String description, ItemStack iconStack) {
        this.name = name;
        this.description = description;
        this.iconStack = iconStack;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public ItemStack getIconStack() {
        return iconStack;
    }

    public static void encode(CreateTradeListingC2S packet, FriendlyByteBuf buf) {
        // Each string is written with a bound of 64 or 256, the same bounds `decode` passes back,
        // and the order name, description, stack must match `decode` or the stack would be read
        // from the wrong bytes.
        buf.m_130072_(packet.name, 64);
        buf.m_130072_(packet.description, 256);
        buf.m_130055_(packet.iconStack);
    }

    public static CreateTradeListingC2S decode(FriendlyByteBuf buf) {
        // Reads in exactly the order `encode` wrote, with the same 64 and 256 bounds.
        String name = buf.m_130136_(64);
        String description = buf.m_130136_(256);
        ItemStack iconStack = buf.m_130267_();
        return new CreateTradeListingC2S(name, description, iconStack);
    }

    public static void handle(CreateTradeListingC2S packet, Supplier<NetworkEvent.Context> ctx) {
        // The body runs as a queued task on the server thread, so `TradeData` and the level are
        // touched there and not on the network thread.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // With no sending player there is no owner for the listing, so the packet is dropped
            // without any reply.
            if (player == null) {
                return;
            }

            // DEBUG: Both to logger and stdout
            System.out.println("[TRADE_SERVER] CreateTradeListingC2S received from " + player.m_7755_().getString());
            System.out.println("[TRADE_SERVER]   name='" + packet.name + "' desc='" + packet.description + "' icon=" + (packet.iconStack.m_41619_() ? "EMPTY" : packet.iconStack.m_41720_()));
            LOGGER.info("Player {} creating trade listing: {}", player.m_7755_().getString(), packet.name);

            ServerLevel level = player.m_284548_();
            TradeData data = TradeData.get(level);

            // The owner is given both as UUID and as display name string; a null return is the
            // only failure signal the code checks.
            TradeListing listing = data.createListing(
                    player.m_20148_(),
                    player.m_7755_().getString(),
                    packet.name,
                    packet.description,
                    packet.iconStack
            );

            // Only a created listing triggers the broadcasts; on failure nothing is sent to any
            // client, and only the two log lines below run.
            if (listing != null) {
                System.out.println("[TRADE_SERVER] Listing created: id=" + listing.getListingId() + ", broadcasting...");
                // Broadcast update to all players
                SyncTradeListingsS2C.broadcastToAll(level);

                // Send preparation session to the lister
                UUID prepSessionId = listing.getPreparationSessionId();
                // The preparation session is optional: a null id or a failed lookup only skips the
                // session sync, while the listing broadcast has already gone out and the
                // announcement still follows.
                if (prepSessionId != null) {
                    TradeSession prepSession = data.getSession(prepSessionId);
                    if (prepSession != null) {
                        System.out.println("[TRADE_SERVER] Sending preparation session to lister: " + prepSessionId);
                        SyncTradeSessionS2C.sendToPlayer(player, prepSession);
                    }
                }

                // Broadcast trade announcement with clickable join button
                broadcastTradeAnnouncement(level, player.m_7755_().getString(), listing);
                System.out.println("[TRADE_SERVER] Broadcast complete");
            } else {
                System.out.println("[TRADE_SERVER] Failed to create listing!");
                LOGGER.warn("Failed to create listing for {}", player.m_7755_().getString());
            }
        });
        // Set right away, before the queued task has run, so the packet counts as handled whether
        // or not a listing is created.
        ctx.get().setPacketHandled(true);
    }

    /**
     * Broadcasts a trade announcement to all players on the server.
     * Format: [PlayerName] created a trade [TradeName] [Join Here]
     */
    private static void broadcastTradeAnnouncement(ServerLevel level, String playerName, TradeListing listing) {
        // Build the message: [PlayerName] created a trade [TradeEventName] [Join Here]
        MutableComponent message = Component.m_237113_("")
                .m_7220_(Component.m_237113_("[").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(playerName).m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_("] ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_("created a trade ").m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_("[").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(listing.getName()).m_130940_(ChatFormatting.AQUA))
                .m_7220_(Component.m_237113_("] ").m_130940_(ChatFormatting.GRAY));

        // Add clickable "[Join Here]" button
        MutableComponent joinLink = Component.m_237113_("[Join Here]")
                .m_130938_(style -> style
                        .m_131140_(ChatFormatting.GREEN)
                        .m_131136_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/jointrade " + listing.getListingId().toString()))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_("Click to join this trade").m_130940_(ChatFormatting.YELLOW)))
                );
        // The join link goes last, after the listing name, and clicking it runs "/jointrade "
        // followed by the listing id as a string.
        message.m_7220_(joinLink);

        // Broadcast to all players
        for (ServerPlayer serverPlayer : level.m_7654_().m_6846_().m_11314_()) {
            // The same message component instance goes to every player in the list.
            serverPlayer.m_213846_(message);
        }
    }
}
