/*
 * Turns tree structures into columns of block spans that can be looked up around an anchor point.
 * Each builder (grown, placed and both load methods) first flattens its blocks into parallel
 * arrays of x, y, z and palette index, and then chooses an anchor x and z and a base y. Next, bake
 * moves every block so that it is relative to that anchor. It drops anything below the base,
 * groups blocks by packed column offset and merges each column into spans. A turnable template
 * keeps four dense grids, one per quarter turn, with block states already turned. A fixed one
 * keeps a hash map, and columnAt reads whichever of the two exists.
 */
package mobius.voxyseedgen.terrain;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobius.voxyseedgen.VoxySeedGen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * A tree built of real blocks, stored as columns of block spans relative to an anchor point.
 */
public final class TreeTemplate {

    /** One run of identical blocks up a column, above the anchor. */
    public record Span(int bottom, int top, BlockState state) {}

    /**
     * Spans are ordered from the bottom up and are half-open, so top is one above the column's
     * highest block.
     */
    public record Column(Span[] spans, int top) {
        static final Column EMPTY = new Column(new Span[0], 0);
    }

    private final String name;

    // One square per right-angle turn, each a dense grid over the footprint's full reach,
    // so a lookup is a single array read.
    private final Column[][] columnsByRotation;
    // Columns keyed by packed offset, used when the template is not turnable.
    private final Int2ObjectMap<Column> columns;
    /**
     * Width of each dense grid; a maxRadius of 3 gives a 7 by 7 grid of 49 cells.
     */
    private final int side;
    private final int maxRadius;
    /**
     * One more than the highest kept offset above the base, so it counts layers; it is 0 when no
     * block was kept.
     */
    private final int height;

    /**
     * Turnable form: columns stays null, and columnAt uses that to choose the dense-grid path.
     */
    private TreeTemplate(final String name, final Column[][] columnsByRotation, final int maxRadius, final int height) {
        this.name = name;
        this.columnsByRotation = columnsByRotation;
        this.columns = null;
        this.side = maxRadius * 2 + 1;
        this.maxRadius = maxRadius;
        this.height = height;
    }

    /**
     * Fixed form: columnsByRotation stays null, so columnAt uses the packed-key map.
     */
    private TreeTemplate(final String name, final Int2ObjectMap<Column> columns, final int maxRadius, final int height) {
        this.name = name;
        this.columnsByRotation = null;
        this.columns = columns;
        this.side = maxRadius * 2 + 1;
        this.maxRadius = maxRadius;
        this.height = height;
    }

    public String name() {
        return this.name;
    }

    public int maxRadius() {
        return this.maxRadius;
    }

    public int height() {
        return this.height;
    }

    /** The column standing at a horizontal offset from the anchor, or {@code null} where there is none. */
    public Column columnAt(final int rotation, final int dx, final int dz) {
        // The offset is shifted by maxRadius into 0..side-1 and read row-major; with maxRadius 2
        // (side 5), dx -1 and dz 2 land at x 1, z 4, index 9. Masking with 3 folds any rotation,
        // including a negative one, into 0..3, and cells no column was baked into read as null.
        if (this.columnsByRotation != null) {
            final int x = dx + this.maxRadius;
            final int z = dz + this.maxRadius;
            if (x < 0 || z < 0 || x >= this.side || z >= this.side) {
                return null;
            }
            return this.columnsByRotation[rotation & 3][x * this.side + z];
        }
        // pack keeps only the low 16 bits of each offset, so a value outside the short range would
        // alias a nearer column, for example 65536 would alias 0; such a value is refused instead.
        if (dx < Short.MIN_VALUE || dx > Short.MAX_VALUE || dz < Short.MIN_VALUE || dz > Short.MAX_VALUE) {
            return null;
        }
        // This path turns the query offset back by the inverse quarter turn instead of holding
        // turned copies; rotation 1 gives back 3. The returned column's block states are not
        // turned here.
        final int back = (-rotation) & 3;
        return this.columns.get(pack(rotateX(dx, dz, back), rotateZ(dx, dz, back)));
    }

