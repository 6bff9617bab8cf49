package mobius.voxyseedgen.sample;

/**
 * Which class of density the terrain sampler evaluates for a column, carried through {@link #density}.
 */
public enum SampleQuality {

    DRAFT(SurfaceDensity.TERRAIN),
    STANDARD(SurfaceDensity.TERRAIN),
    /**
     * Only EXACT samples the full density; DRAFT and STANDARD share the terrain density.
     */
    EXACT(SurfaceDensity.FULL);

    private final SurfaceDensity density;

    SampleQuality(final SurfaceDensity density) {
        this.density = density;
    }

    /** The density class: full for EXACT, terrain otherwise. */
    public SurfaceDensity density() {
        return this.density;
    }

    /** The quality a column at this detail level samples at; every level uses STANDARD. */
    public static SampleQuality forDetailLevel(final byte detailLevel) {
        return STANDARD;
    }
}
