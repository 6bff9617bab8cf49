/*
 * Runs pieces of Voxy and the game with the mod's mixins applied and checks what those mixins
 * change. Voxy's child requests wait for the fill's finer detail, a drawn frame sets the focal
 * length that detail is judged by, and Voxy's render distance is capped by the fill radius.
 * Repeated Voxy warnings are rate-limited, and a mesh overtaken by a newer build is dropped. Each
 * test builds its own client through client(), which installs the Forge platform over the shared
 * temporary game directory.
 */
package mobius.voxyseedgen.voxy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import me.cortex.voxy.client.config.VoxyConfig;
import me.cortex.voxy.client.core.IGetVoxyRenderSystem;
import me.cortex.voxy.client.core.VoxyRenderSystem;
import me.cortex.voxy.client.core.rendering.building.BuiltSection;
import me.cortex.voxy.client.core.rendering.building.RenderDataFactory;
import me.cortex.voxy.client.core.rendering.building.RenderGenerationService;
import me.cortex.voxy.client.core.rendering.hierachical.NodeManager;
import me.cortex.voxy.common.Logger;
import me.cortex.voxy.common.storage.StorageBackend;
import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.common.world.WorldSection;
import me.cortex.voxy.common.world.other.Mapper;
import me.cortex.voxy.commonImpl.VoxyCommon;
import me.cortex.voxy.commonImpl.WorldIdentifier;
import mobius.voxyseedgen.WithMixins;
import mobius.voxyseedgen.config.VoxySeedGenConfig;
import mobius.voxyseedgen.forge.ForgePlatform;
import mobius.voxyseedgen.platform.Services;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** What Voxy and the game, with the mod's mixins in them, hand to the mod as they run (J4, J16, J19). */
@ExtendWith(WithMixins.class)
class MixinJobsTest {
    @TempDir
    static Path game;

    /** J4: a leaf's request for its children waits until the fill has written their detail; Voxy's own requests are refined too. */
    @Test
    void detailOnDemandHoldsBackALeafUntilItsFinerLevelIsWritten() throws Exception {
        Minecraft client = client();
        VoxySeedGenConfig config = VoxySeedGenConfig.get();
        config.continuous = true;
        config.detailByDistance = true;
        config.structures = config.trees = config.foliage = config.waterFeatures = false;
        // A tiny level-0 reach: everything past the player's own section is first written coarse (level 3).
        VoxyConfig.CONFIG.subDivisionSize = 6400;
        ClientLevel level = HostedWorld.join(client, 10);
        IGetVoxyRenderSystem.set(new VoxyRenderSystem(
                VoxyCommon.getInstance().getOrCreate(WorldIdentifier.of(level)), 2L << 30));

        // start returns at once with its message while the fill runs on; the waits below poll its
        // progress.
        assertEquals("Filling 32 chunks around you with 2 threads.", SeedFill.start(32, 2).getString());
        // Section ids here are level, x, y, z: asked sits at level 2, x 2 and other at level 2, x
        // -3, on opposite sides of the player at 0.5, 0.5.
        long asked = WorldEngine.getWorldSectionId(2, 2, 0, 0);   // covers tile 2, 0 alone
        long other = WorldEngine.getWorldSectionId(2, -3, 0, 0);  // tile -3, 0
        // Polls until neither position reports ready, which is the starting point the rest of the
        // test needs.
        await(() -> !SeedFill.readyToSubdivide(asked) && !SeedFill.readyToSubdivide(other));

        // Voxy's leaf node at the asked position wants its children: nothing is asked of Voxy's storage yet.
        NodeManager nodes = new NodeManager();
        nodes.insertTopLevelNode(asked);
        // makeLeafChildRequest is private, so it is reached by reflection and called with the
        // argument 0 both times.
        Method childRequest = NodeManager.class.getDeclaredMethod("makeLeafChildRequest", int.class);
        childRequest.setAccessible(true);
        childRequest.invoke(nodes, 0);
        // An empty request list shows the leaf was held back rather than queued to Voxy's storage.
        assertTrue(nodes.requests().isEmpty());
        // The fill writes the finer level there, and the next request goes through.
        await(() -> SeedFill.readyToSubdivide(asked));
        childRequest.invoke(nodes, 0);
        // Once the position is ready, exactly one request is queued, for the asked position
        // itself.
        assertArrayEquals(new long[] {asked}, nodes.requests().toLongArray());

        // A position Voxy processes a request for is refined as well.
        assertFalse(SeedFill.readyToSubdivide(other));
        nodes.processRequest(other);
        await(() -> SeedFill.readyToSubdivide(other));
    }

