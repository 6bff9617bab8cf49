/*
 * Exercises how far Voxy's ring, its levels of detail and the extended-distance coarse rings
 * reach, all of which read shared static state. The BeforeAll sets up a client with a 70 degree
 * field of view, a 1080-pixel window and a level spanning -64 to 320. Tests swap render systems
 * through IGetVoxyRenderSystem.set to see each planner react to a missing, unreachable or
 * differently sized geometry buffer, and Reachable records which roots are handed to and withdrawn
 * from its node manager. Each test restores the config values and render system it changes, so the
 * others start from the same defaults.
 */
package mobius.voxyseedgen.voxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import me.cortex.voxy.client.config.VoxyConfig;
import me.cortex.voxy.client.core.IGetVoxyRenderSystem;
import me.cortex.voxy.client.core.VoxyRenderSystem;
import me.cortex.voxy.client.core.rendering.hierachical.AsyncNodeManager;
import me.cortex.voxy.client.core.rendering.hierachical.NodeManager;
import me.cortex.voxy.client.core.rendering.section.geometry.BasicSectionGeometryData;
import me.cortex.voxy.client.core.rendering.section.geometry.IGeometryData;
import me.cortex.voxy.common.storage.StorageBackend;
import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.common.world.other.Mapper;
import mobius.voxyseedgen.config.VoxySeedGenConfig;
import mobius.voxyseedgen.forge.ForgePlatform;
import mobius.voxyseedgen.mixin.VoxyGeometryAccessor;
import mobius.voxyseedgen.platform.Services;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What Voxy's ring, its LOD levels and the coarse rings of the extended distance (J4, J16, J17) are planned by. */
class CoarseRingsTest {
    /**
     * A temporary game directory for FMLPaths, shared by all tests.
     */
    @TempDir
    static Path game;
    static Minecraft client;
    static ClientLevel overworld;

    /** A render system as the mixin accessor opens it: its geometry store and a node manager that records roots. */
    static final class Reachable extends VoxyRenderSystem implements VoxyGeometryAccessor {
        /**
         * Positions passed to addTopLevel and removeTopLevel, in call order.
         */
        final List<Long> handed = new ArrayList<>();
        final List<Long> withdrawn = new ArrayList<>();
        private final IGeometryData geometry;
        /**
         * The overrides only record positions, so tests can compare what was handed over with what
         * was withdrawn.
         */
        private final AsyncNodeManager nodes = new AsyncNodeManager(new NodeManager()) {
            @Override
            public void addTopLevel(long position) {
                handed.add(position);
            }

            @Override
            public void removeTopLevel(long position) {
                withdrawn.add(position);
            }
        };

        /**
         * The same capacity sizes both Voxy's system and the geometry store the accessor returns.
         */
        Reachable(long capacity) {
            super(new WorldEngine(new StorageBackend(), new Mapper()), capacity);
            this.geometry = new BasicSectionGeometryData(capacity);
        }

        @Override
        public IGeometryData voxyseedgen$geometry() {
            return geometry;
        }

        @Override
        public AsyncNodeManager voxyseedgen$nodes() {
            return nodes;
        }
    }

    /** Voxy as the stand-in gives it, without the mixin: the accessor cast fails. */
    private static VoxyRenderSystem unreachable() {
        return new VoxyRenderSystem(new WorldEngine(new StorageBackend(), new Mapper()), 64L << 20);
    }

    @BeforeAll
    static void client() {
        // The client side and game paths are set first, then the platform service, then a client
        // whose player stands at (0.5, 80, 0.5) in the level.
        FMLEnvironment.dist = Dist.CLIENT;
        FMLPaths.loadAbsolutePaths(game);
        Services.install(new ForgePlatform());
        client = new Minecraft(new Options(70, 12), new Window(1920, 1080, 2.0));
        overworld = new ClientLevel(Level.f_46428_, new DimensionType(-64, 384), null);
        client.f_91073_ = overworld;
        client.f_91074_ = new LocalPlayer(client, overworld, 0.5, 80, 0.5);
    }

