// Stand-in for Minecraft's LiquidBlock: a block that is a fluid's source.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.Fluid;

public class LiquidBlock extends Block {
    private final Fluid fluid;

    /**
     * Has no level property, unlike Minecraft's, so flowing states do not exist.
     */
    public LiquidBlock(Fluid fluid) {
        super(false);
        this.fluid = fluid;
    }

    @Override
    protected Fluid fluid() {
        return fluid;
    }
}