    /** J4: the frame the game draws tells the fill the view it was drawn with, and where the camera looked. */
    @Test
    void aDrawnFrameSetsTheFocalLengthDetailIsJudgedBy() {
        // A 30-degree view at 480 pixels high; its camera is placed at (0, 80, 0) with both angles
        // 0 before its frame is drawn.
        Minecraft zoomed = new Minecraft(new Options(30, 12), new Window(854, 480, 2));
        // At 0, 0 looking to +z.
        zoomed.f_91063_.m_109153_().place(new Vec3(0, 80, 0), 0, 0);
        zoomed.f_91063_.m_109089_(1.0f, 0L, new PoseStack());

        // With the options back at 70 degrees, what the camera looks at is judged by the zoomed frame.
        Minecraft client = client();
        double resting = ViewDetail.restingFocalPixels();
        // Half of 30 degrees is 15, and tan 15° is about 0.268, so 480 / (2 × 0.268) gives about
        // 895.7 pixels for a point 2000 blocks ahead. A point 2000 blocks behind the camera gets
        // the resting value instead.
        assertEquals(480 / (2 * Math.tan(Math.toRadians(15))), ViewDetail.focalFor(0, 2000, 16), 1e-9);
        assertEquals(resting, ViewDetail.focalFor(0, -2000, 16));
        client.f_91063_.m_109153_().place(new Vec3(0, 80, 0), 0, 0);
        client.f_91063_.m_109089_(1.0f, 0L, new PoseStack());
        // Once the 70-degree client draws its own frame, the zoomed one no longer counts, and the
        // same point ahead gets the resting value.
        assertEquals(resting, ViewDetail.focalFor(0, 2000, 16));
    }

    /** J16: the distance Voxy's slider sets is held to what the fill has written. */
    @Test
    void voxysRingIsHeldToWhatTheFillHasWritten() {
        client();
        VoxySeedGenConfig.get().fillRadius = 256;
        VoxyRenderSystem system = new VoxyRenderSystem(new WorldEngine(new StorageBackend(), new Mapper()), 4L << 30);
        IGetVoxyRenderSystem.set(system);
        // A request of 4 units is under the cap and is kept as it is.
        system.setRenderDistance(4f);
        assertEquals(4f, system.getRenderDistance());
        // 256 chunks filled are 8 of Voxy's 32-chunk units.
        system.setRenderDistance(100f);
        assertEquals(8f, system.getRenderDistance());
    }

