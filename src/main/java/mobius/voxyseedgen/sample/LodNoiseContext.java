package mobius.voxyseedgen.sample;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Builds the router for LoD column sampling and holds the densities the column sampler reads: the terrain
 * density, its uncut half, and the final density, optionally compiled by DensityCompiler. It also caches the
 * island and climate fields per cell.
 *
 * The router is rebuilt with the LoD column caches in place of vanilla's cache markers; the registered
 * router is not touched.
 */
public final class LodNoiseContext {

    private final NoiseRouter router;
    private final DensityFunction terrainDensity;
    private final DensityFunction uncutTerrainDensity;
    private final DensityFunction finalDensity;
    private final Climate.Sampler climateSampler;
    private final NoiseSettings noiseSettings;
    private final int seaLevel;
    private final int cellWidth;
    /**
     * One entry for each cell interpolator the wrapper made, including those inside the terrain
     * and uncut densities.
     */
    private final List<LodCaches.CellInterpolated> interpolators;
    // Result-holder nodes of the compiled trees; they are reset whenever interpolation is toggled.
    private final List<CompiledField.Remembered> remembered;

    private LodNoiseContext(
        final NoiseRouter router,
        final DensityFunction terrainDensity,
        final DensityFunction uncutTerrainDensity,
        final DensityFunction finalDensity,
        final Climate.Sampler climateSampler,
        final NoiseSettings noiseSettings,
        final int seaLevel,
        final int cellWidth,
        final List<LodCaches.CellInterpolated> interpolators,
        final List<CompiledField.Remembered> remembered
    ) {
        this.router = router;
        this.terrainDensity = terrainDensity;
        this.uncutTerrainDensity = uncutTerrainDensity;
        this.finalDensity = finalDensity;
        this.climateSampler = climateSampler;
        this.noiseSettings = noiseSettings;
        this.seaLevel = seaLevel;
        this.cellWidth = cellWidth;
        this.interpolators = interpolators;
        this.remembered = remembered;
    }

    /** Builds the context with compiled densities. */
    public static LodNoiseContext create(
        final RandomState randomState,
        final NoiseGeneratorSettings settings
    ) {
        return create(randomState, settings, true);
    }

    public static LodNoiseContext create(
        final RandomState randomState,
        final NoiseGeneratorSettings settings,
        final boolean compile
    ) {
        final NoiseSettings noiseSettings = settings.f_64439_();
        final LodRouterWrapper wrapper = new LodRouterWrapper(
            noiseSettings.f_64512_() * 4,
            noiseSettings.m_189212_(),
            noiseSettings.f_158688_(),
            noiseSettings.f_64508_()
        );

        // Read the router as it was before C2ME compiled it; if that is not possible, say what is going on.
        final NoiseRouter original = uncompiled(randomState.m_224578_());
        // Reached only when neither the saved copy nor the rebuilt one gave a router free of
        // compiled functions.
        if (isCompiled(original)) {
            throw new IllegalStateException(
                "C2ME has compiled this world's density functions and will not let them be re-read. " +
                "Set 'density function compiler' (c2me.opts.dfc) to false in C2ME's config, or remove C2ME, " +
                "and Voxy SeedGen will work again."
            );
        }
        // Find the terrain density inside final_density, split off its uncut half, and wrap both with the
        // LoD caches.
        final DensityFunction terrainNoise = terrainOf(original);
        // When no uncut half can be split off, the whole terrain density is used as the carved one
        // and the uncut density stays null.
        final UncutTerrain.Split uncut = terrainNoise == null ? null : UncutTerrain.of(terrainNoise);
        // The router is mapped before the terrain and uncut halves by the same wrapper, so all
        // three share its deduplication map: a subtree common to them gets one cache node.
        final NoiseRouter wrapped = original.m_224412_(wrapper);
        DensityFunction terrain = uncut != null ? uncut.carved().m_207456_(wrapper)
            : terrainNoise != null ? terrainNoise.m_207456_(wrapper) : null;
        DensityFunction uncutTerrain = uncut != null ? uncut.uncut().m_207456_(wrapper) : null;
        // Optionally compile the wrapped densities together.
        DensityFunction finalDensity = wrapped.f_209391_();
        List<CompiledField.Remembered> remembered = List.of();
        // All three are added before any is compiled, so the compiler sees the whole set at once.
        if (compile) {
            final DensityCompiler compiler = new DensityCompiler(noiseSettings.f_64512_() * 4);
            compiler.add(terrain);
            compiler.add(uncutTerrain);
            compiler.add(finalDensity);
            terrain = compiler.compile(terrain);
            uncutTerrain = compiler.compile(uncutTerrain);
            finalDensity = compiler.compile(finalDensity);
            // Without compiling, remembered stays empty and the reset in setInterpolationEnabled
            // has nothing to clear.
            remembered = compiler.remembered();
        }
        // Built from the wrapped router, so climate sampling goes through the LoD caches as well.
        final Climate.Sampler climateSampler = new Climate.Sampler(
            wrapped.f_209384_(),
            wrapped.f_224392_(),
            wrapped.f_209386_(),
            wrapped.f_209387_(),
            wrapped.f_209388_(),
            wrapped.f_209389_(),
            settings.f_224370_()
        );

        return new LodNoiseContext(
            wrapped,
            terrain,
            uncutTerrain,
            finalDensity,
            climateSampler,
            noiseSettings,
            settings.f_64444_(),
            noiseSettings.f_64512_() * 4,
            wrapper.interpolators(),
            remembered
        );
    }

