// Stand-in for Forge's net.minecraftforge.network.NetworkRegistry (plain host replacement, not the game's code).
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    private static final List<SimpleChannel> CHANNELS = new ArrayList<>();

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                 Predicate<String> clientAcceptedVersions,
                                                 Predicate<String> serverAcceptedVersions) {
        String version = networkProtocolVersion.get();
        // Forge checks these predicates only when a remote side connects; this stub fails at
        // creation if either one rejects the channel's own version.
        if (!clientAcceptedVersions.test(version) || !serverAcceptedVersions.test(version)) {
            throw new IllegalStateException("Channel " + name + " does not accept its own protocol version " + version);
        }
        SimpleChannel channel = new SimpleChannel(name);
        synchronized (CHANNELS) {
            CHANNELS.add(channel);
        }
        return channel;
    }

    /** Host helper: every channel made so far. */
    public static List<SimpleChannel> channels() {
        synchronized (CHANNELS) {
            return Collections.unmodifiableList(new ArrayList<>(CHANNELS));
        }
    }
}
