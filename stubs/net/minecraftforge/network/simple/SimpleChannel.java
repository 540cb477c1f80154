// Stand-in for Forge's net.minecraftforge.network.simple.SimpleChannel (plain host replacement, not the game's code).
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * In-process channel: every message is encoded (index, then the message's own encoder) to a FriendlyByteBuf and
 * decoded again, then handed to the host's transport, which runs the handler on the receiving side.
 */
public class SimpleChannel {
    /** The host's side of the wire. */
    public interface Transport {
        /** The online players (PacketDistributor.ALL). */
        List<ServerPlayer> onlinePlayers();

        /** A decoded server-to-client message for that player. */
        void toClient(SimpleChannel channel, ServerPlayer player, Object message);

        /** A decoded client-to-server message from the host's client. */
        void toServer(SimpleChannel channel, Object message);
    }

    /** Host hook: where sent messages go. */
    public static Transport transport;

    private final ResourceLocation name;
    private final Map<Integer, Codec<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Codec<?>> byClass = new HashMap<>();

    private static final class Codec<MSG> {
        final int index;
        final Class<MSG> type;
        final BiConsumer<MSG, FriendlyByteBuf> encoder;
        final Function<FriendlyByteBuf, MSG> decoder;
        final BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler;

        Codec(int index, Class<MSG> type, BiConsumer<MSG, FriendlyByteBuf> encoder,
              Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
            this.index = index;
            this.type = type;
            this.encoder = encoder;
            this.decoder = decoder;
            this.handler = handler;
        }
    }

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder,
                                      Function<FriendlyByteBuf, MSG> decoder,
                                      BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer) {
        Codec<MSG> codec = new Codec<>(index, messageType, encoder, decoder, messageConsumer);
        byIndex.put(index, codec);
        byClass.put(messageType, codec);
    }

    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        for (ServerPlayer player : target.players(transport.onlinePlayers())) {
            transport.toClient(this, player, roundTrip(message));
        }
    }

    public <MSG> void sendToServer(MSG message) {
        transport.toServer(this, roundTrip(message));
    }

    /** Host helper: whether this channel carries messages of that class. */
    public boolean isRegistered(Class<?> type) {
        return byClass.containsKey(type);
    }

    /** Host helper: the message encoded to bytes and decoded again, as it arrives on the other side. */
    @SuppressWarnings("unchecked")
    public <MSG> Object roundTrip(MSG message) {
        Codec<MSG> codec = (Codec<MSG>) byClass.get(message.getClass());
        if (codec == null) {
            throw new IllegalArgumentException("Message " + message.getClass().getName() + " is not registered on channel " + name);
        }
        ByteBuf bytes = Unpooled.buffer();
        FriendlyByteBuf out = new FriendlyByteBuf(bytes);
        out.m_130130_(codec.index);
        codec.encoder.accept(message, out);
        FriendlyByteBuf in = new FriendlyByteBuf(bytes);
        int index = in.m_130242_();
        Codec<?> decoderCodec = byIndex.get(index);
        Object decoded = decoderCodec.decoder.apply(in);
        if (bytes.readableBytes() > 0) {
            System.err.println("[host] " + bytes.readableBytes() + " byte(s) left unread after decoding "
                    + decoderCodec.type.getSimpleName());
        }
        return decoded;
    }

    /** Host helper: runs the message's handler with the given context. */
    @SuppressWarnings("unchecked")
    public <MSG> void handle(MSG message, NetworkEvent.Context context) {
        Codec<MSG> codec = (Codec<MSG>) byClass.get(message.getClass());
        codec.handler.accept(message, () -> context);
    }
}
