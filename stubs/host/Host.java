// Stand-in host driver: starts the stand-in server with the mod loaded and runs the console verbs (plain host code, not the game's code).
package host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.RegisterEvent;

/**
 * The stand-in server with the mod loaded, its one client, and the console verbs (see the README). Everything
 * runs on the calling thread: the server's and the client's work queues are drained after each verb, packet
 * and tick, and then the client's player gets a copy of its server player's inventory and carried stack.
 */
public final class Host {
    private static final Pattern PLAYER_COMMAND = Pattern.compile("^([A-Za-z0-9_]{1,16}):\\s*(.*)$");
    private static final Pattern PLAYER_NAME = Pattern.compile("^[A-Za-z0-9_]{1,16}$");
    private static final String VERBS = "login NAME, logout NAME, op NAME, NAME: /command, /command, give NAME ITEM [COUNT], "
            + "kill NAME ENTITY [REASON], die NAME, mine NAME BLOCK, place NAME BLOCK, tick [N], client NAME, inventory, "
            + "carry SLOT, screen, click X Y, scroll X Y DELTA, type TEXT, key NAME, stop";

    /** A plain error for the console (no stack trace). */
    private static final class HostError extends RuntimeException {
        HostError(String message) {
            super(message);
        }
    }

    private final Path runDir;
    private final Path worldDir;
    private final EventBus modBus = new EventBus();
    private final Map<String, List<Object>> received = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, List<String>> messages = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, List<ItemStack>> dropped = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final ArrayDeque<Runnable> serverQueue = new ArrayDeque<>();
    private final ArrayDeque<Runnable> clientQueue = new ArrayDeque<>();
    /** Blocks that players placed through the host, by position (the rest of the world is natural). */
    private final Map<BlockPos, BlockState> placedBlocks = new LinkedHashMap<>();
    private int nextBlockX;
    private MinecraftServer server;
    private String modId;
    private Object modInstance;
    /** The player whose client the host runs (the client exists while that player is online). */
    private String clientName;
    private StringBuilder capture;
    private boolean stopped;

    private Host(Path runDir) {
        this.runDir = runDir.toAbsolutePath().normalize();
        this.worldDir = this.runDir.resolve("world");
    }

    /**
     * Starts the server on the run folder (world/ and config/ inside it, kept when they exist): loads the @Mod
     * class named by META-INF/mods.toml, binds the mod's @Mod.EventBusSubscriber classes, posts the mod-bus
     * events, RegisterCommandsEvent and ServerStartingEvent.
     */
    public static Host start(Path runDir) {
        Host host = new Host(runDir);
        host.boot();
        return host;
    }