    /**
     * dx goes in the high 16 bits and dz in the low 16, in two's complement, so -1 packs to 0xFFFF
     * and bake recovers it with a cast to short.
     */
    private static int pack(final int dx, final int dz) {
        return ((dx & 0xFFFF) << 16) | (dz & 0xFFFF);
    }

    /**
     * Where a loaded structure is anchored.
     *
     * <ul>
     *   <li>{@link #TRUNK} centres on the lowest wood and bases the structure there, leaving out
     *       snow and powder snow.</li>
     *   <li>{@link #FOOTPRINT} centres the solid blocks' horizontal reach and bases it at its lowest
     *       block.</li>
     *   <li>{@link #WATERLINE} centres the horizontal reach and bases it a third of the way up its
     *       height.</li>
     * </ul>
     */
    public enum Anchor { TRUNK, FOOTPRINT, WATERLINE }

    /**
     * Uses the trunk anchor, which also drops snow and powder snow blocks.
     */
    public static TreeTemplate load(final String name, final InputStream stream) throws Exception {
        return load(name, stream, Anchor.TRUNK);
    }

    /**
     * Bakes positions an algorithm produced into a turnable template, anchored at its lowest wood.
     * Each block is reduced to its block's default state.
     */
    static TreeTemplate grown(final String name, final List<BlockPos> positions, final List<BlockState> blocks) {
        // Identical reduced states share one palette id, given out in first-seen order; blocks
        // must have at least as many entries as positions.
        final Map<BlockState, Integer> index = new HashMap<>();
        final List<BlockState> palette = new ArrayList<>();
        final int count = positions.size();
        final int[] xs = new int[count];
        final int[] ys = new int[count];
        final int[] zs = new int[count];
        final int[] states = new int[count];
        for (int i = 0; i < count; i++) {
            final BlockState state = blocks.get(i).m_60734_().m_49966_();
            Integer id = index.get(state);
            if (id == null) {
                id = palette.size();
                index.put(state, id);
                palette.add(state);
            }
            final BlockPos pos = positions.get(i);
            xs[i] = pos.m_123341_();
            ys[i] = pos.m_123342_();
            zs[i] = pos.m_123343_();
            states[i] = id;
        }
        final BlockState[] paletteArray = palette.toArray(new BlockState[0]);
        final int[] pinned = findAnchor(paletteArray, xs, ys, zs, states, count);
        // Turnable, so bake also builds the three turned grids.
        return bake(name, paletteArray, xs, ys, zs, states, count, pinned[0], pinned[1], pinned[2], true);
    }

    /**
     * Bakes blocks at the positions they were captured, anchored at the origin and never turned.
     * Each block is reduced to its block's default state.
     */
    static TreeTemplate placed(final String name, final List<BlockPos> positions, final List<BlockState> blocks) {
        final Map<BlockState, Integer> index = new HashMap<>();
        final List<BlockState> palette = new ArrayList<>();
        final int count = positions.size();
        final int[] xs = new int[count];
        final int[] ys = new int[count];
        final int[] zs = new int[count];
        final int[] states = new int[count];
        for (int i = 0; i < count; i++) {
            final BlockState state = blocks.get(i).m_60734_().m_49966_();
            Integer id = index.get(state);
            if (id == null) {
                id = palette.size();
                index.put(state, id);
                palette.add(state);
            }
            final BlockPos pos = positions.get(i);
            xs[i] = pos.m_123341_();
            ys[i] = pos.m_123342_();
            zs[i] = pos.m_123343_();
            states[i] = id;
        }
        // With the anchor at the origin, offsets equal the captured coordinates, and bake drops
        // any block whose y is negative.
        return bake(name, palette.toArray(new BlockState[0]), xs, ys, zs, states, count, 0, 0, 0, false);
    }

    /** Weather is not part of a structure; it is left out when anchoring at the trunk. */
    private static boolean isWeather(final BlockState state) {
        // Only the path of the registry id is compared, so a block in any namespace whose path is
        // snow or powder_snow counts.
        final String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135815_();
        return id.equals("snow") || id.equals("powder_snow");
    }

