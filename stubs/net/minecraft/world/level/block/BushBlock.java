// Stand-in for Minecraft's BushBlock: a small plant that does not fill its space.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.Property;

public class BushBlock extends Block {
    public BushBlock(Property<?>... properties) {
        super(false, properties);
    }
}