    /**
     * Compares the compiled densities against uncompiled ones for the settings, with cell interpolation on
     * and then off. Returns a description of the first disagreement, or null if there is none.
     */
    public static String compiledMismatch(
        final RandomState randomState,
        final NoiseGeneratorSettings settings
    ) {
        // Two separate builds, so the compiled and reference trees do not share interpolation caches.
        final LodNoiseContext compiled = create(randomState, settings, true);
        final LodNoiseContext reference = create(randomState, settings, false);
        final int minY = settings.f_64439_().f_158688_();
        final int maxY = minY + settings.f_64439_().f_64508_();
        final MutableFunctionContext at = new MutableFunctionContext();
        // Both contexts are switched together before each comparison, so every compared pair runs
        // in the same mode.
        for (final boolean interpolating : new boolean[] { true, false }) {
            compiled.setInterpolationEnabled(interpolating);
            reference.setInterpolationEnabled(interpolating);
            final String phase = interpolating ? " (interpolated)" : "";
            String mismatch = DensityCompiler
                .mismatch("terrain" + phase, compiled.terrainDensity, reference.terrainDensity, minY, maxY, at);
            if (mismatch == null) {
                mismatch = DensityCompiler.mismatch("uncut terrain" + phase, compiled.uncutTerrainDensity,
                    reference.uncutTerrainDensity, minY, maxY, at);
            }
            if (mismatch == null) {
                mismatch = DensityCompiler
                    .mismatch("final_density" + phase, compiled.finalDensity, reference.finalDensity, minY, maxY, at);
            }
            // Stops at the first failing phase; the non-interpolated pass runs only when the
            // interpolated one agrees.
            if (mismatch != null) return mismatch;
        }
        return null;
    }

    private static NoiseRouter uncompiled(final NoiseRouter router) {
        NoiseRouter original = savedOriginal(router);
        // A saved copy that is itself compiled is not returned; its fallbacks are read in place of
        // the current router's.
        if (original != null && !isCompiled(original)) return original;
        // No usable saved copy: rebuild the record from the fallbacks the compiled functions hold.
        original = fromFallbacks(original != null ? original : router);
        // If rebuilding fails, the router comes back unchanged and the compile check in create
        // decides.
        return original != null ? original : router;
    }

    /** The pre-compile router C2ME keeps, read through the accessor found by originalRouterAccessor. */
    private static NoiseRouter savedOriginal(final NoiseRouter router) {
        // Null when no accessor was found at class load; any failure to call it also gives null.
        if (ORIGINAL_ROUTER == null) return null;
        try {
            final Object result = ORIGINAL_ROUTER.invoke(router);
            return result instanceof NoiseRouter original ? original : null;
        } catch (final ReflectiveOperationException | RuntimeException unreadable) {
            return null;
        }
    }

