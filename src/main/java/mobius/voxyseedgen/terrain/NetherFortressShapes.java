/*
 * Models one Nether fortress per chunk as a column-by-column shape. layout draws a Fortress record
 * from the seed and the chunk. Every other method classifies a column through part, using the
 * column's offset from that record's origin. topAt gives the column's height so a cover can be
 * set, supportsAt decides whether brick runs down to the ground, and emit writes the column's
 * brick and gaps into a ColumnSpans run. emit clips every piece to the caller's [fromY, toY)
 * stretch, and no state is kept between calls.
 */
package mobius.voxyseedgen.terrain;

import java.util.Random;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Nether-brick fortress spans: a walled keep where up to four bridges meet, the bridge decks with
 * their parapets, and the piers that carry them down to the ground.
 */
final class NetherFortressShapes {
    /** Half the keep's side; the keep is 9 by 9 blocks around the fortress origin. */
    private static final int KEEP_HALF = 4;
    /** The keep's walls rise this far above the deck; the top block is the roof. */
    private static final int KEEP_HEIGHT = 6;
    /** The doorways into the keep are 3 wide and this tall. */
    private static final int DOOR_HEIGHT = 3;
    /** Half a bridge's width: a bridge is 5 blocks wide, parapets on the two outer rows. */
    private static final int HALF_WIDTH = 2;
    /** Brick under the walking surface. */
    private static final int DECK_DEPTH = 2;
    /** The parapets stand one block above the deck. */
    private static final int PARAPET_HEIGHT = 1;
    /** Piers stand every this many blocks along a bridge, each this thick. */
    private static final int PIER_SPACING = 12;
    private static final int PIER_THICKNESS = 2;
    /** Bridge arms reach from the origin this far, or not at all. */
    private static final int MIN_ARM = 24;
    private static final int MAX_ARM = 72;
    /** The deck lies in y 48..70, the band the game moves a fortress's start into. */
    private static final int LOWEST_DECK = 48;
    private static final int HIGHEST_DECK = 70;

    /** How far any part of a fortress lies from its origin on either axis. */
    static final int REACH = MAX_ARM;

    // What stands in a column of the fortress.
    private static final int OFF = 0;
    private static final int DECK = 1;
    private static final int PARAPET = 2;
    private static final int ROOM = 3;
    private static final int WALL = 4;
    private static final int DOOR = 5;

    private NetherFortressShapes() {
    }

    /**
     * One fortress: its origin column, the absolute Y of the walking surface, and how far each
     * bridge arm reaches from the origin (0 where that arm is missing).
     */
    record Fortress(int x, int z, int deckY, int east, int west, int south, int north) {
        /** Absolute Y of the lowest deck block, the bottom of the fortress's cover. */
        int deckBottom() {
            // With deckY 60 the deck bricks fill y 58 and 59; deckY itself is the first open block
            // above the deck.
            return this.deckY - DECK_DEPTH;
        }
    }

    /**
     * The fortress whose origin is the centre of the given chunk, drawn from the seed and the chunk.
     * Every arm is missing one time in four, and at least one arm is always kept.
     */
    static Fortress layout(final long seed, final int chunkX, final int chunkZ) {
        // The chunk multipliers are the golden-ratio constant and an xxHash prime, so neighbouring
        // chunks draw unrelated layouts.
        final Random random = new Random(seed ^ (chunkX * 0x9E3779B97F4A7C15L) ^ (chunkZ * 0xC2B2AE3D27D4EB4FL));
        // nextInt(23) yields 0..22, so deckY runs from 48 to 70 inclusive.
        final int deckY = LOWEST_DECK + random.nextInt(HIGHEST_DECK - LOWEST_DECK + 1);
        final int[] arms = new int[4];
        boolean any = false;
        for (int i = 0; i < arms.length; i++) {
            // An arm is missing when nextInt(4) draws 0, and otherwise reaches 24..72 blocks. A
            // missing arm uses one draw instead of two, so the later arms' draws shift with it,
            // yet the same seed and chunk always give the same layout.
            arms[i] = random.nextInt(4) == 0 ? 0 : MIN_ARM + random.nextInt(MAX_ARM - MIN_ARM + 1);
            any |= arms[i] > 0;
        }
        // A keep without bridges is given its east arm back.
        if (!any) {
            // Reached only when all four arms drew 0; the east arm takes a fresh length from the
            // same stream.
            arms[0] = MIN_ARM + random.nextInt(MAX_ARM - MIN_ARM + 1);
        }
        // The shift keeps the sign, so chunk (-1, 2) puts the origin at x -8, z 40.
        return new Fortress((chunkX << 4) + 8, (chunkZ << 4) + 8, deckY, arms[0], arms[1], arms[2], arms[3]);
    }

