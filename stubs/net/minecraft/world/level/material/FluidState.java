// Stand-in for Minecraft's FluidState: the fluid a block holds (only still, full sources here).
package net.minecraft.world.level.material;

public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) {
        this.type = type;
    }

    public boolean m_76178_() {
        return type == Fluids.f_76191_;
    }
}
