package mobius.voxyseedgen.terrain;

import net.minecraft.world.level.block.state.BlockState;

/**
 * The shape of one kind of tree: its blocks, how tall its trunk grows and how far its canopy reaches.
 */
public interface TreeShape
{
	BlockState log();

	BlockState leaves();

	/** How far the canopy reaches sideways from the trunk. */
	float canopyRadius();

	/**
	 * The trunk height is taken from a variation in [0, 1); the canopy top and bottom are taken at
	 * a horizontal distance from the trunk.
	 */
	int trunkHeightFor(float variation);

	float canopyTopAt(float distance);

	float canopyBottomAt(float distance);

	/** Whether the canopy floats rather than standing on the ground. */
	boolean floats();

	/** How far the trunk sinks below its anchor. */
	int sinkDepth();

	/** The captured templates of this shape. */
	TreeTemplates.Set captures();
}
