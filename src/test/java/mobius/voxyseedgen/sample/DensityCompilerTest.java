/*
 * Builds small synthetic worlds from vanilla density functions and checks the mod's sampling
 * against the plain trees. One test compiles a tree mixing many node kinds and demands the same
 * value and sign at a grid of points. Another asks LodNoiseContext whether the compiled router
 * mismatches. The column tests run SeedColumnSampler's surface search and layer probe and check
 * them against a block-by-block scan. All worlds share MIN_Y, MAX_Y, CELL_HEIGHT and one seed, and
 * every noise is registered in NOISES, so seeding resolves each name to the parameters it was
 * built with.
 */
package mobius.voxyseedgen.sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.CubicSpline;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.synth.BlendedNoise;
import net.minecraft.world.level.levelgen.synth.NormalNoise;
import org.junit.jupiter.api.Test;

/** The density compiler against the plain density functions, and the column search over them. */
class DensityCompilerTest {

    /**
     * y runs from -64 up to but not including 320; settings() derives the 384 height and
     * CELL_HEIGHT / 4 = 2 from these.
     */
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 320;
    private static final int CELL_HEIGHT = 8;

    /**
     * Static and shared by all tests: noise() fills it and seeded() reads it, falling back to
     * default parameters for keys that are missing.
     */
    private static final Map<ResourceKey<NormalNoise.NoiseParameters>, NormalNoise.NoiseParameters> NOISES =
            new HashMap<>();

    /** A registered noise, as the game's routers name them, so every use of one name is one noise. */
    private static DensityFunction noise(int firstOctave, double xzScale, double yScale) {
        // The key depends only on firstOctave, so noises with the same first octave share one key;
        // the later put overwrites the earlier one with identical parameters, since the amplitudes
        // never change.
        var key = ResourceKey.m_135785_(Registries.f_256865_, new ResourceLocation("test", "noise_" + firstOctave));
        var parameters = new NormalNoise.NoiseParameters(firstOctave, 1.0, 0.5, 0.25);
        NOISES.put(key, parameters);
        return new DensityFunctions.Noise(new DensityFunction.NoiseHolder(new Holder.Reference<>(key, parameters)),
                xzScale, yScale);
    }

    private static DensityFunction c(double value) {
        return new DensityFunctions.Constant(value);
    }

    /**
     * A world's settings. The preliminary surface is the land raised so that its 0.390625 level, where the game's
     * estimate stops, lies where the land crosses zero.
     */
    private static NoiseGeneratorSettings settings(DensityFunction land, DensityFunction finalDensity) {
        // The slots are filled in the record's order. The preliminary-surface slot gets land plus
        // 0.390625, so where land is 0 it reads 0.390625, the level where the estimate stops.
        NoiseRouter router = new NoiseRouter(noise(-7, 0.25, 0), noise(-7, 0.25, 0), noise(-8, 0.25, 0),
                noise(-8, 0.25, 0), c(0), noise(-6, 0.25, 0), DensityFunctions.m_208293_(land, c(0.390625)),
                finalDensity);
        // The height passed is MAX_Y - MIN_Y = 384.
        return new NoiseGeneratorSettings(new NoiseSettings(MIN_Y, MAX_Y - MIN_Y, 1, CELL_HEIGHT / 4),
                Blocks.f_50069_.m_49966_(), Blocks.f_49990_.m_49966_(), router, null, List.of(), 63, false);
    }

    private static RandomState seeded(NoiseGeneratorSettings settings) {
        // The fixed seed 1234 gives every test the same terrain, and keys missing from NOISES get
        // default parameters instead of a failed lookup.
        return RandomState.m_255302_(settings, key -> Optional.of(new Holder.Reference<>(key,
                NOISES.getOrDefault(key, new NormalNoise.NoiseParameters(-4, 1.0, 1.0)))), 1234L);
    }

    /** Land falling from +1.5 at the bottom to -1.5 at the top, raised and lowered by a column noise. */
    private static DensityFunction land() {
        return land(0.5);
    }

    private static DensityFunction land(double hills) {
        // The gradient alone crosses zero at y 128, midway between -64 and 320. Because the column
        // noise has a yScale of 0, it is constant down a column and shifts that crossing by up to
        // about 64 blocks at hills 0.5.
        return DensityFunctions.m_208293_(new DensityFunctions.YClampedGradient(MIN_Y, MAX_Y, 1.5, -1.5),
                DensityFunctions.m_208363_(noise(-7, 1.0, 0.0), c(hills)));
    }

    /** Vanilla's cut: where the land is in range, the lesser of it and the caves. */
    private static DensityFunction cut(DensityFunction land, DensityFunction caves, DensityFunction outOfRange) {
        // Land can reach 1.5 + 0.5 = 2.0 at the bottom. Only values above 1.5625, low in hilly
        // columns, take outOfRange, since the lower bound of -1000000 is never reached.
        return DensityFunctions.m_208287_(land, -1000000.0, 1.5625, DensityFunctions.m_208375_(land, caves),
                outOfRange);
    }