    private void boot() {
        try {
            Files.createDirectories(worldDir.resolve("playerdata"));
            Files.createDirectories(worldDir.resolve("data"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        FMLPaths.setGameDir(runDir);
        ((EventBus) MinecraftForge.EVENT_BUS).clearListeners();
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91080_ = null;
        mc.f_91074_ = null;
        mc.f_91073_ = null;
        Player.hostMessages = this::onMessage;
        Player.hostDrops = this::onDrop;
        SimpleChannel.transport = new Transport();

        server = new MinecraftServer(worldDir.toFile(), this::print);
        loadOps();
        loadBlocks();

        FMLJavaModLoadingContext.set(new FMLJavaModLoadingContext(modBus));
        loadMod();
        modBus.post(new RegisterEvent());
        modBus.post(new RegisterCapabilitiesEvent());

        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        drain();
    }

    // ------------------------------------------------------------------ mod loading

    private void loadMod() {
        ClassLoader loader = Host.class.getClassLoader();
        URL toml = loader.getResource("META-INF/mods.toml");
        if (toml == null) {
            throw new IllegalStateException("META-INF/mods.toml not found on the class path");
        }
        String text;
        try (InputStream in = toml.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Matcher m = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"").matcher(text);
        if (!m.find()) {
            throw new IllegalStateException("No modId in " + toml);
        }
        modId = m.group(1);

        List<Class<?>> classes = modClasses(toml, loader);
        Class<?> modClass = null;
        for (Class<?> c : classes) {
            Mod mod = c.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) {
                modClass = c;
            }
        }
        if (modClass == null) {
            throw new IllegalStateException("No @Mod(\"" + modId + "\") class next to " + toml);
        }
        try {
            modInstance = modClass.getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("The mod's constructor failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + modClass.getName(), e);
        }
        for (Class<?> c : classes) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub == null || !(sub.modid().isEmpty() || sub.modid().equals(modId))) continue;
            boolean onThisDist = false;
            for (Dist d : sub.value()) {
                onThisDist |= d == DistExecutor.DIST;
            }
            if (!onThisDist) continue;
            if (sub.bus() == Mod.EventBusSubscriber.Bus.MOD) {
                modBus.register(c);
            } else {
                MinecraftForge.EVENT_BUS.register(c);
            }
        }
    }

    /** The classes under the class-path root that holds mods.toml (a folder or a jar), host packages left out. */
    private static List<Class<?>> modClasses(URL toml, ClassLoader loader) {
        List<String> names = new ArrayList<>();
        try {
            if ("jar".equals(toml.getProtocol())) {
                JarURLConnection conn = (JarURLConnection) toml.openConnection();
                try (JarFile jar = new JarFile(new File(conn.getJarFileURL().toURI()))) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        names.add(entries.nextElement().getName());
                    }
                }
            } else {
                Path root = Paths.get(toml.toURI()).getParent().getParent();
                try (Stream<Path> walk = Files.walk(root)) {
                    walk.filter(Files::isRegularFile)
                            .forEach(p -> names.add(root.relativize(p).toString().replace(File.separatorChar, '/')));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot scan the mod's classes next to " + toml, e);
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String n : names) {
            if (!n.endsWith(".class") || n.endsWith("module-info.class") || n.endsWith("package-info.class")) continue;
            if (n.startsWith("net/minecraft/") || n.startsWith("net/minecraftforge/") || n.startsWith("com/mojang/")
                    || n.startsWith("host/")) continue;
            String cn = n.substring(0, n.length() - ".class".length()).replace('/', '.');
            try {
                classes.add(Class.forName(cn, false, loader));
            } catch (ClassNotFoundException | LinkageError e) {
                // not loadable here: not part of the running mod
            }
        }
        return classes;
    }

    // ------------------------------------------------------------------ public API

    /** One console verb (see the README); returns what it printed (also printed to System.out). */
    public String exec(String line) {
        StringBuilder outer = capture;
        StringBuilder mine = new StringBuilder();
        capture = mine;
        try {
            run(line.trim());
        } catch (HostError e) {
            print(e.getMessage());
        } catch (RuntimeException | Error e) {
            print("error: " + e);
            e.printStackTrace();
        } finally {
            capture = outer;
        }
        if (outer != null) outer.append(mine);
        String s = mine.toString();
        return s.endsWith("\n") ? s.substring(0, s.length() - 1) : s;
    }

    public MinecraftServer server() {
        return server;
    }

    /** The online player with that name, or null. */
    public ServerPlayer player(String name) {
        return server.m_6846_().m_11255_(name);
    }

    /** As that player's client: the packet is encoded and decoded through the mod's channel, handled on the server, then the queues are drained. */
    public void send(String name, Object packet) {
        ServerPlayer sender = requirePlayer(name);
        SimpleChannel channel = channelFor(packet.getClass());
        Object decoded = channel.roundTrip(packet);
        channel.handle(decoded, new NetworkEvent.Context(sender, serverQueue::add));
        drain();
    }

    /** Every server-to-client packet sent to that player, in order. */
    public List<Object> received(String name) {
        return new ArrayList<>(received.getOrDefault(name, List.of()));
    }

    /** Every text shown to that player (displayClientMessage, sendSystemMessage, command feedback), in order. */
    public List<String> messages(String name) {
        return new ArrayList<>(messages.getOrDefault(name, List.of()));
    }

    /** Every stack that player dropped at its feet, in order. */
    public List<ItemStack> dropped(String name) {
        return new ArrayList<>(dropped.getOrDefault(name, List.of()));
    }

    /** ServerStoppingEvent, then every player logs out (their data saved) and the saved data is written. */
    public void stop() {
        if (stopped) return;
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        drain();
        for (ServerPlayer p : new ArrayList<>(server.m_6846_().m_11314_())) {
            logout(p);
        }
        saveOps();
        saveBlocks();
        server.m_129783_().m_8895_().m_78151_();
        stopped = true;
        print("Server stopped");
    }

    // ------------------------------------------------------------------ verbs

    private void run(String line) {
        if (line.isEmpty() || line.startsWith("#")) return;
        if (stopped) throw new HostError("The server has stopped");
        if (line.startsWith("/")) {
            server.m_129892_().m_230957_(server.m_129893_(), line);
            drain();
            return;
        }
        Matcher pc = PLAYER_COMMAND.matcher(line);
        if (pc.matches()) {
            ServerPlayer p = requirePlayer(pc.group(1));
            server.m_129892_().m_230957_(p.m_20203_(), pc.group(2).trim());
            drain();
            return;
        }
        String[] a = line.split("\\s+");
        String verb = a[0].toLowerCase(Locale.ROOT);
        switch (verb) {
            case "login" -> login(arg(a, 1, "login NAME"));
            case "logout" -> {
                logout(requirePlayer(arg(a, 1, "logout NAME")));
                drain();
            }
            case "op" -> op(arg(a, 1, "op NAME"));
            case "give" -> give(requirePlayer(arg(a, 1, "give NAME ITEM [COUNT]")), arg(a, 2, "give NAME ITEM [COUNT]"),
                    a.length > 3 ? number(a[3]) : 1);
            case "kill" -> kill(requirePlayer(arg(a, 1, "kill NAME ENTITY [REASON]")), arg(a, 2, "kill NAME ENTITY [REASON]"),
                    a.length > 3 ? a[3] : "natural");
            case "die" -> die(requirePlayer(arg(a, 1, "die NAME")));
            case "mine" -> mine(requirePlayer(arg(a, 1, "mine NAME BLOCK")), arg(a, 2, "mine NAME BLOCK"));
            case "place" -> place(requirePlayer(arg(a, 1, "place NAME BLOCK")), arg(a, 2, "place NAME BLOCK"));
            case "tick" -> tick(a.length > 1 ? number(a[1]) : 1);
            case "client" -> client(arg(a, 1, "client NAME"));
            case "inventory" -> {
                requireClient();
                ClientHost.openInventory();
                drain();
            }
            case "carry" -> carry(number(arg(a, 1, "carry SLOT")));
            case "screen" -> {
                requireClient();
                String frame = ClientHost.render();
                if (!frame.isEmpty()) print(frame);
                drain();
            }
            case "click" -> {
                requireClient();
                ClientHost.click(decimal(arg(a, 1, "click X Y")), decimal(arg(a, 2, "click X Y")));
                drain();
            }
            case "scroll" -> {
                requireClient();
                ClientHost.scroll(decimal(arg(a, 1, "scroll X Y DELTA")), decimal(arg(a, 2, "scroll X Y DELTA")),
                        decimal(arg(a, 3, "scroll X Y DELTA")));
                drain();
            }
            case "type" -> {
                requireClient();
                String text = line.substring(a[0].length()).replaceFirst("^\\s", "");
                ClientHost.type(text);
                drain();
            }
            case "key" -> {
                requireClient();
                try {
                    ClientHost.key(arg(a, 1, "key NAME"));
                } catch (IllegalArgumentException e) {
                    throw new HostError(e.getMessage());
                }
                drain();
            }
            case "stop" -> stop();
            default -> throw new HostError("Unknown verb: " + a[0] + " (verbs: " + VERBS + ")");
        }
    }

    private void login(String name) {
        if (!PLAYER_NAME.matcher(name).matches()) throw new HostError("Not a player name: " + name);
        if (player(name) != null) throw new HostError(name + " is already online");
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer p = new ServerPlayer(server, server.m_129783_(), new GameProfile(uuid, name));
        loadPlayer(p);
        server.m_6846_().add(p);
        if (name.equalsIgnoreCase(clientName)) {
            makeClient(p);
        }
        print(name + " joined the game");
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        drain();
    }

    private void logout(ServerPlayer p) {
        print(name(p) + " left the game");
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        drain();
        boolean client = isClient(p);
        savePlayer(p);
        server.m_6846_().m_11286_(p);
        p.m_146870_();
        if (client) {
            dropClient();
        }
    }

    private void op(String name) {
        if (!PLAYER_NAME.matcher(name).matches()) throw new HostError("Not a player name: " + name);
        server.ops().put(name, 4);
        saveOps();
        print("Made " + name + " a server operator");
    }

    private void give(ServerPlayer p, String itemId, int count) {
        Item item = BuiltInRegistries.ITEM.m_7745_(location(itemId, "item"));
        if (item == null || item == Items.f_41852_) throw new HostError("Unknown item: " + itemId);
        if (count < 1) throw new HostError("Count must be at least 1");
        ItemStack stack = new ItemStack(item, count);
        p.m_150109_().m_36054_(stack);
        int given = count - stack.m_41613_();
        print("Gave " + given + " " + BuiltInRegistries.ITEM.m_7981_(item) + " to " + name(p)
                + (stack.m_41619_() ? "" : " (" + stack.m_41613_() + " did not fit)"));
        drain();
    }

    private void kill(ServerPlayer p, String entityId, String reason) {
        EntityType<?> type = EntityType.m_20632_(entityId).orElseThrow(() -> new HostError("Unknown entity: " + entityId
                + " (known: " + String.join(", ", knownEntities()) + ")"));
        MobSpawnType spawnType;
        try {
            spawnType = MobSpawnType.valueOf(reason.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            List<String> reasons = new ArrayList<>();
            for (MobSpawnType t : MobSpawnType.values()) reasons.add(t.name().toLowerCase(Locale.ROOT));
            throw new HostError("Unknown spawn reason: " + reason + " (known: " + String.join(", ", reasons) + ")");
        }
        ServerLevel level = p.m_284548_();
        Entity created = type.m_20615_(level);
        if (!(created instanceof Mob mob)) throw new HostError("Cannot spawn " + entityId);
        print(name(p) + " kills " + type + " (spawned: " + spawnType.name().toLowerCase(Locale.ROOT) + ")");
        MinecraftForge.EVENT_BUS.post(new MobSpawnEvent.FinalizeSpawn(mob, spawnType));
        drain();
        DamageSource source = new DamageSource(p);
        LivingHurtEvent hurt = new LivingHurtEvent(mob, source, mob.m_21223_());
        // Only LivingHurtEvent is posted for the blow, and its amount is applied in one step. The
        // game's damage path also posts LivingAttackEvent before it and LivingDamageEvent after
        // armor reduction.
        MinecraftForge.EVENT_BUS.post(hurt);
        mob.m_21153_(mob.m_21223_() - hurt.getAmount());
        drain();
        if (mob.m_21224_()) {
            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(mob, source));
            mob.m_146870_();
        } else {
            print(type + " survived");
        }
        drain();
    }

    private static List<String> knownEntities() {
        List<String> ids = new ArrayList<>();
        for (EntityType<?> t : BuiltInRegistries.ENTITY_TYPE) {
            if (t != EntityType.PLAYER) ids.add(BuiltInRegistries.ENTITY_TYPE.m_7981_(t).m_135815_());
        }
        return ids;
    }

    /** The player dies and respawns: death event, a new ServerPlayer for the same profile, the clone event. */
    private void die(ServerPlayer old) {
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(old, new DamageSource(null)));
        drain();
        boolean client = isClient(old);
        old.m_150109_().m_6211_();
        old.f_36096_.m_142503_(ItemStack.f_41583_);
        old.m_146870_();
        ServerPlayer respawned = new ServerPlayer(server, server.m_129783_(), old.m_36316_());
        server.m_6846_().add(respawned);
        if (client) {
            makeClient(respawned);
        }
        print(name(old) + " died and respawned");
        // The game also posts PlayerEvent.PlayerRespawnEvent for a respawn, but here the clone
        // event is the last one.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, old));
        drain();
    }