    /**
     * The exclusive absolute top of the fortress in a column, or {@link Integer#MIN_VALUE} where the
     * column is not part of it. E.g. deck 60: 60 on a bridge, 61 on a parapet, 66 over the keep.
     */
    static int topAt(final Fortress fortress, final int worldX, final int worldZ) {
        return switch (part(fortress, worldX - fortress.x(), worldZ - fortress.z())) {
            case OFF -> Integer.MIN_VALUE;
            case DECK -> fortress.deckY();
            case PARAPET -> fortress.deckY() + PARAPET_HEIGHT;
            // ROOM, WALL and DOOR all end at the keep's roof: with deck 60 the roof block is y 65,
            // so the exclusive top is 66.
            default -> fortress.deckY() + KEEP_HEIGHT;
        };
    }

    /**
     * Whether a pier or a keep wall carries the deck in this column, so the brick reaches down to the
     * ground. Along an arm, the blocks 11 and 12 past the keep's wall carry a pier, then 23 and 24,
     * and so on, and the arm's last two blocks carry one too.
     */
    static boolean supportsAt(final Fortress fortress, final int worldX, final int worldZ) {
        final int dx = worldX - fortress.x();
        final int dz = worldZ - fortress.z();
        final int part = part(fortress, dx, dz);
        // Keep walls, doorways included, always reach the ground, so the keep stands on its whole
        // ring.
        if (part == WALL || part == DOOR) return true;
        // Room columns and columns outside the fortress carry nothing down, so the space under the
        // keep's interior stays open.
        if (part != DECK && part != PARAPET) return false;
        // A column on both bridge bands is inside the keep, so only one of these is an arm here.
        final boolean onX = Math.abs(dz) <= HALF_WIDTH;
        // For a deck or parapet column out is at least 5, since smaller offsets fall in the keep,
        // so along is never negative and the modulo never sees a negative value.
        final int out = onX ? Math.abs(dx) : Math.abs(dz);
        final int arm = onX ? (dx > 0 ? fortress.east() : fortress.west())
            : (dz > 0 ? fortress.south() : fortress.north());
        // With a 30-block arm: along is 0 beside the keep's wall and 25 at the arm's end, so the
        // piers stand at along 10-11, 22-23 and 24-25.
        final int along = out - KEEP_HALF - 1;
        // The second test adds a pier under the arm's last two blocks, at out arm - 1 and arm.
        // part never marks a column past arm, so out never exceeds it.
        return along % PIER_SPACING >= PIER_SPACING - PIER_THICKNESS || out > arm - PIER_THICKNESS;
    }

