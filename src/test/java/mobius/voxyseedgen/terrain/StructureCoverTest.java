/*
 * Checks that structures drawn over the seed's terrain match their templates and rest on the right
 * ground in four settings: a vanilla desert pyramid, a mod piece that follows the ground, a Nether
 * fortress and an End city. One shared server is built once from the example host's worlds plus
 * one extra terrain-matching mod structure set, and the vanilla, Nether and End feature tables are
 * loaded before any test samples. Each test scans a square of placement regions around the origin,
 * asserts on the first site that qualifies and returns, and fails if the scan finds none. Samplers
 * are built per dimension from the live levels, so every test sees the same seed-determined
 * terrain.
 */
package mobius.voxyseedgen.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Worlds;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;
import mobius.voxyseedgen.sample.SampleQuality;
import mobius.voxyseedgen.sample.SeedColumnSampler;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Structures drawn as template covers over the seed's terrain (J2): vanilla sites, mods' pieces, the Nether's and the End's. */
class StructureCoverTest {
    /**
     * Every site search depends on this seed; changing it moves the sites each test finds and can
     * leave a region scan empty.
     */
    private static final long SEED = 1234L;
    private static MinecraftServer server;
    /**
     * Mod structure placements, read once from the overworld basis; the mod-piece test collects
     * from it and hands it to StructureCover.
     */
    private static ModStructures.World mods;

    /**
     * The example host's world for the seed, with one more mod structure set: the hut again, laid onto the
     * terrain (a terrain-matching pool element), so that some mod piece follows the ground.
     */
    @BeforeAll
    static void world() throws Exception {
        Worlds worlds = new Worlds();
        List<Holder<Biome>> anywhere = new ArrayList<>();
        worlds.biomes.m_203611_().forEach(anywhere::add);
        // A jigsaw structure whose one pool element is the hut with terrain-matching projection at
        // weight 1, allowed in every registered biome, so its pieces can land anywhere and follow
        // the ground.
        Holder<Structure> path = worlds.structures.register(new ResourceLocation("example", "path"), new JigsawStructure(
                HolderSet.m_205800_(anywhere), Holder.m_205709_(new StructureTemplatePool(List.of(new SinglePoolElement(
                        new ResourceLocation("example", "hut"), StructureTemplatePool.Projection.TERRAIN_MATCHING)),
                        List.of(1))), 64));
        // Random spread with spacing 6 and separation 2 under salt 4242 gives a candidate site in
        // every 6-chunk region, about ten regions across the mod test's 1024-block square.
        worlds.structureSets.register(new ResourceLocation("example", "paths"), new StructureSet(
                List.of(new StructureSet.StructureSelectionEntry(path, 1)),
                new RandomSpreadStructurePlacement(6, 2, RandomSpreadType.LINEAR, 4242)));
        server = new MinecraftServer();
        // The levels must exist on the server before WorldBasis.of looks them up below and in
        // sampler.
        worlds.addLevels(server, SEED);
        // The feature tables are loaded once here, ahead of every test that asks for sites, Nether
        // features or End features.
        Structures.load();
        NetherFeatures.load();
        EndFeatures.load();
        WorldBasis overworld = WorldBasis.of(server.m_129783_());
        mods = ModStructures.read(overworld, overworld.generator());
    }

    /**
     * Builds a sampler from that dimension's random state, settings and biome source; each test
     * builds its own.
     */
    private static SeedColumnSampler sampler(ResourceKey<Level> dimension) {
        WorldBasis basis = WorldBasis.of(server.m_129880_(dimension));
        return SeedColumnSampler.create(basis.randomState(), basis.settings(), basis.biomeSource());
    }

