/*
 * Runs the fill client command in a singleplayer world whose overworld uses Flat, a ChunkGenerator
 * that is not noise-based. It checks that chat shows the start line and then a red line saying the
 * overworld can't be built from its seed. The setup runs in order: paths, client dist, a mod list
 * holding voxyseedgen, the client, the mod's constructor, then command registration through
 * RegisterClientCommandsEvent. The server, Voxy instance, client level and player are in place
 * before the command runs. The test then alternates server ticks and client tasks until two chat
 * lines appear or 200 rounds pass.
 */
package mobius.voxyseedgen.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.platform.Window;
import com.mojang.brigadier.CommandDispatcher;
import java.nio.file.Path;
import java.util.List;
import me.cortex.voxy.commonImpl.VoxyCommon;
import me.cortex.voxy.commonImpl.VoxyInstance;
import mobius.voxyseedgen.forge.VoxySeedGenForge;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J18: a hosted world SeedGen cannot follow (here, a generator that is not noise-based) is left alone, and the fill says so. */
class StandAsideJobTest {
    @TempDir
    static Path game;

    @Test
    void fillInAWorldWhoseGeneratorIsNotNoiseBasedSaysItCannotBuildIt() throws Exception {
        FMLPaths.loadAbsolutePaths(game);
        // Dist and the mod list are set before new VoxySeedGenForge, so the mod is constructed in
        // a client environment with voxyseedgen listed.
        FMLEnvironment.dist = Dist.CLIENT;
        ModList.set(new ModList(List.of(new ModContainer(new ModInfo("voxyseedgen", "Voxy SeedGen", "1.0.0", null)))));
        Minecraft client = new Minecraft(new Options(70, 12), new Window(1920, 1080, 2.0));
        new VoxySeedGenForge();
        CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
        // Posting the event lets the mod register its client commands into this dispatcher, which
        // execute then uses.
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(commands));

        // A hosted overworld made by a flat, hand-written generator; the server runs its work on this thread.
        DimensionType type = new DimensionType(-64, 384);
        IntegratedServer server = new IntegratedServer();
        // The hosted overworld pairs the -64, 384 type with seed 1234 and the Flat generator.
        server.addLevel(new ServerLevel(server, Level.f_46428_, type, null, 1234L, new Flat(), null, null));
        client.setSingleplayerServer(server);
        VoxyCommon.setInstance(new VoxyInstance());
        client.f_91073_ = new ClientLevel(Level.f_46428_, type, null);
        // The player stands at (0.5, 80, 0.5), which is where the fill is asked around.
        client.f_91074_ = new LocalPlayer(client, client.f_91073_, 0.5, 80, 0.5);

        // Replies go to the player's chat, which the chat helper reads back.
        commands.execute("voxyseedgen fill 8 1", new CommandSourceStack(reply -> client.f_91074_.m_5661_(reply, false)));
        // At most 200 rounds of at least 20 ms, about four seconds, ending as soon as a second
        // chat line appears.
        for (int tick = 0; tick < 200 && chat(client).size() < 2; tick++) {
            server.runTick();
            client.runTasks();
            Thread.sleep(20);
        }
        // "8 chunks" and "1 threads" echo the command's two arguments.
        assertEquals(List.of("Filling 8 chunks around you with 1 threads.",
                "[RED] Can't build minecraft:overworld from its seed."), chat(client));
    }

    private static List<String> chat(Minecraft client) {
        return client.f_91065_.m_93076_().messages().stream()
                .map(said -> said.toString().startsWith("[") ? said.toString() : said.getString()).toList();
    }

    /** Stone up to y 64 everywhere: a generator of a mod's own, not noise-based. */
    private static final class Flat extends ChunkGenerator {
        Flat() {
            super(null);
        }

        @Override
        public int m_6337_() {
            return 63;
        }

        @Override
        public int m_214096_(int x, int z, Heightmap.Types kind, LevelHeightAccessor height, RandomState random) {
            return 65;
        }

        @Override
        public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor height, RandomState random) {
            // Asking for a NoiseColumn always throws; the expected chat shows the fill ends with
            // its red message rather than failing here.
            throw new UnsupportedOperationException();
        }
    }
}