    /** Rebuilds the router record with every compiled function replaced by the fallback it holds. */
    private static NoiseRouter fromFallbacks(final NoiseRouter router) {
        final RecordComponent[] parts = NoiseRouter.class.getRecordComponents();
        // Null only when NoiseRouter is not a record.
        if (parts == null) return null;
        final Class<?>[] types = new Class<?>[parts.length];
        final Object[] values = new Object[parts.length];
        try {
            for (int at = 0; at < parts.length; at++) {
                types[at] = parts[at].getType();
                final Object value = parts[at].getAccessor().invoke(router);
                // Only density function components are replaced; other components are copied as
                // read.
                values[at] = value instanceof DensityFunction function ? compiledFrom(function) : value;
            }
            // The canonical constructor takes the component types in declaration order, which is
            // the order collected above.
            return NoiseRouter.class.getDeclaredConstructor(types).newInstance(values);
        } catch (final ReflectiveOperationException | RuntimeException unbuildable) {
            return null;
        }
    }

    /** Bounds the walk through nested compiled functions. */
    private static final int MAX_FALLBACK_DEPTH = 8;

    private static DensityFunction compiledFrom(final DensityFunction function) {
        DensityFunction current = function;
        // At most MAX_FALLBACK_DEPTH steps, so a chain of fallbacks that loops back cannot hang.
        // The result can still be compiled, which isCompiled then reports.
        for (int depth = 0; depth < MAX_FALLBACK_DEPTH && isCompiledFunction(current); depth++) {
            final DensityFunction fallback = fallbackOf(current);
            if (fallback == null) break;
            current = fallback;
        }
        return current;
    }

    /**
     * The first other density function held in a Supplier or DensityFunction field, found without binding to
     * C2ME's class layout.
     */
    private static DensityFunction fallbackOf(final DensityFunction function) {
        // Subclass fields are searched before superclass fields, and the first match wins.
        for (Class<?> type = function.getClass(); type != null; type = type.getSuperclass()) {
            for (final Field field : type.getDeclaredFields()) {
                if (
                    !Supplier.class.isAssignableFrom(field.getType())
                        && !DensityFunction.class.isAssignableFrom(field.getType())
                ) {
                    continue;
                }
                try {
                    // A failure on one field, such as refused access, is ignored and the search
                    // moves on to the next field.
                    field.setAccessible(true);
                    Object holder = field.get(function);
                    if (holder instanceof Supplier<?> supplier) holder = supplier.get();
                    // A field that points back at the function itself is skipped.
                    if (holder instanceof DensityFunction inner && inner != function) return inner;
                } catch (final ReflectiveOperationException | RuntimeException ignored) {
                }
            }
        }
        return null;
    }

    /** True if any density function in the router is compiled, or if a part of it cannot be read. */
    private static boolean isCompiled(final NoiseRouter router) {
        final RecordComponent[] parts = NoiseRouter.class.getRecordComponents();
        // Not a record: only the final density is checked.
        if (parts == null) return isCompiledFunction(router.f_209391_());
        for (final RecordComponent part : parts) {
            try {
                final Object value = part.getAccessor().invoke(router);
                if (value instanceof DensityFunction function && isCompiledFunction(function)) return true;
            } catch (final ReflectiveOperationException | RuntimeException unreadable) {
                // An unreadable component counts as compiled, so create refuses the router rather
                // than use it.
                return true;
            }
        }
        return false;
    }

    private static boolean isCompiledFunction(final DensityFunction function) {
        if (function == null) return false;
        for (Class<?> type = function.getClass(); type != null; type = type.getSuperclass()) {
            final String name = type.getName();
            // Superclasses are matched too; the name must contain both "c2me" and "Compiled",
            // case-sensitive.
            if (name.contains("c2me") && name.contains("Compiled")) return true;
        }
        return false;
    }

    /**
     * Looked up once at class load; null when no matching method exists.
     */
    private static final Method ORIGINAL_ROUTER = originalRouterAccessor();

    private static Method originalRouterAccessor() {
        try {
            return NoiseRouter.class.getMethod("c2me$getOriginalNoiseRouter");
        } catch (final NoSuchMethodException absent) {
            // Otherwise any public parameterless method returning a router whose name contains "original".
            for (final Method method : NoiseRouter.class.getMethods()) {
                if (
                    method.getParameterCount() == 0 &&
                        NoiseRouter.class.isAssignableFrom(method.getReturnType()) &&
                        method.getName().toLowerCase(Locale.ROOT).contains("original")
                ) {
                    // The first match in getMethods order wins, and that order is not specified.
                    return method;
                }
            }
            return null;
        }
    }