    /** J19: a known repeated Voxy warning reaches the log at most once a minute, then with the count held back. */
    @Test
    void voxysRepeatedWarningsAreHeldToOneAMinuteWithACount() throws Exception {
        String text = "Request result with child existence of 0, for child pos 12";
        String raced = "section raced to save queue, we lost 7";
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is swapped for a buffer so Voxy's log lines can be read back; the finally
        // block restores it even when a call throws.
        System.setErr(new PrintStream(log, true, UTF_8));
        try {
            // Four copies of one kind: only the first reaches the log, and the other three are
            // counted as held.
            for (int i = 0; i < 4; i++) {
                Logger.warn(text);
            }
            // Another kind keeps its own minute; unknown messages always pass.
            Logger.warn(raced);
            Logger.warn(raced);
            Logger.warn("Some other warning");
            Logger.warn("Some other warning");

            // A minute later (its due time moved back rather than waited for) the next copy says how many were held.
            Field kinds = VoxyWarnings.class.getDeclaredField("HELD");
            kinds.setAccessible(true);
            // Index 1 of HELD is taken as the kind that matches text. Its due field is an
            // AtomicLong of System.nanoTime values, and setting it to now makes the next copy due
            // at once.
            Object kind = ((Object[]) kinds.get(null))[1];
            Field due = kind.getClass().getDeclaredField("due");
            due.setAccessible(true);
            ((AtomicLong) due.get(kind)).set(System.nanoTime());
            Logger.warn(text);
            // This second copy falls inside the new minute and is held again, so only one line
            // with the count appears.
            Logger.warn(text);
        } finally {
            System.setErr(err);
        }
        List<String> warned = log.toString(UTF_8).lines().filter(line -> line.contains(" WARN Voxy - "))
                .map(line -> line.substring(line.indexOf(" WARN Voxy - ") + 13)).toList();
        assertEquals(List.of(text, raced, "Some other warning", "Some other warning", text + " (and 3 more like it)"),
                warned);
    }

    /** J19: of two builds of one section, the one taken from Voxy's queue first and done last is freed, not drawn. */
    @Test
    void anOvertakenMeshIsDroppedAndTheNewestDrawn() throws Exception {
        WorldEngine engine = new WorldEngine(new StorageBackend(), new Mapper());
        // A level-1 section at x 5, y 0, z -3.
        long position = WorldEngine.getWorldSectionId(1, 5, 0, -3);
        engine.acquire(position);
        List<BuiltSection> drawn = new CopyOnWriteArrayList<>();
        RenderGenerationService service = new RenderGenerationService(engine, drawn::add);
        CountDownLatch olderBuilding = new CountDownLatch(1);
        CountDownLatch newerDone = new CountDownLatch(1);
        // The first build taken stalls in the mesher until the second is done.
        RenderDataFactory mesher = new RenderDataFactory() {
            @Override
            public BuiltSection generateMesh(WorldSection section) {
                if (olderBuilding.getCount() > 0) {
                    olderBuilding.countDown();
                    try {
                        newerDone.await();
                    } catch (InterruptedException stop) {
                        throw new IllegalStateException(stop);
                    }
                }
                return super.generateMesh(section);
            }
        };
        // Two tasks for one position; the first one taken is the older build.
        service.enqueueTask(position);
        service.enqueueTask(position);
        Thread older = new Thread(() -> service.processJob(mesher, new IntOpenHashSet()));
        older.start();
        // Waiting until the older build is inside the mesher ensures the main thread's processJob
        // takes the second task.
        olderBuilding.await();
        service.processJob(mesher, new IntOpenHashSet());
        // The older build is released only after the newer one finished, so it finishes last, is
        // the one dropped, and drawn holds one mesh.
        newerDone.countDown();
        older.join();
        assertEquals(1, drawn.size());
        List<String> debug = new ArrayList<>();
        service.addDebugData(debug);
        assertTrue(debug.contains("SeedGen: 1 overtaken meshes dropped"), debug.toString());

        // Once its builds have finished, the position starts over and its next mesh is drawn.
        service.enqueueTask(position);
        service.processJob(mesher, new IntOpenHashSet());
        assertEquals(2, drawn.size());
    }

    /** The mod installed as Forge does, and a new client with the options at 70 degrees. */
    private static Minecraft client() {
        // The game directory points at the test's temporary folder before the Forge platform is
        // installed.
        FMLPaths.loadAbsolutePaths(game);
        Services.install(new ForgePlatform());
        return new Minecraft(new Options(70, 12), new Window(854, 480, 2));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails with "timed out" once 30 seconds pass without the condition
        // holding.
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            Thread.sleep(20);
        }
    }
}