    @Test
    void aVanillaSiteStandsAsItsTemplateRestingOnItsLowestGround() {
        SeedColumnSampler sampler = sampler(Level.f_46428_);
        int minY = -64;
        int sea = sampler.seaLevel();
        Structures.Set set = Structures.Set.DESERT_PYRAMID;
        for (int regionX = -8; regionX <= 8; regionX++) {
            for (int regionZ = -8; regionZ <= 8; regionZ++) {
                long site = Structures.siteInRegion(SEED, set, regionX, regionZ);
                int chunkX = Structures.chunkX(site);
                int chunkZ = Structures.chunkZ(site);
                // Samples at the site chunk's centre block: chunk 3 gives x = 48 + 8 = 56.
                int x = (chunkX << 4) + 8;
                int z = (chunkZ << 4) + 8;
                int ground = sampler.surfaceHeight(x, z, SampleQuality.STANDARD, 1);
                // The biome is read at the ground or at sea level, whichever is higher, so a site
                // under water is judged by the biome at the sea surface.
                Holder<Biome> biome = sampler.biome(x, Math.max(ground, sea), z);
                // Only sites that both carry the structure and stand in an allowed biome are
                // drawn; the rest are skipped.
                if (!Structures.carriesStructure(SEED, set, chunkX, chunkZ) || !Structures.allowedIn(set, biome)) continue;

                // A fresh cover and fresh Sites for each candidate, with no mod structures, so
                // only vanilla sites can answer.
                StructureCover cover = new StructureCover(sampler, SEED, minY, sea, new StructureCover.Sites(), null);
                // Sections are aligned down to multiples of 64 with floorDiv, so x = -40 opens the
                // section at -64 that holds it, where plain division would give 0; the true flag,
                // unlike the mod test's false, gathers vanilla sites.
                cover.beginSection(Math.floorDiv(x, 64) * 64, Math.floorDiv(z, 64) * 64, 64, true);
                assertFalse(cover.isEmpty());
                TreeTemplate pyramid = Structures.templateFor(set, biome, 0);
                // Half the template's radius places the four sample corners, e.g. a radius of 11
                // puts them at x ± 5, z ± 5.
                int half = pyramid.maxRadius() / 2;
                int lowest = ground;
                // Bit 0 of corner picks the x side and bit 1 the z side, covering all four
                // corners; lowest starts at the centre ground, so five grounds are compared.
                for (int corner = 0; corner < 4; corner++) {
                    lowest = Math.min(lowest, sampler.surfaceHeight(x + ((corner & 1) == 0 ? -half : half),
                            z + ((corner & 2) == 0 ? -half : half), SampleQuality.STANDARD, 1));
                }
                int rotation = Structures.rotationAt(SEED, chunkX, chunkZ);
                // One-element out parameter for coverAt's base, seeded with MIN_VALUE so a missing
                // write shows.
                int[] base = {Integer.MIN_VALUE};
                int checked = 0;
                // Walks the row through the centre; offsets where the rotated template has no
                // column are skipped, and at least one must be checked.
                for (int dx = -2; dx <= 2; dx++) {
                    TreeTemplate.Column expected = pyramid.columnAt(rotation, dx, 0);
                    if (expected == null) continue;
                    // Heights go in relative to minY, and the cover must return the very Column
                    // object the template holds; with minY -64, a lowest ground of 70 must give
                    // base 70 + 1 + 64 = 135.
                    assertSame(expected, cover.coverAt(x + dx, z, ground - minY, base));
                    // Its base is the first free block over the lowest of five grounds, relative to minY.
                    assertEquals(lowest + 1 - minY, base[0]);
                    checked++;
                }
                assertTrue(checked > 0);
                // Just past the template's radius nothing is drawn, and a null answer must leave
                // the base as it was.
                base[0] = -1;
                assertNull(cover.coverAt(x + pyramid.maxRadius() + 1, z, ground - minY, base));
                assertEquals(-1, base[0]);
                // Only the first qualifying site is checked.
                return;
            }
        }
        throw new AssertionError("no desert pyramid site near the origin for seed " + SEED);
    }

