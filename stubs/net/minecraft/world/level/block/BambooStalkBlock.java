// Stand-in for Minecraft's BambooStalkBlock: a bamboo stalk with its age, leaves and growth stage.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BambooLeaves;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Declares the three state properties but none of the game's growth, shape or placement logic, and
 * does not occlude.
 */
public class BambooStalkBlock extends Block {
    public static final IntegerProperty f_260603_ = BlockStateProperties.AGE_1;
    public static final EnumProperty<BambooLeaves> f_260716_ = BlockStateProperties.BAMBOO_LEAVES;
    public static final IntegerProperty f_260694_ = BlockStateProperties.STAGE;

    public BambooStalkBlock() {
        super(false, f_260603_, f_260716_, f_260694_);
    }
}
