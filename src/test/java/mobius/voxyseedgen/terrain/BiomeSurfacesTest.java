/*
 * Tests BiomeSurfaces.read, which takes a world's surface rule and an optional vanilla rule and
 * records a per-biome Rule only for the biomes it must cover. It also checks that each Rule
 * answers blockAt by stone depth and height and fills a reused Cover. The helpers build a
 * three-biome registry, world settings whose noise router is all zero constants, and a RandomState
 * seeded with 99. The read helper wires these together the same way for every test. The last test
 * runs FrozenOceanIce.read over a grid of columns and checks that pillars standing above sea level
 * carry ice through y 63.
 */
package mobius.voxyseedgen.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.SurfaceRuleData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.synth.NormalNoise;
import org.junit.jupiter.api.Test;

/** The biomes' surface rules read from the world's own rule, and the frozen ocean's ice. */
class BiomeSurfacesTest {

    /**
     * The registry that gives the three holders their keys; it is the only registry handed to
     * BiomeSurfaces.read, so these are the only biomes it can see.
     */
    private static final MappedRegistry<Biome> BIOMES = new MappedRegistry<>(Registries.f_256952_);
    private static final Holder<Biome> DESERT = biome(Biomes.f_48203_);
    private static final Holder<Biome> BADLANDS = biome(Biomes.f_48159_);
    private static final Holder<Biome> PLAINS = biome(Biomes.f_48202_);
    /**
     * The biomes read is asked to examine; the covers checks run over exactly this set.
     */
    private static final Set<Holder<Biome>> POSSIBLE = Set.of(DESERT, BADLANDS, PLAINS);
    /**
     * Passes at depth 1 and fails at depth 3 in the calls below, so it selects only the topmost
     * block.
     */
    private static final SurfaceRules.ConditionSource TOP = new SurfaceRules.StoneDepthCheck(0, false, 0, false);

    private static Holder<Biome> biome(ResourceKey<Biome> key) {
        // Every biome gets the same climate and null generation settings, so only its registered
        // key tells them apart in the biome conditions built by only.
        return BIOMES.register(key, new Biome(new Biome.ClimateSettings(true, 0.8f, 0.4f), null));
    }

    private static SurfaceRules.RuleSource when(SurfaceRules.ConditionSource test, SurfaceRules.RuleSource rule) {
        return new SurfaceRules.TestRuleSource(test, rule);
    }

    private static SurfaceRules.RuleSource only(Holder<Biome> biome, SurfaceRules.RuleSource rule) {
        // The condition names the holder's registry key, so the holder must come from biome();
        // orElseThrow fails on a holder with no key.
        return when(new SurfaceRules.BiomeConditionSource(List.of(biome.m_203543_().orElseThrow())), rule);
    }

    private static SurfaceRules.RuleSource block(Block block) {
        return new SurfaceRules.BlockRuleSource(block.m_49966_());
    }

    /** The world's noises, seeded. */
    private static RandomState seeded(NoiseGeneratorSettings settings) {
        // Every noise key resolves to the same parameters and the seed is fixed at 99, so any rule
        // output that depends on noise repeats from run to run.
        return RandomState.m_255302_(settings, key -> Optional.of(new Holder.Reference<>(key,
                new NormalNoise.NoiseParameters(-6, 1.0, 1.0))), 99L);
    }

    /** A world with this surface rule and sea level 63. */
    private static NoiseGeneratorSettings settings(SurfaceRules.RuleSource world) {
        DensityFunctions.Constant zero = new DensityFunctions.Constant(0.0);
        // Min y -64 and height 384 match the -64 and 384 later passed to read, and 63 is the sea
        // level; the all-zero router means terrain shape plays no part.
        return new NoiseGeneratorSettings(new NoiseSettings(-64, 384, 1, 2),
                Blocks.f_50069_.m_49966_(), Blocks.f_49990_.m_49966_(),
                new NoiseRouter(zero, zero, zero, zero, zero, zero, zero, zero), world, List.of(), 63, false);
    }

    /** Reads the world's rule for the three biomes, as SeedTerrain does for a dimension. */
    private static RandomState read(SurfaceRules.RuleSource world, SurfaceRules.RuleSource vanilla) {
        NoiseGeneratorSettings settings = settings(world);
        RandomState state = seeded(settings);
        // The vanilla argument may be null, and the second test shows that every biome in POSSIBLE
        // is then covered.
        BiomeSurfaces.read(new RegistryAccess.ImmutableRegistryAccess(List.of(BIOMES)), settings, state, POSSIBLE,
                -64, 384, vanilla);
        return state;
    }

    @Test
    void onlyTheBiomeTheWorldPaintsUnlikeVanillaIsCovered() {
        // The same vanilla rule is both the tail of the world's rule and the comparison, so only
        // the desert branch in front of it differs.
        SurfaceRules.RuleSource vanilla = SurfaceRuleData.m_194807_();
        // A mod puts red sand on deserts ahead of the vanilla rule.
        read(new SurfaceRules.SequenceRuleSource(List.of(only(DESERT, when(TOP, block(Blocks.f_49993_))), vanilla)),
                vanilla);
        assertTrue(BiomeSurfaces.covers(DESERT));
        assertFalse(BiomeSurfaces.covers(PLAINS));
        assertFalse(BiomeSurfaces.covers(BADLANDS));
        // In every blockAt call here the sixth argument equals y + 65 - depth (70 + 65 - 1 = 134),
        // and the last is Integer.MIN_VALUE.
        assertEquals(Blocks.f_49993_.m_49966_(), BiomeSurfaces.ruleFor(DESERT).blockAt(DESERT, 5, 70, 5, 1, 134,
                Integer.MIN_VALUE));
        // A biome that is not covered has no Rule at all, rather than a Rule that answers null.
        assertNull(BiomeSurfaces.ruleFor(PLAINS));
    }

