package mobius.voxyseedgen.terrain;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The tree and land-plant species the generator can build. Each names a pair of blocks, a
 * canopy profile, and the proportions a seeded placement scatters around.
 *
 * <p>The trunk grows to a height that varies per tree. The crown is a coarse shape rather than
 * individual leaf blocks: a column takes its leaves between the crown's lower and upper surfaces.
 */
public enum TreeSpecies implements TreeShape {
    /**
     * Arguments in order: log block, leaves block, base trunk height, trunk variation, canopy
     * radius, canopy height and canopy profile.
     */
    OAK(Blocks.f_49999_, Blocks.f_50050_, 4, 2, 2.4f, 4, Profile.BLOB),
    BIRCH(Blocks.f_50001_, Blocks.f_50052_, 5, 2, 2.2f, 4, Profile.BLOB),
    SPRUCE(Blocks.f_50000_, Blocks.f_50051_, 5, 3, 2.5f, 6, Profile.CONE),
    MEGA_SPRUCE(Blocks.f_50000_, Blocks.f_50051_, 13, 8, 3.2f, 15, Profile.CONE),
    JUNGLE(Blocks.f_50002_, Blocks.f_50053_, 4, 8, 2.2f, 3, Profile.BLOB),
    MEGA_JUNGLE(Blocks.f_50002_, Blocks.f_50053_, 14, 12, 2.6f, 3, Profile.BLOB),
    ACACIA(Blocks.f_50003_, Blocks.f_50054_, 6, 3, 4.0f, 1, Profile.PLATE),
    DARK_OAK(Blocks.f_50004_, Blocks.f_50055_, 6, 2, 3.4f, 4, Profile.BLOB),
    /**
     * Takes the same arguments as DARK_OAK, so the two build identical shapes.
     */
    PALE_OAK(Blocks.f_50004_, Blocks.f_50055_, 6, 2, 3.4f, 4, Profile.BLOB),
    CHERRY(Blocks.f_271170_, Blocks.f_271115_, 7, 1, 4.6f, 5, Profile.BLOB),
    MANGROVE(Blocks.f_220832_, Blocks.f_220838_, 3, 2, 4.2f, 2, Profile.PLATE),
    SWAMP_OAK(Blocks.f_49999_, Blocks.f_50050_, 5, 3, 3.0f, 3, Profile.BLOB),
    /** A column of cactus blocks. */
    CACTUS(Blocks.f_50128_, Blocks.f_50128_, 3, 1, 0.6f, 0, Profile.PLATE),
    /** A tall thin stalk. */
    BAMBOO(Blocks.f_256831_, Blocks.f_256831_, 12, 4, 0.7f, 0, Profile.PLATE),
    /** A red mushroom: a stem under a flat cap. */
    RED_MUSHROOM(Blocks.f_50182_, Blocks.f_50181_, 5, 2, 2.6f, 1, Profile.PLATE),
    /**
     * A larger red mushroom. Taller and wider than a normal one, and with a thicker cap above
     * its stem.
     */
    ISLAND_RED_MUSHROOM(Blocks.f_50182_, Blocks.f_50181_, 6, 3, 3.0f, 2, Profile.PLATE),
    BROWN_MUSHROOM(Blocks.f_50182_, Blocks.f_50180_, 4, 1, 3.2f, 1, Profile.PLATE),
    /** A low bush, wider than it is tall. */
    JUNGLE_BUSH(Blocks.f_50002_, Blocks.f_50053_, 1, 0, 2.0f, 2, Profile.BLOB),
    /** A spike of ice: an ice trunk under a narrow cone of ice. */
    ICE_SPIKE(Blocks.f_50354_, Blocks.f_50354_, 8, 16, 1.5f, 8, Profile.CONE),
    /** A floating cone of ice. */
    ICEBERG(Blocks.f_50354_, Blocks.f_50354_, 0, 0, 8.0f, 11, Profile.CONE),
    /** A larger floating iceberg with blue ice. */
    BLUE_ICEBERG(Blocks.f_50568_, Blocks.f_50354_, 0, 0, 10.0f, 14, Profile.CONE);

