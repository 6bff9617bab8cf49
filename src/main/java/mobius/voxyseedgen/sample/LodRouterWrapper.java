package mobius.voxyseedgen.sample;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

/**
 * Swaps vanilla's {@link DensityFunctions.MarkerOrMarked} cache markers for the LoD column caches, unwraps
 * holders and blend densities, and leaves every other node untouched. Deduplication (via
 * {@link #m_214017_}) preserves the tree's shared-subtree identity.
 */
public final class LodRouterWrapper implements DensityFunction.Visitor {

    private final Map<DensityFunction, DensityFunction> deduped = new HashMap<>();
    private final List<LodCaches.CellInterpolated> interpolators = new ArrayList<>();
    private final int cellWidth;
    private final int cellHeight;
    private final int minY;
    private final int height;

    /**
     * @param cellWidth  horizontal block width of an interpolated cell
     * @param cellHeight vertical blocks per cell
     * @param minY       the column's lowest y
     * @param height     the total column height
     */
    public LodRouterWrapper(final int cellWidth, final int cellHeight, final int minY, final int height) {
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.minY = minY;
        this.height = height;
    }

    /** A wrapper with no cell geometry. */
    public LodRouterWrapper() {
        // Zero geometry, passed unchanged to any CornerMemo or CellInterpolated made.
        this(0, 0, 0, 0);
    }

    @Override
    public DensityFunction m_214017_(final DensityFunction function) {
        // One wrapped instance per function, preserving the tree's shared-subtree identity.
        return this.deduped.computeIfAbsent(function, this::wrap);
    }

    /**
     * Only the node itself is replaced; its children are not mapped here.
     */
    private DensityFunction wrap(final DensityFunction function) {
        // Holders are replaced by the function they hold.
        if (function instanceof final DensityFunctions.HolderHolder holder) {
            return holder.f_208636_().m_203334_();
        }
        // Blending is dropped: the blend density is replaced by its input.
        if (function instanceof final DensityFunctions.BlendDensity blend) {
            return blend.m_207189_();
        }
        if (function instanceof final LodCaches.SharedCorners shared) {
            // Built fresh around the shared function's inner one, using this wrapper's cell
            // geometry.
            return new LodCaches.CornerMemo(shared.wrapped(), this.cellWidth, this.cellHeight, this.minY, this.height);
        }
        if (function instanceof final DensityFunctions.MarkerOrMarked marker) {
            final DensityFunction inner = marker.m_207056_();
            return switch (marker.m_207136_()) {
                // FlatCache and Cache2D both cache per column.
                case Cache2D, FlatCache -> new LodCaches.Column2D(inner);
                case CacheOnce -> new LodCaches.LastValue(inner);
                // Registered so that setInterpolationEnabled can reach it.
                case Interpolated -> this.newInterpolator(inner);
                // No cell-wide cache: the marker is dropped and the inner function used directly.
                case CacheAllInCell -> inner;
            };
        }
        return function;
    }

    private DensityFunction newInterpolator(final DensityFunction inner) {
        final LodCaches.CellInterpolated interpolator = new LodCaches.CellInterpolated(
            inner, this.cellWidth, this.cellHeight, this.minY, this.height);
        this.interpolators.add(interpolator);
        return interpolator;
    }

    /** The cell interpolators, in creation order. */
    public List<LodCaches.CellInterpolated> interpolators() {
        return this.interpolators;
    }
}
