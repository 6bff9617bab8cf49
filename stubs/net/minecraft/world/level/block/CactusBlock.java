// Stand-in for Minecraft's CactusBlock: a cactus segment.
package net.minecraft.world.level.block;

public class CactusBlock extends Block {
    /**
     * Has no age property here, unlike Minecraft's cactus.
     */
    public CactusBlock() {
        super(false);
    }
}