    public static TreeTemplate load(final String name, final InputStream stream, final Anchor anchor) throws Exception {
        final CompoundTag root = NbtIo.m_128939_(stream);
        // Tag type 10 is the NBT compound, so each palette and block entry is read as a compound.
        final BlockState[] palette = readPalette(root.m_128437_("palette", 10));
        final ListTag blocks = root.m_128437_("blocks", 10);
        final int count = blocks.size();
        final int[] xs = new int[count];
        final int[] ys = new int[count];
        final int[] zs = new int[count];
        final int[] states = new int[count];
        // Counts the kept blocks and packs them at the front of the arrays; entries past solid
        // stay zero and are never read, because only solid is passed on.
        int solid = 0;
        for (int i = 0; i < count; i++) {
            final CompoundTag entry = blocks.m_128728_(i);
            // Tag type 3 is the NBT int, so the position is read as a list of three ints.
            final ListTag pos = entry.m_128437_("pos", 3);
            final int state = entry.m_128451_("state");
            if (state < palette.length && !palette[state].m_60795_()
                && (anchor != Anchor.TRUNK || !isWeather(palette[state]))) {
                xs[solid] = pos.m_128763_(0);
                ys[solid] = pos.m_128763_(1);
                zs[solid] = pos.m_128763_(2);
                states[solid++] = state;
            }
        }

        // Each finder returns anchor x, anchor z and base y in that order.
        final int[] located = switch (anchor) {
            case TRUNK -> findAnchor(palette, xs, ys, zs, states, solid);
            case FOOTPRINT -> findFootprint(xs, ys, zs, solid);
            case WATERLINE -> findWaterline(xs, ys, zs, solid);
        };
        return bake(name, palette, xs, ys, zs, states, solid, located[0], located[1], located[2], true);
    }

    private static BlockState[] readPalette(final ListTag palette) {
        final BlockState[] states = new BlockState[palette.size()];
        for (int i = 0; i < states.length; i++) {
            states[i] = BlockStates.parse(palette.m_128728_(i));
        }
        return states;
    }