    public enum Profile { BLOB, CONE, PLATE }

    private final BlockState log;
    private final BlockState leaves;
    private final int trunkHeight;
    private final int trunkVariation;
    private final float canopyRadius;
    private final int canopyHeight;
    private final Profile profile;

    TreeSpecies(final Block log, final Block leaves, final int trunkHeight,
                final int trunkVariation, final float canopyRadius, final int canopyHeight,
                final Profile profile) {
        // Each block is turned into a state once here, so the accessors do no work per call.
        this.log = log.m_49966_();
        this.leaves = leaves.m_49966_();
        this.trunkHeight = trunkHeight;
        this.trunkVariation = trunkVariation;
        this.canopyRadius = canopyRadius;
        this.canopyHeight = canopyHeight;
        this.profile = profile;
    }

    @Override
    public int sinkDepth() {
        return 0;
    }

    /** Only the icebergs float. */
    @Override
    public boolean floats() {
        return this == ICEBERG || this == BLUE_ICEBERG;
    }

    @Override
    public BlockState log() {
        return this.log;
    }

    @Override
    public BlockState leaves() {
        return this.leaves;
    }

    @Override
    public float canopyRadius() {
        return this.canopyRadius;
    }

    @Override
    public int trunkHeightFor(final float variation) {
        // With variation in [0, 1) the height runs from trunkHeight to trunkHeight +
        // trunkVariation inclusive. For OAK at 0.7 this is 4 + (int) (0.7 * 3) = 6. The icebergs,
        // with 0 and 0, get no trunk.
        return this.trunkHeight + (int) (variation * (this.trunkVariation + 1));
    }

    @Override
    public float canopyTopAt(final float distance) {
        return canopyTop(this.profile, distance, this.canopyRadius, this.canopyHeight);
    }

    @Override
    public float canopyBottomAt(final float distance) {
        return canopyBottom(this.profile, distance, this.canopyRadius, this.canopyHeight);
    }

    @Override
    public TreeTemplates.Set captures() {
        return TreeTemplates.of(this);
    }

    /**
     * The leaf surface's height above the canopy's centre at a horizontal distance from its
     * axis, or {@code -1} for a column the crown does not reach.
     */
    static float canopyTop(final Profile profile, final float distance, final float radius, final int height) {
        // A column exactly at the radius is still inside the crown: the blob and the cone give 0
        // there, and the plate gives its full thickness.
        if (distance > radius) {
            return -1;
        }
        // For OAK (radius 2.4, height 4) at distance 1.2, reach is 0.5, so the blob top is 4 *
        // sqrt(0.75), about 3.46.
        final float reach = distance / radius;
        return switch (profile) {
            // a spherical cap: full height in the middle, falling to nothing at the rim
            case BLOB -> height * (float) Math.sqrt(Math.max(0, 1 - reach * reach));
            // a cone: broad round base narrowing to a point
            case CONE -> height * (1 - reach);
            // a flat layer of constant thickness, at least one block
            case PLATE -> Math.max(1, height);
        };
    }

    /**
     * How far below the centre the canopy's underside hangs at a horizontal distance from its
     * axis. Only the blob drapes below its middle; the cone and the plate stay flat underneath.
     */
    static float canopyBottom(final Profile profile, final float distance, final float radius, final int height) {
        // There is no radius check here. Beyond the rim the clamp inside the square root already
        // gives 0.
        if (profile != Profile.BLOB) {
            return 0;
        }
        final float reach = distance / radius;
        // The blob hangs down 0.4 of its height at the axis, so OAK's underside is 1.6 below the
        // centre.
        return -height * 0.4f * (float) Math.sqrt(Math.max(0, 1 - reach * reach));
    }
}
