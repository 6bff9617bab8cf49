package mobius.voxyseedgen.sample;

/**
 * Which terrain a search runs over.
 */
public enum SurfaceDensity {
    /**
     * Only TERRAIN searches the uncut terrain density first and may leave caves in the searched
     * density.
     */
    TERRAIN,
    FULL
}