    /**
     * Tracks only the lowest layer of trunk blocks, and a lower trunk block resets the sums; the
     * anchor is the rounded mean of that layer, so a 2 by 2 trunk at x 4 and 5 and z 7 and 8 gives
     * 18/4 = 4.5, rounding to 5, and 30/4 = 7.5, rounding to 8.
     */
    private static int[] findAnchor(final BlockState[] palette, final int[] xs, final int[] ys, final int[] zs,
                                    final int[] states, final int count) {
        // Centre on the lowest layer of wood and base the structure there.
        int lowestLog = Integer.MAX_VALUE;
        long sumX = 0;
        long sumZ = 0;
        int logs = 0;
        for (int i = 0; i < count; i++) {
            if (BlockStates.isTrunk(palette[states[i]])) {
                if (ys[i] < lowestLog) {
                    lowestLog = ys[i];
                    sumX = xs[i];
                    sumZ = zs[i];
                    logs = 1;
                } else if (ys[i] == lowestLog) {
                    sumX += xs[i];
                    sumZ += zs[i];
                    logs++;
                }
            }
        }
        if (logs > 0) {
            return new int[] {Math.round((float) sumX / logs), Math.round((float) sumZ / logs), lowestLog};
        }

        // No wood at all: treat whatever touches the floor as the base.
        int lowest = Integer.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            lowest = Math.min(lowest, ys[i]);
        }
        long midX = 0;
        long midZ = 0;
        int onFloor = 0;
        for (int i = 0; i < count; i++) {
            if (ys[i] == lowest) {
                midX += xs[i];
                midZ += zs[i];
                onFloor++;
            }
        }
        onFloor = Math.max(1, onFloor);
        return new int[] {(int) (midX / onFloor), (int) (midZ / onFloor), lowest};
    }

    /**
     * Anchor x and z sit at the midpoint of the bounding box, truncated toward zero: x from -3 to
     * 0 gives -1.
     */
    private static int[] findFootprint(final int[] xs, final int[] ys, final int[] zs, final int count) {
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            minX = Math.min(minX, xs[i]);
            maxX = Math.max(maxX, xs[i]);
            minZ = Math.min(minZ, zs[i]);
            maxZ = Math.max(maxZ, zs[i]);
            minY = Math.min(minY, ys[i]);
        }
        return new int[] {(minX + maxX) / 2, (minZ + maxZ) / 2, minY};
    }

    private static final double WATERLINE_FRACTION = 1.0 / 3.0;

    private static int[] findWaterline(final int[] xs, final int[] ys, final int[] zs, final int count) {
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int i = 0; i < count; i++) {
            minX = Math.min(minX, xs[i]);
            maxX = Math.max(maxX, xs[i]);
            minZ = Math.min(minZ, zs[i]);
            maxZ = Math.max(maxZ, zs[i]);
            minY = Math.min(minY, ys[i]);
            maxY = Math.max(maxY, ys[i]);
        }
        // With y from 10 to 19, the height span of 9 times a third is 3, so the base is 13; bake
        // then drops every block below it.
        final int waterline = minY + (int) Math.round((maxY - minY) * WATERLINE_FRACTION);
        return new int[] {(minX + maxX) / 2, (minZ + maxZ) / 2, waterline};
    }

    private static TreeTemplate bake(final String name, final BlockState[] palette, final int[] xs, final int[] ys, final int[] zs,
                                     final int[] states, final int count, final int anchorX, final int anchorZ,
                                     final int baseY, final boolean turnable) {
        // Keys are packed column offsets, and each holds its blocks as pairs of height above base
        // and palette id.
        final Int2ObjectMap<List<int[]>> stacks = new Int2ObjectOpenHashMap<>();
        int maxRadius = 0;
        int height = 0;
        for (int i = 0; i < count; i++) {
            final int dx = xs[i] - anchorX;
            final int dz = zs[i] - anchorZ;
            final int dy = ys[i] - baseY;
            // Blocks below the base are left out of every column and of the radius and height.
            if (dy < 0) {
                continue;
            }
            stacks.computeIfAbsent(pack(dx, dz), key -> new ArrayList<>()).add(new int[] {dy, states[i]});
            // The radius is the larger of the two offsets, not the Euclidean distance, so the
            // square still holds every column after any quarter turn.
            maxRadius = Math.max(maxRadius, Math.max(Math.abs(dx), Math.abs(dz)));
            height = Math.max(height, dy + 1);
        }

        final Int2ObjectMap<Column> columns = new Int2ObjectOpenHashMap<>(stacks.size());
        stacks.forEach((key, stack) -> columns.put(key, toColumn(stack, palette)));
        if (!turnable) {
            return new TreeTemplate(name, columns, maxRadius, height);
        }

        // Each column is stored four times, once at each rotated offset with turned states,
        // trading four side-squared arrays for a single array read per lookup.
        final int side = maxRadius * 2 + 1;
        final int radius = maxRadius;
        final Column[][] squares = new Column[4][side * side];
        columns.forEach((key, column) -> {
            // Casting to short restores the sign of each half of the packed key.
            final int keyX = (short) (key >>> 16);
            final int keyZ = (short) (int) key;
            for (int rotation = 0; rotation < 4; rotation++) {
                final int x = rotateX(keyX, keyZ, rotation) + radius;
                final int z = rotateZ(keyX, keyZ, rotation) + radius;
                squares[rotation][x * side + z] = turned(column, rotation);
            }
        });
        return new TreeTemplate(name, squares, maxRadius, height);
    }

    /**
     * Stacks are never empty, because bake creates each one with its first block. Runs of
     * consecutive heights with the same palette id merge into one span: log at 0, 1 and 2, leaves
     * at 3 and leaves at 5 give log 0..3, leaves 3..4, leaves 5..6, and top 6.
     */
    private static Column toColumn(final List<int[]> stack, final BlockState[] palette) {
        stack.sort((a, b) -> Integer.compare(a[0], b[0]));
        final List<Span> spans = new ArrayList<>();
        int runBottom = stack.get(0)[0];
        int runState = stack.get(0)[1];
        int previous = runBottom;
        for (int i = 1; i < stack.size(); i++) {
            final int y = stack.get(i)[0];
            final int state = stack.get(i)[1];
            // A gap or a repeated height breaks the run, just as a change of state does.
            final boolean contiguous = y == previous + 1;
            if (!contiguous || state != runState) {
                spans.add(new Span(runBottom, previous + 1, palette[runState]));
                runBottom = y;
                runState = state;
            }
            previous = y;
        }
        spans.add(new Span(runBottom, previous + 1, palette[runState]));
        return new Column(spans.toArray(new Span[0]), previous + 1);
    }

    /**
     * Rotation values follow the order NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90,
     * matching the quarter turns used by rotateX and rotateZ. The span array is copied only once
     * some state actually changes; otherwise the original column is shared.
     */
    private static Column turned(final Column column, final int rotation) {
        final Rotation turn = Rotation.values()[rotation & 3];
        if (turn == Rotation.NONE) {
            return column;
        }
        final Span[] spans = column.spans();
        Span[] after = null;
        for (int i = 0; i < spans.length; i++) {
            final BlockState state = spans[i].state().m_60717_(turn);
            if (state != spans[i].state()) {
                if (after == null) {
                    after = spans.clone();
                }
                after[i] = new Span(spans[i].bottom(), spans[i].top(), state);
            }
        }
        return after == null ? column : new Column(after, column.top());
    }

    /**
     * Turn 1 maps (dx, dz) to (-dz, dx): (1, 0) goes to (0, 1) and (0, 1) goes to (-1, 0); turning
     * by r and then by (-r) & 3 gives back the starting offset.
     */
    private static int rotateX(final int dx, final int dz, final int rotation) {
        return switch (rotation & 3) {
            case 1 -> -dz;
            case 2 -> -dx;
            case 3 -> dz;
            default -> dx;
        };
    }

    /**
     * Must stay paired with rotateX case by case, or turned offsets would land in the wrong cells.
     */
    private static int rotateZ(final int dx, final int dz, final int rotation) {
        return switch (rotation & 3) {
            case 1 -> dx;
            case 2 -> -dz;
            case 3 -> -dx;
            default -> dz;
        };
    }

    /** Reads the {@code BlockState} NBT form {@code {Name, Properties}}. */
    static final class BlockStates {
        private BlockStates() {
        }

        /**
         * A missing Name falls back to minecraft:air. Property keys the block does not define are
         * skipped, and any runtime failure, such as an id string the resource location refuses, is
         * logged and gives the same fallback state as an unknown block.
         */
        static BlockState parse(final CompoundTag entry) {
            final String name = entry.m_128425_("Name", 8) ? entry.m_128461_("Name") : "minecraft:air";
            try {
                final ResourceLocation id = new ResourceLocation(name);
                final Block block = BuiltInRegistries.f_256975_.m_7745_(id);
                if (block == null) {
                    return Blocks.f_50016_.m_49966_();
                }
                BlockState state = block.m_49966_();
                final CompoundTag properties = entry.m_128469_("Properties");
                for (final String key : properties.m_128431_()) {
                    final Property<?> property = block.m_49965_().m_61081_(key);
                    if (property != null) {
                        state = with(state, property, properties.m_128461_(key));
                    }
                }
                return state;
            } catch (final RuntimeException malformed) {
                VoxySeedGen.LOGGER.warn("Voxy SeedGen could not read block {} from a tree template", name);
                return Blocks.f_50016_.m_49966_();
            }
        }

        /**
         * The type parameter ties the parsed value to its property so that the setter call
         * type-checks; a value that does not parse leaves the state unchanged.
         */
        private static <T extends Comparable<T>> BlockState with(final BlockState state, final Property<T> property,
                                                                 final String written) {
            return property.m_6215_(written).map(value -> state.m_61124_(property, value)).orElse(state);
        }

        /**
         * Matching is by id path only, so blocks from any namespace with these suffixes count as
         * trunk, and both kinds of mangrove roots also count.
         */
        static boolean isTrunk(final BlockState state) {
            final String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135815_();
            return id.endsWith("_log") || id.endsWith("_stem") || id.endsWith("_wood")
                || id.endsWith("_hyphae") || id.equals("mangrove_roots") || id.equals("muddy_mangrove_roots");
        }
    }
}
