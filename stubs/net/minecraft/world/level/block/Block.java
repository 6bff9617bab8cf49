// Stand-in for Minecraft's Block: a block type with its properties and default state.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class Block {
    private final StateDefinition definition;
    private final BlockState defaultState;
    private final boolean occludes;

    /** A full, solid block with these properties. */
    public Block(Property<?>... properties) {
        this(true, properties);
    }

    /** A block that hides what is behind it or not (plants, leaves, fire do not). */
    public Block(boolean occludes, Property<?>... properties) {
        this.occludes = occludes;
        this.definition = new StateDefinition(this, List.of(properties));
        this.defaultState = definition.m_61090_();
    }

    public BlockState m_49966_() {
        return defaultState;
    }

    public StateDefinition m_49965_() {
        return definition;
    }

    public boolean isAir() {
        return false;
    }

    public boolean occludes() {
        return occludes;
    }

    /** The fluid this block holds: none, unless it is a liquid or waterlogged. */
    protected Fluid fluid() {
        return Fluids.f_76191_;
    }

    public FluidState fluidState(BlockState state) {
        if (state.m_61138_(BlockStateProperties.WATERLOGGED) && state.m_61143_(BlockStateProperties.WATERLOGGED)) {
            return Fluids.f_76193_.m_76145_();
        }
        return fluid().m_76145_();
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.f_256975_.m_7981_(this) + "}";
    }
}
