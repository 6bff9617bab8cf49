/*
 * Checks how TreeTemplate reads structure files into columns of block spans, and how TreeTemplates
 * groups them by species. Two tests build small structure files in memory with nbt and compare
 * columns, rendered by spans as "bottom-top:block" strings, across rotations and anchors; the
 * third loads the shipped templates and checks their counts and weighted picks.
 */
package mobius.voxyseedgen.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Tree and structure templates read from their NBT files. */
class TreeTemplateTest {

    /** The column's spans as "bottom-top:block" strings, or null. */
    private static String spans(TreeTemplate template, int rotation, int dx, int dz) {
        TreeTemplate.Column column = template.columnAt(rotation, dx, dz);
        // Each span is rendered by the block of its state, so states of the same block compare
        // equal.
        return column == null ? null : Arrays.toString(Arrays.stream(column.spans())
                .map(s -> s.bottom() + "-" + s.top() + ":" + s.state().m_60734_()).toArray());
    }

    private static String span(int bottom, int top, Block block) {
        return bottom + "-" + top + ":" + block;
    }

    @Test
    void rotationTurnsTheColumns() throws Exception {
        // Leaves at two corners span x 0..3 and z 0..4; the footprint centre (1, 2) is the anchor, so offsets run
        // dx -1..2 and dz -2..2: logs at dx 2, nothing at dx -2.
        TreeTemplate house = TreeTemplate.load("test", nbt(new String[] {"minecraft:oak_log", "minecraft:oak_leaves"},
                new int[][] {{0, 0, 0, 1}, {3, 0, 4, 1}, {3, 0, 2, 0}, {3, 1, 2, 0}}), TreeTemplate.Anchor.FOOTPRINT);
        // Logs at y 0 and 1 give the span 0-2, so a span's top is one past its last block.
        assertEquals("[" + span(0, 2, Blocks.f_49999_) + "]", spans(house, 0, 2, 0));
        assertNull(spans(house, 0, -2, 0));
        // A half turn takes offset (2, 0) to (-2, 0).
        assertEquals(spans(house, 0, 2, 0), spans(house, 2, -2, 0));
        for (int rotation = 0; rotation < 4; rotation++) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    // A quarter turn takes (dx, dz) to (-dz, dx).
                    int x = dx;
                    int z = dz;
                    // Applies the quarter turn rotation times, e.g. rotation 2 takes (1, 2) to
                    // (-2, 1) and then to (-1, -2).
                    for (int turn = 0; turn < rotation; turn++) {
                        int was = x;
                        x = -z;
                        z = was;
                    }
                    assertEquals(spans(house, 0, dx, dz), spans(house, rotation, x, z),
                            "rotation " + rotation + " of " + dx + ", " + dz);
                    // A rotation less 4, even a negative one, reads the same, so rotations wrap
                    // modulo 4.
                    assertEquals(spans(house, rotation, x, z), spans(house, rotation - 4, x, z));
                }
            }
        }
    }

    @Test
    void unknownBlocksReadAsAirAndTheTrunkNotTheFootprintIsTheAnchor() throws Exception {
        // Logs at y 0 and 1, a block of an absent mod at y 2 and beside them, leaves at y 3 reaching to x 2.
        TreeTemplate tree = TreeTemplate.load("test", nbt(new String[] {"minecraft:oak_log", "othermod:glow_vine",
            "minecraft:oak_leaves"}, new int[][] {{0, 0, 0, 0}, {0, 1, 0, 0}, {0, 2, 0, 1}, {1, 0, 0, 1}, {0, 3, 0, 2},
            {2, 3, 0, 2}}));
        // The absent mod's block reads as air, splitting the trunk 0-2 from the leaves 3-4.
        assertEquals("[" + span(0, 2, Blocks.f_49999_) + ", " + span(3, 4, Blocks.f_50050_) + "]",
                spans(tree, 0, 0, 0));
        // The column holding only the absent block is all air, which gives no column at all.
        assertNull(tree.columnAt(0, 1, 0));
        // Leaves at x 2 sit at dx 2, so the anchor is the trunk at x 0; the footprint centre, x 1,
        // would have put them at dx 1.
        assertEquals("[" + span(3, 4, Blocks.f_50050_) + "]", spans(tree, 0, 2, 0));
    }

    @Test
    void everySpeciesLoadsAllItsFiles() {
        TreeTemplates.load();
        // The 41 files: the number each species reads (the island mushroom and the blue iceberg share files).
        Map<TreeSpecies, Integer> files = Map.ofEntries(Map.entry(TreeSpecies.OAK, 3),
                Map.entry(TreeSpecies.BIRCH, 3), Map.entry(TreeSpecies.CHERRY, 3), Map.entry(TreeSpecies.DARK_OAK, 2),
                Map.entry(TreeSpecies.PALE_OAK, 2), Map.entry(TreeSpecies.ACACIA, 3), Map.entry(TreeSpecies.JUNGLE, 2),
                Map.entry(TreeSpecies.MEGA_JUNGLE, 2), Map.entry(TreeSpecies.MANGROVE, 2),
                Map.entry(TreeSpecies.SPRUCE, 2), Map.entry(TreeSpecies.MEGA_SPRUCE, 3),
                Map.entry(TreeSpecies.SWAMP_OAK, 2), Map.entry(TreeSpecies.ICE_SPIKE, 3),
                Map.entry(TreeSpecies.RED_MUSHROOM, 1), Map.entry(TreeSpecies.ISLAND_RED_MUSHROOM, 2),
                Map.entry(TreeSpecies.ICEBERG, 7), Map.entry(TreeSpecies.BLUE_ICEBERG, 7));
        for (TreeSpecies species : TreeSpecies.values()) {
            TreeTemplates.Set set = TreeTemplates.of(species);
            // Species without files must get no set at all rather than an empty one.
            if (!files.containsKey(species)) {
                assertNull(set, species + " has no templates");
                continue;
            }
            assertNotNull(set, species.name());
            // The counts add to 49, not 41, because shared files are counted once for each species
            // that reads them.
            assertEquals(files.get(species), set.variants().length, species.name());
            for (TreeTemplate variant : set.variants()) {
                // A zero height would mean a file that read as empty.
                assertTrue(variant.height() > 0, variant.name() + " is empty");
            }
        }
        // Oak's first file is rare: weights 0.1, 1 and 1.
        TreeTemplates.Set oak = TreeTemplates.of(TreeSpecies.OAK);
        // The weights add to 2.1, so oak_1 takes picks under 0.1 / 2.1, about 0.048: 0.04 falls in
        // it, 0.05 just past it, and 0.99 lies beyond oak_2's end at 1.1 / 2.1, about 0.52.
        assertEquals("oak_1", oak.pick(0.04).name());
        assertEquals("oak_2", oak.pick(0.05).name());
        assertEquals("oak_3", oak.pick(0.99).name());
        // A pick of exactly 1.0 still lands on the last variant rather than past the end.
        assertSame(oak.variants()[2], oak.pick(1.0));
    }

    /** A structure file: the palette's block names and blocks as {x, y, z, palette index}. */
    private static InputStream nbt(String[] names, int[][] blocks) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            // The bytes follow the NBT layout: a nameless root compound, then the "palette" list
            // of compounds, each holding a "Name" string and closed by an end tag.
            out.writeByte(10);
            out.writeUTF("");
            out.writeByte(9);
            out.writeUTF("palette");
            out.writeByte(10);
            out.writeInt(names.length);
            for (String name : names) {
                out.writeByte(8);
                out.writeUTF("Name");
                out.writeUTF(name);
                out.writeByte(0);
            }
            // Then the "blocks" list: each compound holds a three-int "pos" list and an int
            // "state" indexing the palette.
            out.writeByte(9);
            out.writeUTF("blocks");
            out.writeByte(10);
            out.writeInt(blocks.length);
            for (int[] block : blocks) {
                out.writeByte(9);
                out.writeUTF("pos");
                out.writeByte(3);
                out.writeInt(3);
                out.writeInt(block[0]);
                out.writeInt(block[1]);
                out.writeInt(block[2]);
                out.writeByte(3);
                out.writeUTF("state");
                out.writeInt(block[3]);
                out.writeByte(0);
            }
            // Closes the root; the gzip stream is finished when try-with-resources closes it,
            // before the bytes are taken.
            out.writeByte(0);
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }
}