    @Test
    void aModPieceThatFollowsTheGroundTakesItsBaseFromTheFloor() {
        SeedColumnSampler sampler = sampler(Level.f_46428_);
        List<ModStructures.Placement> found = new ArrayList<>();
        // Gathers every mod placement in the 1024-block square starting at (-512, -512).
        mods.collect(sampler, -512, -512, 1024, found);
        for (ModStructures.Placement piece : found) {
            // Only terrain-following pieces take their base from a floor.
            if (!piece.followsGround()) continue;
            for (int x = piece.minX(); x <= piece.maxX(); x++) {
                for (int z = piece.minZ(); z <= piece.maxZ(); z++) {
                    // Offsets are taken from the piece's origin, at rotation 0.
                    TreeTemplate.Column column = piece.capture().columnAt(0, x - piece.x(), z - piece.z());
                    // Columns that another piece also fills are skipped, so the cover's answer can
                    // only be this piece's column.
                    if (column == null || coveredByAnother(found, piece, x, z)) continue;

                    // mods is passed in here, unlike the pyramid test's null, so mod pieces are
                    // gathered.
                    StructureCover cover = new StructureCover(sampler, SEED, -64, sampler.seaLevel(),
                            new StructureCover.Sites(), mods);
                    // Outside the Overworld only the mods' pieces are gathered.
                    cover.beginSection(Math.floorDiv(x, 64) * 64, Math.floorDiv(z, 64) * 64, 64, false);
                    int[] base = {0};
                    // With a floor supplier the base is whatever the floor reports, 37 here; with
                    // a plain int such as 55, the int is the base.
                    assertSame(column, cover.coverAt(x, z, () -> 37, base));
                    assertEquals(37, base[0]);
                    assertSame(column, cover.coverAt(x, z, 55, base));
                    assertEquals(55, base[0]);
                    // A floor of MIN_VALUE reads as no ground: no cover, and the base keeps its
                    // -1.
                    base[0] = -1;
                    assertNull(cover.coverAt(x, z, () -> Integer.MIN_VALUE, base));
                    assertEquals(-1, base[0]);
                    // Where nothing stands, the floor is never asked for.
                    int[] asked = {0};
                    // Counts each call, so any read of the floor shows in asked.
                    IntSupplier floor = () -> ++asked[0];
                    // farX steps east 16 blocks at a time until no piece fills the column, so the
                    // cover has nothing to draw there.
                    int farX = x;
                    while (coveredByAnother(found, null, farX, z)) farX += 16;
                    assertNull(cover.coverAt(farX, z, floor, base));
                    assertEquals(0, asked[0]);
                    return;
                }
            }
        }
        // Reached only when the square held no terrain-matching piece with a column of its own.
        throw new AssertionError("no terrain-matching piece among " + found.size());
    }

    /** Whether any piece but {@code except} has a block in this column. */
    private static boolean coveredByAnother(List<ModStructures.Placement> found, ModStructures.Placement except, int x, int z) {
        for (ModStructures.Placement other : found) {
            // The bounds check comes first, but a piece's box can still hold empty columns, so the
            // column itself must be non-null; a null except counts every piece.
            if (other != except && other.covers(x, z) && other.capture().columnAt(0, x - other.x(), z - other.z()) != null) {
                return true;
            }
        }
        return false;
    }