    /**
     * Emits the fortress's part of {@code [fromY, toY)} in one column: the pier when
     * {@code supported}, the deck, then the parapet or the keep's wall, room and roof. Returns the
     * absolute Y where it stopped; the caller fills the rest of the run as open space. The column
     * is part of the fortress, as NetherFeatures sets a fortress cover only where {@link #topAt}
     * finds one.
     */
    static int emit(final ColumnSpans column, final Fortress fortress, final boolean supported,
                    final int worldX, final int worldZ, final int fromY, final int toY, final int minY,
                    final BlockState brick, final BlockState air, final Holder<Biome> biome,
                    final int blockLight, final int skyLight) {
        final int part = part(fortress, worldX - fortress.x(), worldZ - fortress.z());
        final int deckY = fortress.deckY();
        final int bottom = fortress.deckBottom();
        // cursor is the lowest Y not yet written; every put starts from it, so pieces never
        // overlap and any gap between them becomes air.
        int cursor = fromY;
        // The pier fills everything under the deck that lies in this stretch; an unsupported
        // column leaves it open.
        if (supported) {
            // The pier starts at the cursor itself rather than a fixed Y, so put writes no air
            // below it.
            cursor = put(column, brick, air, cursor, cursor, bottom, toY, minY, biome, blockLight, skyLight);
        }
        // In an unsupported column, put first fills the air from the cursor up to the deck bottom.
        cursor = put(column, brick, air, cursor, bottom, deckY, toY, minY, biome, blockLight, skyLight);
        switch (part) {
            case PARAPET -> cursor = put(column, brick, air, cursor, deckY, deckY + PARAPET_HEIGHT, toY, minY,
                biome, blockLight, skyLight);
            case WALL -> cursor = put(column, brick, air, cursor, deckY, deckY + KEEP_HEIGHT, toY, minY,
                biome, blockLight, skyLight);
            // A doorway is open from the deck up, then wall; a room is open up to its roof. The
            // open part is written by put as the gap before the brick above it.
            case DOOR -> cursor = put(column, brick, air, cursor, deckY + DOOR_HEIGHT, deckY + KEEP_HEIGHT, toY,
                minY, biome, blockLight, skyLight);
            // A room column writes only its roof block at deckY + 5. With deck 60 and an
            // unsupported run 40..80, emit writes air 40..58, brick 58..60, air 60..65 and brick
            // 65..66, then returns 66.
            case ROOM -> cursor = put(column, brick, air, cursor, deckY + KEEP_HEIGHT - 1, deckY + KEEP_HEIGHT, toY,
                minY, biome, blockLight, skyLight);
            // A deck column ends at the deck, and an OFF column adds nothing past it.
            default -> {
            }
        }
        // The value may lie below toY; the caller fills on from here.
        return cursor;
    }

    /**
     * Writes {@code state} over {@code [from, to)} clipped to {@code [cursor, toY)}, with air over any
     * gap between the cursor and {@code from}; returns the new cursor. Nothing is written when the
     * clipped range is empty, e.g. a deck at 58..60 asked for 62..70.
     */
    private static int put(final ColumnSpans column, final BlockState state, final BlockState air,
                           final int cursor, final int from, final int to, final int toY, final int minY,
                           final Holder<Biome> biome, final int blockLight, final int skyLight) {
        // Heights are absolute here and become column offsets only when written, by subtracting
        // minY.
        final int lo = Math.max(cursor, from);
        final int hi = Math.min(toY, to);
        // Returning the cursor unchanged leaves any gap for the next put to write together with
        // its own brick.
        if (hi <= lo) return cursor;
        if (lo > cursor) {
            column.add(cursor - minY, lo - minY, air, biome, blockLight, skyLight);
        }
        column.add(lo - minY, hi - minY, state, biome, blockLight, skyLight);
        // hi is below to when toY cuts the piece, and every later piece then clips to nothing.
        return hi;
    }

    /** What stands at offset (dx, dz) from the fortress's origin. */
    private static int part(final Fortress fortress, final int dx, final int dz) {
        final int ax = Math.abs(dx);
        final int az = Math.abs(dz);
        // The keep, offsets -4..4 on both axes, is tested first, so it wins over any bridge band
        // crossing it.
        if (ax <= KEEP_HALF && az <= KEEP_HALF) {
            // The 7 by 7 interior is the room; only the outer ring holds wall or doors.
            if (ax < KEEP_HALF && az < KEEP_HALF) return ROOM;
            // The wall facing an arm is open in its middle three columns. E.g. offset (4, -1) is in
            // the east doorway when the fortress has an east arm.
            final boolean door = ax == KEEP_HALF && az <= 1 && (dx > 0 ? fortress.east() : fortress.west()) > 0
                || az == KEEP_HALF && ax <= 1 && (dz > 0 ? fortress.south() : fortress.north()) > 0;
            return door ? DOOR : WALL;
        }
        // A column on the east-west band counts while its distance is at most the arm's length. A
        // missing arm of 0 never matches here, since ax is already past the keep.
        if (az <= HALF_WIDTH && ax <= (dx > 0 ? fortress.east() : fortress.west())) {
            // A row at |dz| 2 is the parapet on either side; rows 0 and 1 are deck.
            return az == HALF_WIDTH ? PARAPET : DECK;
        }
        // Outside the keep no column lies on both bands, since that would need |dx| and |dz| both
        // at most 2.
        if (ax <= HALF_WIDTH && az <= (dz > 0 ? fortress.south() : fortress.north())) {
            return ax == HALF_WIDTH ? PARAPET : DECK;
        }
        // Columns past an arm's end, between the bands or beside a missing arm are not part of the
        // fortress.
        return OFF;
    }
}