    /** Air where a 3D noise falls below -0.35, in blobs tens of blocks across. */
    private static DensityFunction caves() {
        // Worked values: a noise of -0.35 gives (−0.35 + 0.35) × 3 = 0, the air boundary, and -0.5
        // gives -0.45, which is air.
        return DensityFunctions.m_208363_(DensityFunctions.m_208293_(noise(-5, 1.0, 1.0), c(0.35)), c(3.0));
    }

    @Test
    void compiledFieldAnswersAsThePlainTreeAtEveryPoint() {
        DensityFunction land = land();
        // wobble and land are each used several times under different wrappers, so the compiler
        // has equal subtrees to merge and distinct ones to keep apart.
        DensityFunction wobble = noise(-5, 1.0, 1.0);
        DensityFunction blended = new BlendedNoise(RandomSource.m_216335_(7L), 0.25, 0.125, 80.0, 160.0, 8.0);
        DensityFunction caves = DensityFunctions.m_208293_(wobble.m_208230_(), c(-0.05));
        DensityFunction spline = new DensityFunctions.Spline(new CubicSpline.Multipoint<>(
                new DensityFunctions.Spline.Coordinate(Holder.m_205709_(noise(-6, 1.0, 0.0))),
                new float[] {-1f, 0f, 1f}, List.of(new CubicSpline.Constant<>(-0.5f),
                new CubicSpline.Constant<>(0.2f), new CubicSpline.Constant<>(0.8f)), new float[] {0f, 1f, 0f}));
        // The selector is also the in-range answer: the compiler's choice of itself.
        DensityFunction itself = DensityFunctions.m_208287_(wobble, -0.2, 0.2, wobble, wobble.m_208229_());
        DensityFunction terrain = DensityFunctions.m_208380_(
                cut(new DensityFunctions.HolderHolder(Holder.m_205709_(land)), caves, blended));
        DensityFunction finalDensity = DensityFunctions.m_208382_(
                DensityFunctions.m_208293_(terrain, DensityFunctions.m_208363_(spline, itself.m_208231_())),
                DensityFunctions.m_208293_(DensityFunctions.m_208363_(land.m_208234_(), blended.m_208232_()),
                        DensityFunctions.m_208293_(wobble.m_208233_(), DensityFunctions.BeardifierMarker.INSTANCE)))
                .m_208220_(-1.0, 1.0);
        // Seeding the settings gives the router whose final density is the plain, uncompiled
        // reference.
        DensityFunction plain = seeded(settings(land, finalDensity)).m_224578_().f_209391_();

        // As LodNoiseContext hands the tree over: markers swapped for the column caches, equal subtrees merged.
        DensityFunction wrapped = plain.m_207456_(new LodRouterWrapper(4, CELL_HEIGHT, MIN_Y, MAX_Y - MIN_Y));
        DensityCompiler compiler = new DensityCompiler(4);
        // add() sees the tree before compile(), which is how the remembered subtrees checked just
        // below come to exist.
        compiler.add(wrapped);
        DensityFunction compiled = compiler.compile(wrapped);
        assertFalse(compiler.remembered().isEmpty(), "shared subtrees are remembered");
        MutableFunctionContext at = new MutableFunctionContext();
        int solid = 0;
        int checked = 0;
        // Steps of 37, 29 and 3 give 17 by 18 by 128 points, and none of them is a multiple of 4
        // or 8, so the points land at varied offsets inside cells.
        for (int x = -300; x <= 300; x += 37) {
            for (int z = -260; z <= 260; z += 29) {
                for (int y = MIN_Y; y < MAX_Y; y += 3) {
                    at.set(x, y, z);
                    // Asked first, as the column search asks it, before the value is remembered.
                    boolean called = CompiledField.solid(compiled, at);
                    double expected = plain.m_207386_(at);
                    // A delta of 0.0 demands the exact same double, not an approximation.
                    assertEquals(expected, compiled.m_207386_(at), 0.0, "value at " + x + ", " + y + ", " + z);
                    // The solidity answer must match value > 0, the same threshold the column
                    // checks use.
                    assertEquals(expected > 0.0, called, "solidity at " + x + ", " + y + ", " + z);
                    solid += called ? 1 : 0;
                    checked++;
                }
            }
        }
        // Both sides of the surface were asked.
        assertTrue(solid > checked / 10 && solid < checked * 9 / 10, solid + " of " + checked + " solid");
    }

    @Test
    void worldRouterCompilesWithoutMismatch() {
        DensityFunction land = land();
        DensityFunction caves = caves();
        // The same land instance is both the cut's input and its out-of-range answer and is
        // wrapped again for the preliminary surface, so one subtree is reached along several
        // paths.
        DensityFunction finalDensity = DensityFunctions.m_208375_(DensityFunctions.m_208281_(cut(
                DensityFunctions.m_208380_(land), caves, land)), DensityFunctions.m_208373_(c(1.0)));
        NoiseGeneratorSettings settings = settings(DensityFunctions.m_208361_(land), finalDensity);
        // As SeedTerrain decides whether the world's densities may be sampled compiled.
        assertNull(LodNoiseContext.compiledMismatch(seeded(settings), settings));
    }