    @Test
    void theNetherCoverIsClearedThenAFortressDrawnFromItsDeckDown() {
        SeedColumnSampler sampler = sampler(Level.f_46429_);
        NetherGround ground = new NetherGround(sampler, 0, 128, new NetherFeatures.Complexes());
        NetherFeatures.Cover cover = new NetherFeatures.Cover();
        // Stale values are left in the cover so the first call can be seen to clear them.
        cover.shape = NetherFeatures.Shape.FIRE;
        cover.canopy = new TreeCover.Canopy();
        // Nothing asked for: the stale cover is cleared and nothing decided.
        assertFalse(NetherFeatures.sample(SEED, sampler, ground, NetherBiomes.WASTES, 0, 0, cover, false, false, null));
        assertTrue(cover.shape == NetherFeatures.Shape.NONE && cover.canopy == null && cover.fortress == null);

        Structures.Set set = Structures.Set.NETHER_COMPLEX;
        for (int regionX = -6; regionX <= 6; regionX++) {
            for (int regionZ = -6; regionZ <= 6; regionZ++) {
                long site = Structures.siteInRegion(SEED, set, regionX, regionZ);
                int chunkX = Structures.chunkX(site);
                int chunkZ = Structures.chunkZ(site);
                Holder<Biome> biome = sampler.biome((chunkX << 4) + 8, 64, (chunkZ << 4) + 8);
                // Keeps only sites whose weighted pick is 0, the case laid out as a fortress
                // below.
                if (!Structures.carriesStructure(SEED, set, chunkX, chunkZ) || !Structures.allowedIn(set, biome)
                        || Structures.weightedPick(SEED, chunkX, chunkZ, 2, 3) != 0) continue;

                NetherFortressShapes.Fortress fortress = NetherFortressShapes.layout(SEED, chunkX, chunkZ);
                // The keep's corner is wall, 6 blocks over the deck.
                int wallX = fortress.x() + 4;
                int wallZ = fortress.z() + 4;
                cover.shape = NetherFeatures.Shape.FIRE;
                // With both flags set at the wall, sample must decide on the fortress.
                assertTrue(NetherFeatures.sample(SEED, sampler, ground, NetherBiomes.WASTES, wallX, wallZ, cover, true, true, null));
                assertEquals(fortress, cover.fortress);
                // The base sits 2 under the deck and the shape top 6 over it: a deck at 70 gives
                // base 68 and top 76.
                assertEquals(fortress.deckY() - 2, cover.base);
                assertEquals(fortress.deckY() + 6, cover.shapeTop);
                // The fortress displaces any other shape, so spans, canopy and shape come back
                // cleared.
                assertTrue(cover.spans == null && cover.canopy == null && cover.shape == NetherFeatures.Shape.NONE);

                BlockState brick = Blocks.f_50197_.m_49966_();
                BlockState air = Blocks.f_50016_.m_49966_();
                // A wall carries itself down: one run of brick from the floor to the top of the wall.
                assertTrue(NetherFortressShapes.supportsAt(cover.fortress, wallX, wallZ));
                ColumnSpans wall = new ColumnSpans(0, 15, 128);
                // emit returns the column's top; with true and a floor of 30, the wall fills from
                // 30 up to shapeTop in a single run.
                assertEquals(cover.shapeTop, NetherFortressShapes.emit(wall, cover.fortress, true, wallX, wallZ, 30, 120,
                        0, brick, air, biome, 0, 15));
                assertEquals(1, wall.count());
                assertTrue(wall.bottom(0) == 30 && wall.top(0) == cover.shapeTop && wall.state(0) == brick);

                // Along a bridge, 10 blocks out, nothing carries the deck; 15 out a pier does.
                int[] arm = fortress.east() > 0 ? new int[] {1, 0} : fortress.west() > 0 ? new int[] {-1, 0}
                        : fortress.south() > 0 ? new int[] {0, 1} : new int[] {0, -1};
                // arm points along the first arm the fortress has, checked east, west, then south,
                // falling back to negative z.
                int bridgeX = fortress.x() + 10 * arm[0];
                int bridgeZ = fortress.z() + 10 * arm[1];
                assertFalse(NetherFortressShapes.supportsAt(fortress, bridgeX, bridgeZ));
                assertTrue(NetherFortressShapes.supportsAt(fortress, fortress.x() + 15 * arm[0], fortress.z() + 15 * arm[1]));
                ColumnSpans bridge = new ColumnSpans(0, 15, 128);
                // With false and no pier under the bridge, emit returns the deck height and lays
                // air up to 2 under the deck, then brick to the deck: a deck at 70 gives air
                // topping at 68 and brick at 70.
                assertEquals(fortress.deckY(), NetherFortressShapes.emit(bridge, fortress, false, bridgeX, bridgeZ, 30, 120,
                        0, brick, air, biome, 0, 15));
                assertEquals(2, bridge.count());
                assertTrue(bridge.state(0) == air && bridge.top(0) == fortress.deckY() - 2);
                assertTrue(bridge.state(1) == brick && bridge.top(1) == fortress.deckY());
                return;
            }
        }
        throw new AssertionError("no fortress site near the origin for seed " + SEED);
    }

