// Stand-in for Minecraft's NoiseRouter: the density functions a noise generator and its biome source read.
package net.minecraft.world.level.levelgen;

/**
 * temperature, vegetation, continents, erosion, depth, ridges, initialDensityWithoutJaggedness (the preliminary
 * surface) and finalDensity (solid where above 0).
 */
public record NoiseRouter(DensityFunction f_209384_, DensityFunction f_224392_, DensityFunction f_209386_,
        DensityFunction f_209387_, DensityFunction f_209388_, DensityFunction f_209389_, DensityFunction f_209390_,
        DensityFunction f_209391_) {

    /** Every function rewritten by the visitor. */
    public NoiseRouter m_224412_(final DensityFunction.Visitor visitor) {
        // Maps eight functions, while Minecraft's router holds seven more that it also maps.
        return new NoiseRouter(this.f_209384_.m_207456_(visitor), this.f_224392_.m_207456_(visitor),
                this.f_209386_.m_207456_(visitor), this.f_209387_.m_207456_(visitor), this.f_209388_.m_207456_(visitor),
                this.f_209389_.m_207456_(visitor), this.f_209390_.m_207456_(visitor), this.f_209391_.m_207456_(visitor));
    }
}