    /**
     * Toggles interpolation for this context's cells, resets the compiled trees' remembered results and sets
     * their refining mode to the opposite of {@code enabled}.
     */
    public void setInterpolationEnabled(final boolean enabled) {
        for (final LodCaches.CellInterpolated interpolator : this.interpolators) {
            interpolator.setEnabled(enabled);
        }
        // Results remembered under the other mode are dropped, so none of them is returned after
        // the switch.
        for (final CompiledField.Remembered memo : this.remembered) {
            memo.forget();
        }
        CompiledField.Node.setRefining(this.terrainDensity, !enabled);
        CompiledField.Node.setRefining(this.uncutTerrainDensity, !enabled);
        CompiledField.Node.setRefining(this.finalDensity, !enabled);
    }

    /** The terrain density when chosen and available, else the final density. */
    public DensityFunction densityFor(final SurfaceDensity choice) {
        // TERRAIN falls back to the final density when no terrain density was found.
        return choice == SurfaceDensity.TERRAIN && this.terrainDensity != null ? this.terrainDensity : this.finalDensity;
    }

    public boolean hasTerrainDensity() {
        return this.terrainDensity != null;
    }

    /** The uncut half of the terrain density, or null when there is none. */
    public DensityFunction uncutTerrainDensity() {
        return this.uncutTerrainDensity;
    }

    /** The noise settings' cell height. */
    public int preliminaryCellHeight() {
        return this.noiseSettings.m_189212_();
    }

    /**
     * The terrain half of final_density: the first argument of its min, reached through up to
     * MAX_SPLIT_DEPTH additions.
     */
    private static DensityFunction terrainOf(final NoiseRouter router) {
        // The final density is unwrapped first, so holders, LoD wrappers and markers around the
        // min or addition do not hide it.
        final DensityFunction terrain = terrainHalfOf(unwrap(router.f_209391_()), 0);
        if (terrain != null) return terrain;
        // No such split: fall back to the router's initial density with constant addends stripped.
        return withoutBias(unwrap(router.f_209390_()));
    }

    /** Strips constant addends from a chain of additions. */
    private static DensityFunction withoutBias(final DensityFunction density) {
        DensityFunction current = density;
        while (
            current instanceof final DensityFunctions.TwoArgumentSimpleFunction combined
                && combined.m_207119_() == DensityFunctions.TwoArgumentSimpleFunction.Type.ADD
        ) {
            // When both sides are constant, the left one is dropped and the right one kept. For
            // example, add(0.1, add(t, -0.2)) with constant addends becomes t.
            if (isConstant(combined.m_207185_())) current = unwrap(combined.m_207190_());
            else if (isConstant(combined.m_207190_())) current = unwrap(combined.m_207185_());
            else return current;
        }
        return current;
    }

    private static boolean isConstant(final DensityFunction function) {
        return function.m_207402_() == function.m_207401_();
    }

    private static DensityFunction terrainHalfOf(final DensityFunction node, final int depth) {
        // Depth starts at 0, so nodes down to depth 4 are examined: at most four additions are
        // followed.
        if (depth > MAX_SPLIT_DEPTH) return null;
        if (!(node instanceof final DensityFunctions.TwoArgumentSimpleFunction combined)) return null;
        return switch (combined.m_207119_()) {
            // The min's first argument is returned as is, without unwrapping.
            case MIN -> combined.m_207185_();
            // Only the first argument of an addition is followed.
            case ADD -> terrainHalfOf(unwrap(combined.m_207185_()), depth + 1);
            default -> null;
        };
    }

    /** Follows holders, LoD cache wrappers and markers down to the function they wrap. */
    private static DensityFunction unwrap(DensityFunction function) {
        while (true) {
            // Loops until the node is none of the three kinds, so nested wrappers of mixed kinds
            // are all removed.
            if (function instanceof final DensityFunctions.HolderHolder holder) function = holder.f_208636_().m_203334_();
            else if (function instanceof final LodCaches.Wrapping wrapping) function = wrapping.wrapped();
            else if (function instanceof final DensityFunctions.MarkerOrMarked marker) function = marker.m_207056_();
            else return function;
        }
    }

    // How many additions to follow when looking for the min split.
    private static final int MAX_SPLIT_DEPTH = 4;

    public int cellWidth() {
        return this.cellWidth;
    }