    @Test
    void theEndCoverIsClearedAndACityNeedsGroundAtItsFourGateCorners() {
        SeedColumnSampler sampler = sampler(Level.f_46430_);
        EndGround ground = new EndGround(sampler, 0, new EndFeatures.Cities(), false);
        EndFeatures.Cover out = new EndFeatures.Cover();
        boolean stood = false;
        boolean sunk = false;
        // Scans until both cases are seen: a city that stands, and one sunk despite firm ground at
        // its centre.
        for (int regionX = -12; regionX <= 12 && !(stood && sunk); regionX++) {
            for (int regionZ = -12; regionZ <= 12 && !(stood && sunk); regionZ++) {
                long site = Structures.siteInRegion(SEED, Structures.Set.END_CITY, regionX, regionZ);
                int chunkX = Structures.chunkX(site);
                int chunkZ = Structures.chunkZ(site);
                int rotation = Structures.rotationAt(SEED, chunkX, chunkZ);
                // The gate square: 5 blocks from the chunk's block (7, 7), turned with the city.
                int spanX = rotation == 0 || rotation == 3 ? 5 : -5;
                int spanZ = rotation < 2 ? 5 : -5;
                int lowest = Integer.MAX_VALUE;
                // Bit 0 of corner steps x by spanX and bit 1 steps z by spanZ; corner 0 is block
                // (7, 7) itself.
                for (int corner = 0; corner < 4; corner++) {
                    int top = ground.surfaceAt((chunkX << 4) + 7 + ((corner & 1) == 0 ? 0 : spanX),
                            (chunkZ << 4) + 7 + ((corner & 2) == 0 ? 0 : spanZ));
                    // A corner over the void makes lowest MIN_VALUE and ends the scan, since one
                    // such corner already sinks the city.
                    lowest = top == Integer.MIN_VALUE ? Integer.MIN_VALUE : Math.min(lowest, top);
                    if (top == Integer.MIN_VALUE) break;
                }
                int x = (chunkX << 4) + 8;
                int z = (chunkZ << 4) + 8;
                boolean centreOnGround = ground.surfaceAt(x, z) != Integer.MIN_VALUE;
                boolean reaches = EndFeatures.cityReaches(SEED, sampler, ground, chunkX << 4, chunkZ << 4, 16);
                // The cut-off: lowest 58 gives 59, under 60, and sinks; lowest 59 gives 60 and may
                // stand.
                if (lowest == Integer.MIN_VALUE || lowest + 1 < 60) {
                    // A corner over the void, or too low, sinks the whole city, however firm its centre.
                    assertFalse(reaches, "city at chunk " + chunkX + ", " + chunkZ);
                    // Only a sunk site whose centre has ground shows that the corners decide, not
                    // the centre.
                    sunk |= centreOnGround;
                } else if (reaches) {
                    // Tries the seven columns nearest the centre along x until one is covered.
                    for (int dx = -3; dx <= 3 && !stood; dx++) {
                        if (EndFeatures.sample(SEED, sampler, ground, x + dx, z, out, false, true)) {
                            // The city rests one block over its lowest gate corner.
                            assertEquals(lowest + 1, out.base);
                            assertNotNull(out.spans);
                            stood = true;
                            // Asked for nothing, the same cover is cleared of the city.
                            out.canopy = new TreeCover.Canopy();
                            assertFalse(EndFeatures.sample(SEED, sampler, ground, x + dx, z, out, false, false));
                            assertTrue(out.spans == null && out.base == 0 && out.canopy == null);
                        }
                    }
                }
            }
        }
        assertTrue(stood, "no city stood near the origin");
        assertTrue(sunk, "no city site with firm ground at its centre but not at its gate");
    }
}