    private void mine(ServerPlayer p, String blockId) {
        BlockState state = blockState(blockId);
        BlockPos pos = null;
        List<BlockPos> placed = new ArrayList<>(placedBlocks.keySet());
        for (int i = placed.size() - 1; i >= 0; i--) {
            if (placedBlocks.get(placed.get(i)).m_60734_() == state.m_60734_()) {
                pos = placed.get(i);
                break;
            }
        }
        if (pos == null) {
            pos = nextPos();
        } else {
            placedBlocks.remove(pos);
        }
        print(name(p) + " mines " + blockName(state) + " at " + pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_());
        MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(p.m_284548_(), pos, state, p));
        drain();
    }

    private void place(ServerPlayer p, String blockId) {
        BlockState state = blockState(blockId);
        BlockPos pos = nextPos();
        placedBlocks.put(pos, state);
        print(name(p) + " places " + blockName(state) + " at " + pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_());
        MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(p.m_284548_(), pos, state, p));
        drain();
    }

    private BlockPos nextPos() {
        return new BlockPos(nextBlockX++, 64, 0);
    }

    private BlockState blockState(String blockId) {
        Block block = BuiltInRegistries.BLOCK.m_7745_(location(blockId, "block"));
        if (block == null || block == Blocks.f_50016_) throw new HostError("Unknown block: " + blockId);
        return block.m_49966_();
    }

    private static String blockName(BlockState state) {
        return BuiltInRegistries.BLOCK.m_7981_(state.m_60734_()).toString();
    }

    private void tick(int n) {
        if (n < 1) throw new HostError("Tick count must be at least 1");
        for (int i = 0; i < n; i++) {
            // Each tick posts just the two server phases. The game also posts a LevelTickEvent
            // start and end for each level inside every server tick.
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
            drain();
        }
    }

    /**
     * The host's client becomes this player's. When the player is online the client starts now and is brought up
     * to date with every packet the player has been sent so far; otherwise it starts when the player logs in.
     */
    private void client(String name) {
        if (!PLAYER_NAME.matcher(name).matches()) throw new HostError("Not a player name: " + name);
        dropClient();
        clientName = name;
        ServerPlayer p = player(name);
        if (p == null) {
            print("The client will be " + name + "'s when " + name + " logs in");
            return;
        }
        makeClient(p);
        List<Object> earlier = received(name);
        for (Object packet : earlier) {
            channelFor(packet.getClass()).handle(packet, new NetworkEvent.Context(null, clientQueue::add));
        }
        drain();
        print("The client is now " + name(p) + "'s" + (earlier.isEmpty() ? "" : " (" + earlier.size() + " earlier packets handled)"));
    }

    /** The client picks up that inventory slot onto the cursor (or puts down / swaps what it carries), as a click does. */
    private void carry(int slot) {
        ServerPlayer p = requireClient();
        Inventory inv = p.m_150109_();
        if (slot < 0 || slot >= inv.m_6643_()) throw new HostError("Slot must be 0.." + (inv.m_6643_() - 1));
        ItemStack inSlot = inv.m_8020_(slot);
        ItemStack carried = p.f_36096_.m_142621_();
        if (!carried.m_41619_() && !inSlot.m_41619_() && ItemStack.m_150942_(carried, inSlot)) {
            int move = Math.min(carried.m_41613_(), inSlot.m_41741_() - inSlot.m_41613_());
            inSlot.m_41769_(move);
            carried.m_41774_(move);
        } else {
            inv.m_6836_(slot, carried);
            p.f_36096_.m_142503_(inSlot);
        }
        inv.m_6596_();
        ItemStack now = p.f_36096_.m_142621_();
        print(name(p) + " carries " + (now.m_41619_() ? "nothing" : now.m_41613_() + " " + BuiltInRegistries.ITEM.m_7981_(now.m_41720_())));
        drain();
    }

    // ------------------------------------------------------------------ client

    private void makeClient(ServerPlayer p) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null) {
            mc.m_91152_(null);
        }
        ClientLevel level = new ClientLevel();
        mc.f_91073_ = level;
        mc.f_91074_ = new LocalPlayer(level, p.m_36316_());
        clientName = name(p);
    }

    private void dropClient() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null) {
            mc.m_91152_(null);
        }
        mc.f_91074_ = null;
        mc.f_91073_ = null;
        clientQueue.clear();
    }

    private boolean isClient(ServerPlayer p) {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        return local != null && local.m_20148_().equals(p.m_20148_()) && server.m_6846_().m_11259_(p.m_20148_()) == p;
    }

    private ServerPlayer clientServerPlayer() {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        return local == null ? null : server.m_6846_().m_11259_(local.m_20148_());
    }

    private ServerPlayer requireClient() {
        ServerPlayer p = clientServerPlayer();
        if (p == null) throw new HostError("No client: use 'client NAME' for an online player first");
        return p;
    }

    /** Vanilla's inventory sync stand-in: the client's player gets copies of its server player's slots and cursor. */
    private void mirror() {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        ServerPlayer p = clientServerPlayer();
        if (local == null || p == null) return;
        Inventory from = p.m_150109_();
        Inventory to = local.m_150109_();
        for (int i = 0; i < from.m_6643_(); i++) {
            to.m_6836_(i, from.m_8020_(i).m_41777_());
        }
        local.f_36096_.m_142503_(p.f_36096_.m_142621_().m_41777_());
    }

    // ------------------------------------------------------------------ network and queues

    private final class Transport implements SimpleChannel.Transport {
        @Override
        public List<ServerPlayer> onlinePlayers() {
            return server.m_6846_().m_11314_();
        }

        @Override
        public void toClient(SimpleChannel channel, ServerPlayer player, Object message) {
            received.computeIfAbsent(name(player), k -> new ArrayList<>()).add(message);
            if (isClient(player)) {
                channel.handle(message, new NetworkEvent.Context(null, clientQueue::add));
            } else {
                print("[" + name(player) + "] <- " + message.getClass().getSimpleName());
            }
        }

        @Override
        public void toServer(SimpleChannel channel, Object message) {
            ServerPlayer sender = clientServerPlayer();
            if (sender == null) {
                print("[host] dropped " + message.getClass().getSimpleName() + ": the client has no player on the server");
                return;
            }
            channel.handle(message, new NetworkEvent.Context(sender, serverQueue::add));
        }
    }

    private static SimpleChannel channelFor(Class<?> type) {
        for (SimpleChannel c : NetworkRegistry.channels()) {
            if (c.isRegistered(type)) return c;
        }
        throw new IllegalArgumentException(type.getName() + " is not registered on any channel");
    }

    /** Runs the server's and the client's queued work until both are empty, then syncs the client's inventory. */
    private void drain() {
        int guard = 0;
        while (!serverQueue.isEmpty() || !clientQueue.isEmpty()) {
            Runnable task = !serverQueue.isEmpty() ? serverQueue.poll() : clientQueue.poll();
            try {
                task.run();
            } catch (RuntimeException | Error e) {
                System.err.println("[host] error executing task: " + e);
                e.printStackTrace();
            }
            if (++guard > 100_000) {
                throw new IllegalStateException("work queues do not empty (a task keeps queueing work)");
            }
        }
        mirror();
    }

    // ------------------------------------------------------------------ output

    private void onMessage(Player player, Component message) {
        String name = name(player);
        String text = message.getString();
        messages.computeIfAbsent(name, k -> new ArrayList<>()).add(text);
        print("[" + name + "] " + text);
    }

    private void onDrop(Player player, ItemStack stack) {
        dropped.computeIfAbsent(name(player), k -> new ArrayList<>()).add(stack);
        print(name(player) + " dropped " + stack.m_41613_() + "x " + stack.m_41786_().getString());
    }

    private void print(String text) {
        System.out.println(text);
        if (capture != null) capture.append(text).append('\n');
    }

    // ------------------------------------------------------------------ saving

    private File playerFile(Player p) {
        return worldDir.resolve("playerdata").resolve(p.m_20148_() + ".dat").toFile();
    }

    /** Inventory, Forge persistent data and capabilities (each provider's NBT under "ForgeCaps"). */
    private void savePlayer(ServerPlayer p) {
        CompoundTag root = new CompoundTag();
        ListTag items = new ListTag();
        Inventory inv = p.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (stack.m_41619_()) continue;
            CompoundTag item = new CompoundTag();
            item.m_128405_("Slot", i);
            stack.m_41739_(item);
            items.add(item);
        }
        root.m_128365_("Inventory", items);
        root.m_128365_("ForgeData", p.getPersistentData().m_6426_());
        root.m_128365_("ForgeCaps", p.serializeCaps());
        try {
            NbtIo.write(root, playerFile(p));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot save player " + name(p), e);
        }
    }

    private void loadPlayer(ServerPlayer p) {
        File file = playerFile(p);
        if (!file.exists()) return;
        CompoundTag root;
        try {
            root = NbtIo.read(file);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot load player " + name(p), e);
        }
        ListTag items = root.m_128437_("Inventory", Tag.TAG_COMPOUND);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag item = items.m_128728_(i);
            int slot = item.m_128451_("Slot");
            if (slot >= 0 && slot < p.m_150109_().m_6643_()) {
                p.m_150109_().m_6836_(slot, ItemStack.m_41712_(item));
            }
        }
        p.getPersistentData().m_128391_(root.m_128469_("ForgeData"));
        p.deserializeCaps(root.m_128469_("ForgeCaps"));
    }

    private Path opsFile() {
        return runDir.resolve("ops.txt");
    }

    private void loadOps() {
        Path f = opsFile();
        if (!Files.exists(f)) return;
        try {
            for (String l : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                String[] parts = l.trim().split("\\s+");
                if (parts.length == 2) server.ops().put(parts[0], Integer.parseInt(parts[1]));
            }
        } catch (IOException | NumberFormatException e) {
            throw new IllegalStateException("Cannot read " + f, e);
        }
    }

    private void saveOps() {
        StringBuilder sb = new StringBuilder();
        server.ops().forEach((n, l) -> sb.append(n).append(' ').append(l).append('\n'));
        try {
            Files.writeString(opsFile(), sb.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The host's blocks: the next free position, then each block a player placed ("x y z id"). */
    private Path blocksFile() {
        return worldDir.resolve("host_blocks.txt");
    }

    private void loadBlocks() {
        Path f = blocksFile();
        if (!Files.exists(f)) return;
        try {
            List<String> lines = Files.readAllLines(f, StandardCharsets.UTF_8);
            nextBlockX = Integer.parseInt(lines.get(0).trim());
            for (String l : lines.subList(1, lines.size())) {
                String[] parts = l.trim().split("\\s+");
                if (parts.length != 4) continue;
                BlockPos pos = new BlockPos(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                placedBlocks.put(pos, BuiltInRegistries.BLOCK.m_7745_(new ResourceLocation(parts[3])).m_49966_());
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot read " + f, e);
        }
    }

    private void saveBlocks() {
        StringBuilder sb = new StringBuilder().append(nextBlockX).append('\n');
        placedBlocks.forEach((pos, state) -> sb.append(pos.m_123341_()).append(' ').append(pos.m_123342_()).append(' ')
                .append(pos.m_123343_()).append(' ').append(blockName(state)).append('\n'));
        try {
            Files.writeString(blocksFile(), sb.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ------------------------------------------------------------------ small helpers

    private ServerPlayer requirePlayer(String name) {
        ServerPlayer p = player(name);
        if (p == null) throw new HostError("No player named " + name + " is online");
        return p;
    }

    private static String name(Player p) {
        return p.m_36316_().getName();
    }

    private static String arg(String[] a, int i, String usage) {
        if (a.length <= i) throw new HostError("Usage: " + usage);
        return a[i];
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new HostError("Not a number: " + s);
        }
    }

    private static double decimal(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new HostError("Not a number: " + s);
        }
    }

    private static ResourceLocation location(String id, String what) {
        try {
            return new ResourceLocation(id);
        } catch (RuntimeException e) {
            throw new HostError("Unknown " + what + ": " + id);
        }
    }
}
