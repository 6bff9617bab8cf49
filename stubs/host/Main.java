// The example host standing in for Forge and the game: loads the mod, joins a stand-in world made from a seed, and runs lines from standard input.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.mojang.blaze3d.platform.Window;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import me.cortex.voxy.client.core.IGetVoxyRenderSystem;
import me.cortex.voxy.commonImpl.VoxyCommon;
import me.cortex.voxy.commonImpl.VoxyInstance;
import me.cortex.voxy.commonImpl.WorldIdentifier;
import mobius.voxyseedgen.config.ServerShare;
import mobius.voxyseedgen.forge.VoxySeedGenForge;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.ServerPacksSource;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

/**
 * Usage: {@code host.Main [seed] [game folder] [--remote | --dedicated]}.
 *
 * <p>Default: a world this game hosts (an integrated server). {@code --remote}: a server this game does not host,
 * run in this process from its own folder {@code <game folder>/server}, talking to the client over the mod's
 * channel. {@code --dedicated}: that server alone, as a dedicated server loads the mod.
 *
 * <p>Input lines: {@code /...} runs a client command; {@code dimension <overworld|the_nether|the_end>} moves the
 * player; {@code wait <seconds>} lets the game run before the next line. At the end of input the player leaves.
 */
public final class Main {
    private static final long TICK_NANOS = 50_000_000L;
    private static final String END_OF_INPUT = new String("end of input");

    private final long seed;
    private final boolean remote;
    private final Worlds worlds = new Worlds();
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private MinecraftServer server;
    private ServerPlayer serverPlayer;
    private Minecraft client;
    private CommandDispatcher<CommandSourceStack> dispatcher;
    private volatile boolean running = true;

    private Main(long seed, boolean remote) {
        this.seed = seed;
        this.remote = remote;
    }

    public static void main(String[] args) throws Exception {
        long seed = 1234L;
        Path game = Path.of("target", "host-game");
        boolean remote = false;
        boolean dedicated = false;
        List<String> plain = new ArrayList<>();
        for (String arg : args) {
            switch (arg) {
                case "--remote" -> remote = true;
                case "--dedicated" -> dedicated = true;
                default -> plain.add(arg);
            }
        }
        if (!plain.isEmpty()) seed = Long.parseLong(plain.get(0));
        if (plain.size() > 1) game = Path.of(plain.get(1));
        Files.createDirectories(game);

        // A fixed mod list set by hand, whereas Forge builds its ModList from the mods it
        // discovers.
        ModList.set(new ModList(List.of(mod("minecraft", "Minecraft", "1.20.1"), mod("forge", "Forge", "47.3.0"),
                mod("voxy", "Voxy", "0.2.0"), mod("voxyseedgen", "Voxy SeedGen", "1.0.0"))));
        Main host = new Main(seed, remote);
        if (dedicated) {
            host.runDedicated(game.resolve("server"));
        } else {
            host.runClient(game);
        }
        System.exit(0);
    }

    private static ModContainer mod(String id, String name, String version) {
        return new ModContainer(new ModInfo(id, name, version, null));
    }

    /** A dedicated server: the mod loads on the server side alone, the server runs until the input ends. */
    private void runDedicated(Path serverFolder) throws Exception {
        FMLPaths.loadAbsolutePaths(serverFolder);
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        // The mod class is constructed directly, whereas Forge finds and constructs it through its
        // mod loader.
        new VoxySeedGenForge();
        startServer(new MinecraftServer(), true);
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        readInput();
        // A Minecraft dedicated server runs console lines as server commands; here they are only
        // echoed.
        for (String line = lines.take(); line != END_OF_INPUT; line = lines.take()) {
            if (!line.isBlank()) System.out.println("A dedicated server takes no client commands: " + line);
        }
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        running = false;
    }

    /** A client: the mod loads, the player joins a world (hosted here, or remote), and the input is played. */
    private void runClient(Path game) throws Exception {
        FMLPaths.loadAbsolutePaths(game);
        FMLEnvironment.dist = Dist.CLIENT;
        client = new Minecraft(new Options(70, 12), new Window(1920, 1080, 2.0));
        client.f_91065_.m_93076_().setListener((message, overlay) -> {
            if (!overlay) System.out.println(message.getString());
        });
        new VoxySeedGenForge();

        dispatcher = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(dispatcher));