    @Test
    void ringForHoldsVoxyToTheFillAndToWhatTheBufferAffords() {
        VoxySeedGenConfig config = VoxySeedGenConfig.get();
        // With no render system, only the fill radius bounds the ring.
        IGetVoxyRenderSystem.set(null);
        config.fillRadius = 256;
        // A request under the cap comes back as asked.
        assertEquals(4f, RenderReach.ringFor(4f));
        // 256 chunks filled are 8 of Voxy's 32-chunk units.
        assertEquals(8f, RenderReach.ringFor(100f));
        config.fillRadius = 16;
        // 16 chunks is half a unit, but the ring never drops under 1.
        assertEquals(1f, RenderReach.ringFor(4f));

        config.fillRadius = 1_000_000;
        // Without the accessor the buffer is taken at its fallback size, as when it reports nothing.
        IGetVoxyRenderSystem.set(unreachable());
        // With the fill radius out of the way, the buffer sets the ring.
        float fallback = RenderReach.ringFor(10_000f);
        assertTrue(fallback > 1f && fallback < 10_000f, "fallback " + fallback);
        IGetVoxyRenderSystem.set(new Reachable(0));
        // A zero capacity is treated like a missing accessor and gives the fallback.
        assertEquals(fallback, RenderReach.ringFor(10_000f));
        IGetVoxyRenderSystem.set(new Reachable(64L << 20));
        // A 64 MiB buffer affords less than the fallback, but still at least 1.
        float small = RenderReach.ringFor(10_000f);
        assertTrue(small >= 1f && small < fallback, small + " of " + fallback);
        // Restores the shared render system and fill radius.
        IGetVoxyRenderSystem.set(null);
        config.fillRadius = 256;
    }

    @Test
    void levelAtAndTheFocalLengthItIsJudgedWith() {
        // At Voxy's subdivision of 64 pixels level 0 reaches 0.75 focal lengths: 600 blocks at 800 px.
        assertEquals(0, LodLevels.levelAt(500, 800));
        // 2700 blocks is 4.5 times level 0's 600 and lands at level 2.
        assertEquals(2, LodLevels.levelAt(2700, 800));
        // Levels stop at 4, and a zero focal length gives level 0.
        assertEquals(4, LodLevels.levelAt(1e9, 800));
        assertEquals(0, LodLevels.levelAt(1e9, 0));

        // Resting: fov 70 over a 1080 pixel window.
        double resting = ViewDetail.restingFocalPixels();
        // 1080 / (2 tan 35°), about 771 pixels.
        assertEquals(1080 / (2 * Math.tan(Math.toRadians(35))), resting, 1e-6);
        // Drawing at fov 30 narrows the view, so the focal length grows.
        ViewDetail.drawnWith(30, 1080);
        double zoomed = ViewDetail.focalPixels();
        assertTrue(zoomed > resting);
        // A NaN fov and a zero window height are both ignored: the focal length keeps its zoomed
        // value.
        ViewDetail.drawnWith(Double.NaN, 1080);
        ViewDetail.drawnWith(90, 0);
        assertEquals(zoomed, ViewDetail.focalPixels());
        // Looking east: the zoomed focal length holds where the camera looks, the resting one behind it.
        ViewDetail.pointedAt(0, 0, 1, 0, 30, 16 / 9.0);
        assertEquals(zoomed, ViewDetail.focalFor(2000, 0, 16));
        assertEquals(resting, ViewDetail.focalFor(-2000, 0, 16));
        // A point 10 blocks behind the camera still gets the zoomed value.
        assertEquals(zoomed, ViewDetail.focalFor(-10, 0, 16));
        // Looking straight down there is no cone: everywhere counts as looked at.
        ViewDetail.pointedAt(0, 0, 0, 0, 30, 16 / 9.0);
        assertEquals(zoomed, ViewDetail.focalFor(-2000, 0, 16));
    }