    private static final AtomicLong ISLAND_HITS = new AtomicLong();
    // Island field evaluations that missed the cache, counted for the summary.
    private static final AtomicLong ISLAND_MISSES = new AtomicLong();

    /** Share of island field lookups served from the cache, over all lookups so far. */
    public static String islandCacheSummary() {
        final long hits = ISLAND_HITS.get();
        final long lookups = hits + ISLAND_MISSES.get();
        // Math.max avoids dividing by zero before any lookup; the summary then reads 0.0% of 0.
        return String.format(
            "island field: %.1f%% of %d cached",
            100.0D * hits / Math.max(1L, lookups),
            lookups
        );
    }

    // Island field cache: 64 direct-mapped slots keyed by eight-block cell.
    private final MutableFunctionContext islandContext = new MutableFunctionContext();
    private final int[] islandCellX = new int[64];
    private final int[] islandCellZ = new int[64];
    private final double[] islandCellValue = new double[64];
    private final boolean[] islandCellValid = new boolean[64];

    /** The island field at (x, z); each eight-block cell keeps the value of the first block asked for in it. */
    public double islandValueAt(final int x, final int z) {
        // floorDiv keeps negative coordinates in the right cell: x = -1 is cell -1, not 0.
        final int cellX = Math.floorDiv(x, 8), cellZ = Math.floorDiv(z, 8);
        // Uses the low three bits of each cell coordinate: cell (3, 10) goes to slot 3 * 8 + 2 =
        // 26, and cells eight apart on either axis evict each other.
        final int slot = (cellX & 7) << 3 | (cellZ & 7);
        // The valid flag stops the initial zeros in slot 0 from passing as a cached cell (0, 0).
        if (this.islandCellX[slot] == cellX && this.islandCellZ[slot] == cellZ && this.islandCellValid[slot]) {
            ISLAND_HITS.incrementAndGet();
            return this.islandCellValue[slot];
        }
        // y is fixed at 0, so the cached value depends only on x and z.
        this.islandContext.set(x, 0, z);
        final double island = this.router.f_209387_().m_207386_(this.islandContext);
        this.islandCellX[slot] = cellX;
        this.islandCellZ[slot] = cellZ;
        this.islandCellValue[slot] = island;
        this.islandCellValid[slot] = true;
        ISLAND_MISSES.incrementAndGet();
        return island;
    }

    /**
     * Temperature and humidity at (x, z), sampled at the corner of their four-block cell and cached in 64
     * direct-mapped slots.
     */
    public double netherTemperature(final int x, final int z) {
        return this.climateTemperature[climateSlot(x, z)];
    }

    public double netherHumidity(final int x, final int z) {
        return this.climateHumidity[climateSlot(x, z)];
    }

    private int climateSlot(final int x, final int z) {
        // A shift right by 2 floors like floorDiv by 4: x = -5 gives cell -2, which is sampled at
        // block -8.
        final int cellX = x >> 2, cellZ = z >> 2;
        // Same slot layout as the island cache.
        final int slot = (cellX & 7) << 3 | (cellZ & 7);
        if (this.climateValid[slot] && this.climateCellX[slot] == cellX && this.climateCellZ[slot] == cellZ) {
            return slot;
        }
        // Sampled at the cell's corner block, so every block in the cell reads the same value.
        this.climateContext.set(cellX << 2, 0, cellZ << 2);
        // Both values fill the slot together, so one slot check serves both getters.
        this.climateTemperature[slot] = this.router.f_209384_().m_207386_(this.climateContext);
        this.climateHumidity[slot] = this.router.f_224392_().m_207386_(this.climateContext);
        this.climateCellX[slot] = cellX;
        this.climateCellZ[slot] = cellZ;
        this.climateValid[slot] = true;
        return slot;
    }

    private final MutableFunctionContext climateContext = new MutableFunctionContext();
    private final int[] climateCellX = new int[64];
    private final int[] climateCellZ = new int[64];
    private final double[] climateTemperature = new double[64];
    private final double[] climateHumidity = new double[64];
    private final boolean[] climateValid = new boolean[64];

    public NoiseRouter router() {
        return this.router;
    }

    public Climate.Sampler climateSampler() {
        return this.climateSampler;
    }

    public NoiseSettings noiseSettings() {
        return this.noiseSettings;
    }

    public int seaLevel() {
        return this.seaLevel;
    }
}
