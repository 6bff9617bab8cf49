/*
 * Builds a test server world for seed 1234 and makes a biome whose only feature is a gravel disk
 * placed by the ocean-floor worldgen heightmap. It feeds that biome through BiomeTrees.read and
 * then PaintedChunks.read. For chunks -3 to 3 on both axes, World.at returns a TreeTemplate for
 * each chunk the biome paints, or null otherwise. Each kept column must hold exactly one gravel
 * span, one block tall, at the sampled surface height counted from MIN_Y. Columns farther than
 * RADIUS from the chunk's corner must be absent. At least one painted chunk must turn up, or
 * nothing would have been checked.
 */
package mobius.voxyseedgen.terrain;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Worlds;
import java.util.List;
import mobius.voxyseedgen.sample.SampleQuality;
import mobius.voxyseedgen.sample.SeedColumnSampler;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.DiskConfiguration;
import net.minecraft.world.level.levelgen.feature.stateproviders.SimpleStateProvider;
import net.minecraft.world.level.levelgen.placement.HeightmapPlacement;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import org.junit.jupiter.api.Test;

/** The ground a mod's features paint, chunk by chunk over the seed's terrain. */
class PaintedChunksTest {
    private static final int MIN_Y = -64;
    private static final int RADIUS = 5;
    /**
     * The state the disk paints, and the one every kept span must carry.
     */
    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();

    @Test
    void aDiskPaintsTheTopOfTheColumnsItCoversInItsChunkAndNoOthers() throws Exception {
        Worlds worlds = new Worlds();
        MinecraftServer server = new MinecraftServer();
        worlds.addLevels(server, 1234L);
        WorldBasis basis = WorldBasis.of(server.m_129783_());
        NoiseBasedChunkGenerator generator = basis.generator();

        // A data pack gives example:red_flats a gravel disk of its own, laid on the ground at each chunk's corner.
        @SuppressWarnings("unchecked")
        Feature<DiskConfiguration> disk = (Feature<DiskConfiguration>) BuiltInRegistries.f_256810_.m_7745_(
                new ResourceLocation("disk"));
        // The disk has the constant radius RADIUS and sits on the ocean-floor worldgen heightmap,
        // so its painted block is the top of the generated ground.
        Holder<PlacedFeature> gravelDisk = new Holder.Reference<>(
                ResourceKey.m_135785_(Registries.f_256988_, new ResourceLocation("example", "gravel_disk")),
                new PlacedFeature(Holder.m_205709_(new ConfiguredFeature<>(disk, new DiskConfiguration(
                        new SimpleStateProvider(GRAVEL), new IntProvider.ConstantInt(RADIUS)))),
                        List.of(new HeightmapPlacement(Heightmap.Types.OCEAN_FLOOR_WG))));
        Holder<Biome> redFlats = new Holder.Reference<>(
                ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("example", "red_flats")),
                new Biome(new Biome.ClimateSettings(true, 1.2f, 0.5f),
                        new BiomeGenerationSettings(List.of(HolderSet.m_205800_(List.of(gravelDisk))))));
        // BiomeTrees.read gets the new biome, min y -64, max y 320 and 71, along with the
        // generator and level from the same basis.
        BiomeTrees.read(basis.registries(), List.of(redFlats), MIN_Y, MIN_Y + 384, 71, generator, basis.level());
        PaintedChunks.World painted = PaintedChunks.read(basis, generator, generator.m_62218_().m_207840_(),
                MIN_Y, 384, 63, false);
        // PaintedChunks.read may return null; for this world it must not.
        assertNotNull(painted);

        // The sampler uses the basis's random state, settings and biome source, so its surface
        // heights match the ground the chunks were painted on.
        SeedColumnSampler sampler = SeedColumnSampler.create(basis.randomState(), basis.settings(), basis.biomeSource());
        int paintedChunks = 0;
        for (int chunkX = -3; chunkX <= 3; chunkX++) {
            for (int chunkZ = -3; chunkZ <= 3; chunkZ++) {
                TreeTemplate chunk = painted.at(sampler, chunkX, chunkZ);
                // A null template means the chunk paints nothing, so it is skipped and not
                // counted.
                if (chunk == null) continue;
                paintedChunks++;
                // Of the disk about the corner only its quarter inside the chunk is kept: each column it
                // covers has its top block turned to gravel, and every other column is untouched.
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        // Columns are indexed from the chunk's own corner, where the disk's centre
                        // sits.
                        TreeTemplate.Column column = chunk.columnAt(0, x, z);
                        String where = "column " + x + ", " + z + " of chunk " + chunkX + ", " + chunkZ;
                        // The disc keeps x² + z² ≤ 25: (3, 4) is kept at exactly 25, while (4, 4)
                        // gives 32 and must be null.
                        if (x * x + z * z > RADIUS * RADIUS) {
                            assertNull(column, where);
                            continue;
                        }
                        assertNotNull(column, where);
                        // World coordinates are chunk << 4 plus the local offset; for example,
                        // chunk -1 with x 3 gives -13.
                        int top = sampler.surfaceHeight((chunkX << 4) + x, (chunkZ << 4) + z, SampleQuality.STANDARD, 1);
                        // Spans count up from MIN_Y with an exclusive end, so a surface at y 70
                        // gives the span 134 to 135.
                        assertArrayEquals(new TreeTemplate.Span[] {new TreeTemplate.Span(top - MIN_Y, top - MIN_Y + 1,
                                GRAVEL)}, column.spans(), where);
                    }
                }
            }
        }
        assertTrue(paintedChunks > 0, "no red flats near the origin");
    }
}
