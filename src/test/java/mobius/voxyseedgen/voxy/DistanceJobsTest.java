/*
 * Checks two distance features end to end. setUp starts a separate host run on another thread with
 * a 2048-chunk render distance. Meanwhile it builds a client in this JVM with the
 * extended-distance setting, loads the mod, collects its client commands into the shared
 * dispatcher, joins the hosted world and posts the login event. It then waits for the host run so
 * that the first test can read its log. The second test drives this JVM by posting client ticks
 * and running the mod's commands, then reads their replies and the chat.
 */
package mobius.voxyseedgen.voxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.Window;
import com.mojang.brigadier.CommandDispatcher;
import host.MixedRenderSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.cortex.voxy.client.core.IGetVoxyRenderSystem;
import me.cortex.voxy.commonImpl.VoxyCommon;
import me.cortex.voxy.commonImpl.WorldIdentifier;
import mobius.voxyseedgen.HostRun;
import mobius.voxyseedgen.forge.VoxySeedGenForge;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The distance settings as the player meets them: the render-reach governor (J16) in a run of the example host;
 * the extended rings (J17) in this JVM, where Voxy's render system carries the accessor the mod's mixin gives it
 * in the game (the host applies no mixins, so there the rings cannot reach Voxy's nodes).
 */
class DistanceJobsTest {
    @TempDir
    static Path dir;
    static HostRun hosted;
    static Minecraft client;
    static CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();

    @BeforeAll
    static void setUp() throws Exception {
        Path hostGame = dir.resolve("host");
        Files.createDirectories(hostGame.resolve("config"));
        Files.writeString(hostGame.resolve("config/voxyseedgen.json"),
                "{\"renderDistance\": 2048, \"continuous\": false}");
        // The host run goes off the calling thread so this JVM's client can be built meanwhile; a
        // checked failure is wrapped here, and join below rethrows it.
        var run = CompletableFuture.supplyAsync(() -> {
            try {
                return HostRun.run(hostGame, "wait 2\n");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        // This JVM: a client hosting the example world (host.Worlds), mod loaded as Forge does; Voxy's render system
        // carries the mixin's accessor as the host gives it.
        Path game = dir.resolve("here");
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/voxyseedgen.json"),
                "{\"extendedDistance\": true, \"distantReach\": 4096, \"continuous\": false}");
        // Points the game directory at here/, whose config file holds the extended-distance
        // settings written just above.
        FMLPaths.loadAbsolutePaths(game);
        FMLEnvironment.dist = Dist.CLIENT;
        ModList.set(new ModList(List.of(mod("minecraft"), mod("forge"), mod("voxy"), mod("voxyseedgen"))));
        client = new Minecraft(new Options(70, 12), new Window(1920, 1080, 2.0));
        // The mod is constructed only after the paths, dist and mod list are set. The commands
        // event is posted after it, so its handlers fill the shared dispatcher that run() executes
        // against.
        new VoxySeedGenForge();
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(commands));

        ClientLevel level = HostedWorld.join(client, 50);
        // The render system is installed before the login event is posted, so that event's
        // handlers find it; the experimental warning the second test reads is the one for this
        // join.
        IGetVoxyRenderSystem.set(new MixedRenderSystem(VoxyCommon.getInstance().getOrCreate(WorldIdentifier.of(level)), 2L << 30));
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());

        // Blocks until the host run ends; a failure there surfaces as a CompletionException and
        // fails every test in the class.
        hosted = run.join();
    }

    @Test
    void renderDistanceIsHeldToWhatTheFillWrote() {
        // J16: 2048 chunks asked for, held to the 256 the fill radius covers; the log is all it shows.
        assertTrue(hosted.log().contains("Voxy SeedGen held Voxy's ring to 256 chunks of the 2048 asked for"), hosted.log());
        // The budget counts the overworld's -64..320 build height as 12 layers of 32 blocks.
        assertTrue(Pattern.compile("Voxy SeedGen: reach 256 ch \\|.*\\| Ny 12 \\|").matcher(hosted.log()).find(), hosted.log());
    }

    @Test
    void extendedDistancePlansCoarseRingsAndFillsThem() throws Exception {
        // J17: the warning on joining with the setting on.
        assertTrue(chat().contains("Extended render distance is experimental."), chat().toString());

        // The rings are planned about the player (the stored count shows what they want), then a fill keeps up
        // and writes them, and they are handed to Voxy.
        tick(21);
        // The second reply line of the stored command carries the ring counts; group 1 is how many
        // sections the rings want, which must be positive after the ticks above.
        Matcher wanted = Pattern.compile("of which the rings want (\\d+) and have handed over (\\d+)")
                .matcher(run("voxyseedgen stored").get(1));
        assertTrue(wanted.find());
        assertTrue(Long.parseLong(wanted.group(1)) > 0, wanted.group());

        assertEquals("Filling 8 chunks around you with 2 threads.", run("voxyseedgen fill 8 2").get(0));
        // Levels 5-15 in storage, and roots handed over; polled for up to 15 s of game time.
        Pattern coarse = Pattern.compile("level:.* ([5-9]|1[0-5]):\\d+.*\\n.*have handed over [1-9]");
        String stored = "";
        // Each round runs 20 ticks, about one second with the 50 ms sleeps, then rereads the
        // stored report. It starts from an empty string so the first round always runs, and it
        // stops early once the pattern matches.
        for (int second = 0; second < 15 && !coarse.matcher(stored).find(); second++) {
            tick(20);
            stored = String.join("\n", run("voxyseedgen stored"));
        }
        assertTrue(coarse.matcher(stored).find(), stored);
    }

    /** The game's client ticks, 20 a second, as the host runs them. */
    private static void tick(int ticks) throws InterruptedException {
        // Each tick posts START, runs the client's queued tasks, then posts END, so handlers of
        // both phases see the tasks run between them; the 50 ms sleep sets the 20-a-second pace.
        for (int i = 0; i < ticks; i++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            client.runTasks();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            Thread.sleep(50);
        }
    }

    /** Runs a client command; returns its replies. */
    private static List<String> run(String command) throws Exception {
        List<String> replies = new ArrayList<>();
        // Replies arrive through the source's callback and are collected in order; execute throws
        // when the command does not parse, which fails the test.
        commands.execute(command, new CommandSourceStack(reply -> replies.add(reply.getString())));
        return replies;
    }

    private static List<String> chat() {
        // Reads the chat lines held behind f_91065_ and m_93076_ as plain strings.
        return client.f_91065_.m_93076_().messages().stream().map(Component::getString).toList();
    }

    private static ModContainer mod(String id) {
        return new ModContainer(new ModInfo(id, id, "1.0.0", null));
    }
}