        if (remote) {
            // The remote server's own config folder: read once, as that server would at its start.
            FMLPaths.loadAbsolutePaths(game.resolve("server"));
            System.err.println("[host] The remote server shares its seed: " + ServerShare.sharing()
                    + " (" + FMLPaths.CONFIGDIR.get().resolve("voxyseedgen-server.json") + ")");
            FMLPaths.loadAbsolutePaths(game);
            // That server's events are posted in its own game, not on this one's bus.
            startServer(new MinecraftServer(), false);
        } else {
            IntegratedServer integrated = new IntegratedServer();
            client.setSingleplayerServer(integrated);
            startServer(integrated, true);
            MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        }
        join();
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());

        readInput();
        long resumeAt = 0;
        long second = System.nanoTime();
        int frames = 0;
        for (long tickAt = System.nanoTime(); ; tickAt += TICK_NANOS) {
            String line = null;
            while (System.nanoTime() >= resumeAt && (line = lines.poll()) != null && line != END_OF_INPUT) {
                resumeAt = System.nanoTime() + run(line.trim());
            }
            if (line == END_OF_INPUT) break;
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            client.runTasks();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            // Each tick is a frame here, as nothing is drawn.
            frames++;
            if (System.nanoTime() - second >= 1_000_000_000L) {
                // The rate reported is therefore close to the 20 ticks a second, whereas
                // Minecraft's client counts rendered frames apart from its ticks.
                client.setFps(frames);
                frames = 0;
                second = System.nanoTime();
            }
            Thread.sleep(Math.max(0, (tickAt + TICK_NANOS - System.nanoTime()) / 1_000_000L));
        }

        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        client.f_91073_ = null;
        client.f_91074_ = null;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(serverPlayer));
        server.m_6846_().remove(serverPlayer);
        if (!remote) MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        running = false;
        IGetVoxyRenderSystem.set(null);
        VoxyCommon.getInstance().shutdown();
    }

    /** Builds the server's levels from the seed and ticks it on its own thread, 20 times a second. */
    private void startServer(MinecraftServer made, boolean postTicks) throws Exception {
        server = made;
        ServerPacksSource.setBuiltInData(worlds.access);
        PackRepository packs = new PackRepository(new ServerPacksSource());
        packs.m_10506_();
        packs.m_10509_(packs.m_10514_());
        server.setPackRepository(packs);
        server.setRegistryAccess(worlds.access);
        worlds.addLevels(server, seed);
        Thread thread = new Thread(() -> {
            for (long tickAt = System.nanoTime(); running; tickAt += TICK_NANOS) {
                if (postTicks) MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
                server.runTick();
                if (postTicks) MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
                try {
                    Thread.sleep(Math.max(0, (tickAt + TICK_NANOS - System.nanoTime()) / 1_000_000L));
                } catch (InterruptedException stop) {
                    return;
                }
            }
        }, "Server thread");
        thread.setDaemon(true);
        server.setServerThread(thread);
        thread.start();
    }

    /** The player joins the overworld: on the server, over a connection, and as the client's player and level. */
    private void join() {
        ServerLevel overworld = server.m_129783_();
        serverPlayer = new ServerPlayer(server, overworld, UUID.nameUUIDFromBytes("Player".getBytes()), "Player");
        serverPlayer.m_6034_(0.5, 80, 0.5);
        // The player is wired into both sides directly, with none of the login exchange a
        // Minecraft client and server go through.
        Connection clientEnd = new Connection(true);
        Connection serverEnd = new Connection(false);
        Connection.pair(clientEnd, serverEnd);
        clientEnd.declareModChannels();
        serverEnd.declareModChannels();
        serverEnd.setPlayer(serverPlayer);
        serverEnd.setWorkExecutor(server);
        clientEnd.setWorkExecutor(client);
        serverPlayer.connection = serverEnd;
        server.m_6846_().add(serverPlayer);
        client.setConnection(new ClientPacketListener(clientEnd));

        VoxyCommon.setInstance(new VoxyInstance());
        ClientLevel level = new ClientLevel(Level.f_46428_, Worlds.typeOf(Level.f_46428_), worlds.access);
        client.f_91073_ = level;
        client.f_91074_ = new LocalPlayer(client, level, 0.5, 80, 0.5);
        showInVoxy(level);
    }

    /** Voxy renders the level the player is in from that world's storage. */
    private static void showInVoxy(ClientLevel level) {
        IGetVoxyRenderSystem.set(new MixedRenderSystem(
                VoxyCommon.getInstance().getOrCreate(WorldIdentifier.of(level)), 2L << 30));
    }

    /** Runs one input line on the client thread; returns how long to wait before the next, in nanoseconds. */
    private long run(String line) {
        if (line.isEmpty()) return 0;
        System.out.println("> " + line);
        String[] words = line.split("\\s+");
        if (line.startsWith("/")) {
            try {
                dispatcher.execute(line.substring(1), new CommandSourceStack(reply -> client.f_91074_.m_5661_(reply, false)));
            } catch (CommandSyntaxException wrong) {
                client.f_91074_.m_5661_(Component.m_237113_(wrong.getMessage()), false);
            }
        } else if (words[0].equals("dimension") && words.length == 2) {
            moveTo(words[1]);
        } else if (words[0].equals("wait") && words.length == 2) {
            return (long) (Double.parseDouble(words[1]) * 1e9);
        } else {
            System.out.println("Lines are /<command>, dimension <overworld|the_nether|the_end>, or wait <seconds>.");
        }
        return 0;
    }

    /** The player changes dimension: a new client level, the server player moved, Voxy showing that world. */
    private void moveTo(String name) {
        ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(name));
        ServerLevel target = server.m_129880_(dimension);
        if (target == null) {
            System.out.println("No dimension " + name + "; there are overworld, the_nether and the_end.");
            return;
        }
        serverPlayer.m_284127_(target);
        ClientLevel level = new ClientLevel(dimension, Worlds.typeOf(dimension), worlds.access);
        client.f_91073_ = level;
        client.f_91074_.level = level;
        showInVoxy(level);
        System.out.println("You are in " + dimension.m_135782_() + ".");
    }

    /** Standard input, line by line, read on a thread of its own. */
    private void readInput() {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
            } catch (Exception unreadable) {
                System.err.println("[host] Standard input: " + unreadable);
            }
            lines.add(END_OF_INPUT);
        }, "Input");
        reader.setDaemon(true);
        reader.start();
    }
}
