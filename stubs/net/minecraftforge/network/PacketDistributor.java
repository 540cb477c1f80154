// Stand-in for Forge's net.minecraftforge.network.PacketDistributor (plain host replacement, not the game's code).
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

/**
 * Unlike Forge's, this offers only PLAYER and ALL, and its PacketTarget only lists the players it
 * reaches; it cannot send packets itself.
 */
public class PacketDistributor<T> {
    /** One player. */
    public static final PacketDistributor<ServerPlayer> PLAYER =
            new PacketDistributor<>((arg, online) -> List.of(arg.get()));
    /** Every online player. */
    public static final PacketDistributor<Void> ALL =
            new PacketDistributor<>((arg, online) -> online);

    private interface Resolver<T> {
        List<ServerPlayer> players(Supplier<T> arg, List<ServerPlayer> online);
    }

    private final Resolver<T> resolver;

    private PacketDistributor(Resolver<T> resolver) {
        this.resolver = resolver;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(online -> resolver.players(input, online));
    }

    public PacketTarget noArg() {
        return new PacketTarget(online -> resolver.players(() -> null, online));
    }

    public static class PacketTarget {
        private final Function<List<ServerPlayer>, List<ServerPlayer>> targets;

        PacketTarget(Function<List<ServerPlayer>, List<ServerPlayer>> targets) {
            this.targets = targets;
        }

        /** Host helper: the players this target reaches, given the online players. */
        public List<ServerPlayer> players(List<ServerPlayer> online) {
            return targets.apply(online);
        }
    }
}