    @Test
    void bandsLayersAndSectionIdsOfTheCoarseLevels() {
        IGetVoxyRenderSystem.set(null);
        VoxyConfig.CONFIG.sectionRenderDistance = 2f;
        double floor = CoarseLevels.beginsAt(5);
        double[][] bands = CoarseLevels.bands(100_000);
        assertEquals(floor, bands[0][0]);
        // Bands must be contiguous and never negative in width.
        for (int i = 1; i < bands.length; i++) {
            assertEquals(bands[i - 1][1], bands[i][0], "level " + (i + 5));
            assertTrue(bands[i][1] >= bands[i][0]);
        }
        // The bands end at the border, and the levels past it are empty there.
        assertEquals(100_000, bands[bands.length - 1][1]);
        assertTrue(bands[4][1] < 100_000);
        // The top level always stretches out to the border; a border inside the floor plans nothing.
        assertEquals(1e9, CoarseLevels.bands(1e9)[10][1]);
        // A border of 10 blocks lies inside the floor, so every band collapses onto it.
        for (double[] band : CoarseLevels.bands(10)) assertArrayEquals(new double[] {floor, floor}, band);
        // A far ring of Voxy's own: level 5 would span under 14 sections, so it is left empty.
        VoxySeedGenConfig.get().fillRadius = 4096;
        VoxyConfig.CONFIG.sectionRenderDistance = 64f;
        // With a 4096-chunk fill and a section distance of 64, level 5's band collapses and level
        // 6 takes over from the floor.
        double[][] far = CoarseLevels.bands(1e6);
        double farFloor = CoarseLevels.beginsAt(5);
        assertArrayEquals(new double[] {farFloor, farFloor}, far[0]);
        assertEquals(farFloor, far[1][0]);
        assertTrue(far[1][1] > farFloor);
        VoxyConfig.CONFIG.sectionRenderDistance = 2f;
        VoxySeedGenConfig.get().fillRadius = 256;

        // Build height -64..320 in level 5's 1024-block sections; none without a level.
        assertArrayEquals(new int[] {-1, 0}, CoarseLevels.layers(5));
        // With no client level there are no layers.
        client.f_91073_ = null;
        assertNull(CoarseLevels.layers(5));
        client.f_91073_ = overworld;
        // Section ids hold x and z in 26 signed bits and y in 8.
        assertTrue(CoarseLevels.accepts(15, (1 << 25) - 1, -128, -(1 << 25)));
        // One past either limit, x at 2^25 or y at 128, is refused.
        assertTrue(!CoarseLevels.accepts(5, 1 << 25, 0, 0) && !CoarseLevels.accepts(5, 0, 128, 0));
    }

