/*
 * Holds a tree shape read from a biome's features and answers the TreeShape questions with it. The
 * trunk grows from its base height by whole blocks as the draw rises from 0 towards 1. The
 * canopy's top and bottom at a distance come from TreeSpecies' shared profile functions, given
 * this record's radius and height. grownInto is the only way here to attach or drop templates.
 * Such a tree never floats or sinks.
 */
package mobius.voxyseedgen.terrain;

import net.minecraft.world.level.block.state.BlockState;

/**
 * A tree shape read from a biome's own features rather than named as a {@link TreeSpecies},
 * optionally joined to the templates grown from the same feature.
 *
 * @param name           the configured feature's id, e.g. {@code "mymod:redwood"}, or
 *                       {@code "an inline tree"} for one with no key
 * @param trunkHeight    the bare trunk below the canopy at the lowest draw
 * @param trunkVariation how many blocks taller the trunk can grow
 * @param profile        the canopy's outline, shared with {@link TreeSpecies}
 * @param captures       the grown templates, or {@code null} to draw the procedural canopy
 */
public record ParsedTree(String name, BlockState log, BlockState leaves, int trunkHeight, int trunkVariation,
                         float canopyRadius, int canopyHeight, TreeSpecies.Profile profile,
                         TreeTemplates.Set captures) implements TreeShape {

    /** The same shape drawn from the given templates; {@code null} goes back to the procedural canopy. */
    public ParsedTree grownInto(final TreeTemplates.Set set) {
        // Every component but captures is copied unchanged, so a new component has to be passed
        // along here too.
        return new ParsedTree(this.name, this.log, this.leaves, this.trunkHeight, this.trunkVariation,
                this.canopyRadius, this.canopyHeight, this.profile, set);
    }

    @Override
    public int trunkHeightFor(final float variation) {
        // As TreeSpecies: a trunk of 5 varying by 2 at 0.7 is 5 + (int) (0.7 * 3) = 7. The grown
        // placeholders, 1 and 0, always give 1.
        return this.trunkHeight + (int) (variation * (this.trunkVariation + 1));
    }

    @Override
    public float canopyTopAt(final float distance) {
        // These are the same profile functions TreeSpecies uses, so a parsed tree and a named
        // species with equal radius, height and profile give the same outline.
        return TreeSpecies.canopyTop(this.profile, distance, this.canopyRadius, this.canopyHeight);
    }

    @Override
    public float canopyBottomAt(final float distance) {
        return TreeSpecies.canopyBottom(this.profile, distance, this.canopyRadius, this.canopyHeight);
    }

    /** A read tree always stands on the ground; only the vanilla icebergs float. */
    @Override
    public boolean floats() {
        return false;
    }

    @Override
    public int sinkDepth() {
        // No sink, in keeping with floats() returning false.
        return 0;
    }
}