    @Test
    void rulesPlaceByDepthAndHeightAndCoverResetsWhatItWrites() {
        SurfaceRules.RuleSource world = new SurfaceRules.SequenceRuleSource(List.of(
                only(BADLANDS, when(TOP, SurfaceRules.Bandlands.INSTANCE)),
                only(DESERT, new SurfaceRules.SequenceRuleSource(List.of(
                        when(new SurfaceRules.YConditionSource(new VerticalAnchor.Absolute(100), 0, false),
                                block(Blocks.f_50127_)),
                        when(TOP, block(Blocks.f_49993_)),
                        when(new SurfaceRules.StoneDepthCheck(2, false, 0, false), block(Blocks.f_50062_)))))));
        // Without a vanilla rule to compare with, every biome is covered, even one the rule places nothing in.
        RandomState state = read(world, null);
        // The biome's toString is the failure message, so a failing assertion names the biome.
        POSSIBLE.forEach(biome -> assertTrue(BiomeSurfaces.covers(biome), biome.toString()));

        BiomeSurfaces.Rule desert = BiomeSurfaces.ruleFor(DESERT);
        BlockState redSand = Blocks.f_49993_.m_49966_();
        BlockState sandstone = Blocks.f_50062_.m_49966_();
        // Trace at y 70: the height branch needs y of at least 100 and fails; depth 1 passes TOP
        // and gives redSand; depth 3 fails TOP but passes the offset-2 check and gives sandstone;
        // depth 4 passes neither and gives null.
        assertEquals(redSand, desert.blockAt(DESERT, 0, 70, 0, 1, 134, Integer.MIN_VALUE));
        assertEquals(sandstone, desert.blockAt(DESERT, 0, 70, 0, 3, 132, Integer.MIN_VALUE));
        assertNull(desert.blockAt(DESERT, 0, 70, 0, 4, 131, Integer.MIN_VALUE));
        // At y 100 the height branch is first in the sequence and wins even at depth 4; at y 99
        // nothing matches.
        assertEquals(Blocks.f_50127_.m_49966_(), desert.blockAt(DESERT, 0, 100, 0, 4, 161, Integer.MIN_VALUE));
        assertNull(desert.blockAt(DESERT, 0, 99, 0, 4, 160, Integer.MIN_VALUE));

        // One Cover serves three calls, so each cover call must overwrite top, filler and banded;
        // otherwise the desert values would leak into the later asserts.
        BiomeSurfaces.Cover cover = new BiomeSurfaces.Cover();
        desert.cover(DESERT, 3, 70, 7, Integer.MIN_VALUE, cover);
        assertEquals(redSand, cover.top);
        assertEquals(sandstone, cover.filler);
        assertFalse(cover.banded);
        // The badlands branch is banded only, so banded is set, top is the band block the seeded
        // state gives at (3, 70, 7), and filler stays null.
        BiomeSurfaces.ruleFor(BADLANDS).cover(BADLANDS, 3, 70, 7, Integer.MIN_VALUE, cover);
        assertTrue(cover.banded);
        assertNotNull(cover.top);
        assertEquals(state.m_224580_().m_189930_(3, 70, 7), cover.top);
        assertNull(cover.filler);
        // The world rule has no branch for PLAINS, so its Rule writes nothing and every Cover
        // field ends cleared.
        BiomeSurfaces.ruleFor(PLAINS).cover(PLAINS, 3, 70, 7, Integer.MIN_VALUE, cover);
        assertNull(cover.top);
        assertNull(cover.filler);
        assertFalse(cover.banded);
    }

    @Test
    void frozenOceanPillarsAreIcedFromSeaLevelUp() {
        // Ice needs no surface rule, so the settings carry null; the same seed 99 also goes to
        // FrozenOceanIce.read.
        NoiseGeneratorSettings settings = settings(null);
        FrozenOceanIce ice = FrozenOceanIce.read(seeded(settings), settings, 99L);
        // A cold-climate holder built outside any registry stands in for the frozen ocean biome.
        Holder<Biome> frozenOcean = new Holder.Reference<>(Biomes.f_48211_,
                new Biome(new Biome.ClimateSettings(true, 0.0f, 0.5f), null));
        FrozenOceanIce.Column column = new FrozenOceanIce.Column();
        int pillars = 0;
        int icedAtSeaLevel = 0;
        // Steps of 7 over 0 to 399 give 58 values per axis, so 3364 columns are sampled.
        for (int x = 0; x < 400; x += 7) {
            for (int z = 0; z < 400; z += 7) {
                // The same Column is refilled on every call, and the 40, 40 arguments are the same
                // for every column.
                ice.at(x, z, 40, 40, frozenOcean, new BlockPos.MutableBlockPos(), column);
                // A column whose top is at or below 63 has nothing above sea level and is not
                // counted as a pillar.
                if (column.top <= 63) continue;
                pillars++;
                // runs holds runCount values as start and end pairs; a pair counts when start ≤ 63
                // < end, so its span includes y 63.
                for (int run = 0; run + 1 < column.runCount; run += 2) {
                    if (column.runs[run] <= 63 && 63 < column.runs[run + 1]) icedAtSeaLevel++;
                }
            }
        }
        // The air block at sea level is the pillar's lowest, left out only by the 1 in 100 draw.
        assertTrue(pillars > 20, pillars + " pillars");
        // Integer division sets the bar, so 30 pillars need at least 27 iced at sea level.
        assertTrue(icedAtSeaLevel >= pillars * 9 / 10, icedAtSeaLevel + " of " + pillars + " iced at sea level");
    }
}