    @Test
    void columnSearchFindsTheTopmostSolidBlock() {
        DensityFunction land = land();
        DensityFunction caves = caves();
        DensityFunction terrain = cut(land, caves, land);
        // The gradient falls from 1 at y 150 to -1 at y 200, and the 3D noise makes that top
        // uneven, so the highest columns end under a noisy ceiling rather than at the land's own
        // crossing.
        DensityFunction ceiling = DensityFunctions.m_208293_(
                new DensityFunctions.YClampedGradient(150, 200, 1.0, -1.0), noise(-6, 1.0, 1.0));
        // The estimate's hills are lower than the land's, so the search climbs from some estimates and descends
        // from others.
        NoiseGeneratorSettings settings = settings(land(0.3), DensityFunctions.m_208375_(terrain, ceiling));
        RandomState state = seeded(settings);
        NoiseRouter plain = state.m_224578_();
        // The cast assumes the final density is a two-argument node, as built above; its first
        // argument is the terrain used for the STANDARD check.
        DensityFunction plainTerrain = ((DensityFunctions.TwoArgumentSimpleFunction) plain.f_209391_()).m_207185_();
        SeedColumnSampler sampler = SeedColumnSampler.create(state, settings, null);
        assertTrue(sampler.hasUncutTerrain(), "the cut is split off");
        int columns = 0;
        int topmost = 0;
        // Steps of 97 and 89 give 11 by 11 columns, each searched twice, so columns reaches 242
        // and topmost must exceed 217.
        for (int x = -500; x <= 500; x += 97) {
            for (int z = -450; z <= 450; z += 89) {
                // STANDARD searches the uncut land, then the cut terrain beneath it; EXACT the full density.
                topmost += assertSurface(plainTerrain, x, z, sampler.surfaceHeight(x, z, SampleQuality.STANDARD, 1),
                        "terrain surface") ? 1 : 0;
                topmost += assertSurface(plain.f_209391_(), x, z, sampler.surfaceHeight(x, z, SampleQuality.EXACT, 4),
                        "full surface") ? 1 : 0;
                columns += 2;
            }
        }
        // Thin runs are the exception.
        assertTrue(topmost > columns * 9 / 10, topmost + " of " + columns + " searches found the topmost block");
    }

    @Test
    void layeredBandReachesTheFloorUnderAGap() {
        // Flat ground up to 127, hollowed from 100 down to 70 above a floor at 69, as SeedTerrain probes an
        // Amplified world.
        DensityFunction flat = new DensityFunctions.YClampedGradient(MIN_Y, MAX_Y, 1.5, -1.5);
        DensityFunction gap = DensityFunctions.m_208382_(new DensityFunctions.YClampedGradient(100, 101, -1.0, 1.0),
                new DensityFunctions.YClampedGradient(69, 70, 1.0, -1.0));
        // The terrain is the first half of the final density's min.
        NoiseGeneratorSettings settings = settings(flat,
                DensityFunctions.m_208375_(DensityFunctions.m_208375_(flat, gap), c(1.0)));
        // The sampler is built from the seeded settings alone, with null for its last argument,
        // and probed once.
        TerrainLayers layers = SeedColumnSampler.create(seeded(settings), settings, null).probeLayers();
        // The band reaches down from the ground past the gap to its floor, not only to the gap's top.
        assertTrue(127 - layers.reachDown() <= 69, TerrainLayers.describe(layers));
    }

    /**
     * The search's answer against a scan of every block: a solid block under air, with nothing solid above it but
     * runs thinner than a cell, which a search stepping a cell at a time may pass by. Returns whether it is the
     * topmost solid block itself.
     */
    private static boolean assertSurface(DensityFunction density, int x, int z, int found, String what) {
        MutableFunctionContext at = new MutableFunctionContext();
        int run = 0;
        boolean topmost = true;
        // Scans from the top block down to just above the answer, counting the current run of
        // consecutive solid blocks.
        for (int y = MAX_Y - 1; y > found; y--) {
            at.set(x, y, z);
            run = density.m_207386_(at) > 0.0 ? run + 1 : 0;
            // Any solid block above the answer clears topmost, but the answer is still accepted
            // unless some run fills a whole cell.
            topmost &= run == 0;
            // With CELL_HEIGHT 8, a run of 7 solid blocks above the answer is tolerated, and an
            // 8th fails.
            assertTrue(run < CELL_HEIGHT, what + " at " + x + ", " + z + ": " + found + " lies under solid " + y);
        }
        String where = what + " at " + x + ", " + z + ": " + found;
        // MIN_Y - 1, that is -65, is the answer for a column with nothing solid; it passes, and
        // the air check below is skipped for it.
        assertTrue(found >= MIN_Y - 1 && found < MAX_Y, where);
        at.set(x, found, z);
        assertTrue(found < MIN_Y || density.m_207386_(at) > 0.0, where + " is air");
        at.set(x, found + 1, z);
        // An answer of 319 has no block above it inside the world, so the cover check is skipped
        // for it.
        assertTrue(found + 1 >= MAX_Y || density.m_207386_(at) <= 0.0, where + " is covered");
        return topmost;
    }
}