    @Test
    void ringsArePlannedOnlyWithANodeManagerAndHandedOverOnceTheyHaveGround() {
        VoxySeedGenConfig config = VoxySeedGenConfig.get();
        config.extendedDistance = true;
        config.distantReach = 4096;
        // Clears any plan left by other tests.
        CoarseRings.forget();
        IGetVoxyRenderSystem.set(null);
        // Without a render system, or with one that lacks the accessor, nothing is planned.
        CoarseRings.follow(config.reach());
        assertEquals(0, CoarseRings.planned());
        IGetVoxyRenderSystem.set(unreachable());
        CoarseRings.follow(config.reach());
        assertEquals(0, CoarseRings.planned());
        // A 1 MiB buffer has no roots to spare beyond Voxy's own ring.
        IGetVoxyRenderSystem.set(new Reachable(1L << 20));
        CoarseRings.follow(config.reach());
        assertEquals(0, CoarseRings.planned());
        // 10 MiB spares roots for the bands out to level 9's 2048 chunks, not for level 10's: the band refused
        // widens neither the reach nor the far plane.
        VoxyConfig.CONFIG.sectionRenderDistance = 2f;
        IGetVoxyRenderSystem.set(new Reachable(10L << 20));
        CoarseRings.follow(config.reach());
        // 2048 chunks times 16 is 32768 blocks.
        assertEquals(2048 * 16.0, CoarseRings.reachBlocks());
        assertEquals(FarPlane.VOXY_OWN, FarPlane.blocks());

        Reachable system = new Reachable(4L << 30);
        IGetVoxyRenderSystem.set(system);
        CoarseRings.follow(config.reach());
        // 4 GiB affords the whole plan out to the 4096 chunks asked for, 65536 blocks.
        assertTrue(CoarseRings.planned() > 0);
        // Out to the 4096 chunks asked for, from level 5 up, every id within what a section id holds.
        assertEquals(4096 * 16.0, CoarseRings.reachBlocks());
        for (long id : CoarseRings.plan()) {
            int level = WorldEngine.getLevel(id);
            assertTrue(level >= 5 && level <= 15, "level " + level);
            assertTrue(CoarseLevels.accepts(level, WorldEngine.getX(id), WorldEngine.getY(id), WorldEngine.getZ(id)));
        }
        // The far plane is pushed past the rings.
        assertTrue(FarPlane.blocks() > CoarseRings.reachBlocks());

        // A root is handed over only once it is ready and its section has ground.
        int at = 0;
        while (!CoarseRings.rootable(CoarseRings.plannedAt(at))) at++;
        // at is the first planned index that may be a root.
        long root = CoarseRings.plannedAt(at);
        // Marks it and every section before it ready; readiness alone hands nothing over.
        for (int i = 0; i <= at; i++) CoarseRings.readyAt(i);
        CoarseRings.settleTick();
        assertTrue(system.handed.isEmpty());
        CoarseRings.hasGround(root);
        CoarseRings.settleTick();
        // Once its ground is known, the next tick hands over exactly that root.
        assertEquals(List.of(root), system.handed);
        // Sections at band boundaries are written under a coarser root: never handed over themselves.
        assertTrue(CoarseRings.roots() < CoarseRings.planned());
        for (int i = 0; i < CoarseRings.planned(); i++) {
            CoarseRings.readyAt(i);
            CoarseRings.hasGround(CoarseRings.plannedAt(i));
        }
        // Settles repeatedly so every root can go over; each must be handed once, and only
        // rootable ones.
        for (int tick = 0; tick < 100; tick++) CoarseRings.settleTick();
        assertEquals(CoarseRings.roots(), system.handed.size());
        assertTrue(system.handed.stream().allMatch(CoarseRings::rootable));

        // A rebuilt node manager holds none of the roots, so each is handed to it again.
        Reachable rebuilt = new Reachable(4L << 30);
        IGetVoxyRenderSystem.set(rebuilt);
        // Only readiness is marked again here, yet every root is handed over, so the ground
        // already seen still counts.
        CoarseRings.follow(config.reach());
        for (int i = 0; i < CoarseRings.planned(); i++) CoarseRings.readyAt(i);
        for (int tick = 0; tick < 100; tick++) CoarseRings.settleTick();
        assertEquals(Set.copyOf(system.handed), Set.copyOf(rebuilt.handed));
        // Turning the extended distance off withdraws them from it again.
        config.extendedDistance = false;
        CoarseRings.follow(config.reach());
        assertEquals(0, CoarseRings.planned());
        // Every root handed to the rebuilt manager is withdrawn from it, and the replaced system
        // is never touched.
        assertEquals(Set.copyOf(rebuilt.handed), Set.copyOf(rebuilt.withdrawn));
        assertTrue(system.withdrawn.isEmpty());

        // Leaves the static plan, render system and config as the other tests expect.
        CoarseRings.forget();
        IGetVoxyRenderSystem.set(null);
        config.extendedDistance = false;
    }
}
