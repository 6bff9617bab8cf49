package mobius.voxyseedgen.terrain;

import java.util.Arrays;

import net.minecraft.util.Mth;

/** Tree placement on a jittered grid: which cells hold a tree, which species it is, where it
 * stands and how tall, and whether a column lies under a canopy or on an ice plate. Every draw is
 * a pure hash of {@code (seed, gx, gz)} and a salt, so separately generated areas agree where
 * they meet. */
public final class TreeCover {
    /** Cell edge in blocks. */
    public static final int GRID = 5;

    private TreeCover() {}

    /** A ground's tree mix: density, weighted species and each species' surface-height band. */
    public record Rule(
        double treesPerChunk, TreeShape[] species, double[] cumulative,
        float maxReach, int[] lowest, int[] highest) {
        /** No zoning: the species grow at any surface height. */
        public static Rule of(double treesPerChunk, TreeShape[] species, double[] weights) {
            int[] lowest = new int[species.length];
            int[] highest = new int[species.length];
            Arrays.fill(lowest, ANY_HEIGHT_LOW);
            Arrays.fill(highest, ANY_HEIGHT_HIGH);
            return of(treesPerChunk, species, weights, lowest, highest);
        }

        /** Each species declares the surface-height band it grows in. A pick outside its band
         * grows nothing; the cell's presence draw is unchanged. {@code MIN_VALUE} /
         * {@code MAX_VALUE} open either end. */
        public static Rule of(
            double treesPerChunk,
            TreeShape[] species,
            double[] weights,
            int[] lowest,
            int[] highest) {
            // weights, lowest and highest run parallel to species. pickIndex returns positions in
            // weights, and grows indexes the band arrays by those positions.
            double total = 0;
            for (double weight : weights) total += weight;
            double[] cumulative = new double[weights.length];
            double running = 0;
            for (int i = 0; i < weights.length; i++) {
                // Weights are normalised, so they need not sum to 1. All-zero weights divide 0 by
                // 0 and fill the array with NaN, which no roll is below, so every pick lands on
                // the last species.
                running += weights[i] / total;
                cumulative[i] = running;
            }
            // The scan reaches the widest canopy plus a margin.
            float reach = 0f;
            boolean floating = false;
            for (TreeShape s : species) {
                reach = Math.max(reach, s.canopyRadius());
                floating |= s.floats();
            }
            Rule rule = new Rule(treesPerChunk, species, cumulative, reach + 2f, lowest, highest);
            if (floating) {
                // Only rules built here raise the ceiling. A Rule made through its record
                // constructor can hold floaters that the far-cell skips never account for, so
                // their distant cells may be dropped.
                floatingPresenceCeiling = Math.max(floatingPresenceCeiling, rule.cellProbability());
            }
            return rule;
        }

        public static Rule single(double treesPerChunk, TreeShape species) {
            return of(treesPerChunk, new TreeShape[] {species}, new double[] {1.0});
        }

        TreeShape pick(double roll) {
            return species[pickIndex(roll)];
        }

        int pickIndex(double roll) {
            for (int i = 0; i < cumulative.length; i++) {
                if (roll < cumulative[i]) return i;
            }
            // Rounding can leave the last cumulative just under 1; a roll above it still picks the
            // last species.
            return species.length - 1;
        }

        /** Whether the species at {@code index} grows on a surface at this height. */
        boolean grows(int index, int surfaceTop) {
            return surfaceTop >= lowest[index] && surfaceTop <= highest[index];
        }

        /** Chance that one cell holds a tree: the chunk's trees spread over its cells, capped. */
        double cellProbability() {
            // Each cell gets 25/256 of the chunk's trees. 8 trees a chunk gives 0.78. 10 would
            // give 0.98 and is capped at 0.9, so even dense ground leaves a tenth of cells empty.
            return Math.min(MAX_CELL_PROBABILITY, treesPerChunk * (CELL_AREA / CHUNK_AREA));
        }
    }

    /** The terrain the trees stand on. */
    public interface Ground {
        /** Surface height at (x, z), or {@link #NO_GROUND} when unknown. */
        int surfaceTopAt(int x, int z);

        int waterTop();

        /** The tree rule at (x, z), or null where nothing grows. */
        Rule rulesAt(int x, int z);

        /** Optional cache of resolved cells; null when the ground keeps none. */
        default Placements placements() {
            return null;
        }

        /** Optional per-tile canopy index; null when the ground keeps none. */
        default TileCanopies canopies() {
            return null;
        }
    }

    /** Highest cell probability of any rule holding a floating species. A far cell drawing at or
     * above it cannot hold a floater, so the scans skip it. Only ever rises. */
    private static volatile double floatingPresenceCeiling;

    /** Direct-mapped cache of resolved cells, 64 x 64 slots. */
    public static final class Placements {
        private static final int SLOTS = 64 * 64;
        private final Placement[] slots = new Placement[SLOTS];

        public Placements() {
            for (int i = 0; i < SLOTS; i++) slots[i] = new Placement();
        }

        Placement at(long seed, int gx, int gz, Ground ground) {
            // The low six bits of each coordinate pick one of 4096 slots, and the mask handles
            // negative coordinates. Cells 64 apart share a slot and evict each other, which the
            // coordinate check below catches.
            Placement slot = slots[(gx & 63) | ((gz & 63) << 6)];
            if (!slot.resolved || slot.gx != gx || slot.gz != gz)
                slot.resolve(seed, gx, gz, ground);
            return slot;
        }
    }

    /** One cell's placement, resolved in two stages: {@link #resolve} draws presence and species;
     * {@link #anchor} reads the surface only for cells that are actually needed. */
    static final class Placement {
        private int gx, gz;
        private boolean resolved;
        int centreX, centreZ;  // jittered centre
        boolean present;
        TreeShape species;
        private Rule rule;   // rulesAt's answer at the centre (may be null)
        private int picked;      // index into rule's species/cumulative
        private boolean anchored;

        boolean steep;       // stands nothing: no ground, too steep, or outside its height band
        int base;            // surface the tree stands on (at least the water top for floaters)
        TreeTemplate template; // null: procedural shape
        int rotation;
        int trunkTop;        // procedural: base + trunk height

        void resolve(long seed, int gx, int gz, Ground ground) {
            this.gx = gx;
            this.gz = gz;
            resolved = true;
            // A reused slot drops its previous anchor, so anchor() reads the surface afresh for
            // the new cell.
            anchored = false;
            centreX = gx * GRID + jitter(seed, gx, gz, SALT_JITTER_X);
            centreZ = gz * GRID + jitter(seed, gx, gz, SALT_JITTER_Z);
            rule = ground.rulesAt(centreX, centreZ);
            present = rule != null && hash01(seed, gx, gz, SALT_PRESENT) < rule.cellProbability();
            picked = present ? rule.pickIndex(hash01(seed, gx, gz, SALT_SPECIES)) : -1;
            species = present ? rule.species()[picked] : null;
        }

        /** The surface read, slope and band check, template pick and rotation. Idempotent. */
        void anchor(long seed, Ground ground) {
            if (anchored) return;
            anchored = true;
            int surface = ground.surfaceTopAt(centreX, centreZ);
            // Unknown ground only stands floaters.
            if (surface == NO_GROUND && !species.floats()) {
                steep = true;
                return;
            }
            // A floater stands on the water and ignores slope; everything else needs flat enough land.
            if (species.floats()) {
                // With NO_GROUND the surface is Integer.MIN_VALUE, so the floater sits on the
                // water top. The band check below then uses that base.
                base = Math.max(surface, ground.waterTop());
                steep = false;
            } else {
                base = surface;
                steep = tooSteep(ground, centreX, centreZ, surface);
            }
            steep |= !rule.grows(picked, base);
            TreeTemplates.Set captures = species.captures();
            if (captures != null) {
                template = captures.pick(hash01(seed, gx, gz, SALT_VARIANT));
                // hash01 stays below 1, so rotation is 0..3.
                rotation = (int) (hash01(seed, gx, gz, SALT_ROTATION) * 4);
            } else {
                template = null;
                // Only procedural trees draw a height. Template cells leave trunkTop unset, and
                // offer ignores it when a template is given.
                trunkTop = base + species.trunkHeightFor((float) hash01(seed, gx, gz, SALT_HEIGHT));
            }
        }
    }

    /** Per-tile index of the trees standing over each column, built on the first query of a tile.
     * Each column keeps its trees as a linked list in the cell order the loose scan visits, so
     * ties between equal tops resolve the same way either path. */
    public static final class TileCanopies {
        private int originX, originZ, width;
        private boolean inTile;
        private boolean built;
        private int[] first = new int[0];
        private int[] last = new int[0];
        private Placement[] trees = new Placement[4096];
        private int[] next = new int[4096];
        private int entries;

        public void beginTile(int originX, int originZ, int width) {
            this.originX = originX;
            this.originZ = originZ;
            this.width = width;
            this.inTile = true;
            this.built = false;
        }

        public void endTile() { inTile = false; }

        boolean covers(int x, int z) {
            return inTile && x >= originX && x < originX + width
                && z >= originZ && z < originZ + width;
        }

        /** Offers this column's indexed trees to {@code out}; true once present. */
        boolean offerAll(
            long seed, Ground ground, Canopy out, int x, int z, int reach, boolean placedExactly) {
            if (!built) build(seed, ground);
            for (int id = first[(z - originZ) * width + x - originX]; id >= 0; id = next[id]) {
                Placement cell = trees[id];
                // Same gates as the loose scan: within reach, only floaters past 10 blocks.
                float nearSq = nearest(x, z, cell.gx, cell.gz);
                if (nearSq > (float) reach * reach) continue;
                if (nearSq > 100f && !cell.species.floats()) continue;
                if (placedExactly && cell.species.floats()) continue;
                offer(out, cell.species, cell.template, cell.rotation, cell.base, cell.trunkTop,
                    x, z, cell.centreX, cell.centreZ);
            }
            return out.present;
        }

        private void build(long seed, Ground ground) {
            built = true;
            int neededColumns = width * width;
            if (first.length < neededColumns) {
                first = new int[neededColumns];
                last = new int[neededColumns];
            }
            // Only the first width * width entries are in use. last needs no reset because a
            // column's entry is read only after first has been set for it.
            Arrays.fill(first, 0, neededColumns, -1);
            entries = 0;
            Placements placements = ground.placements();
            // The index must hold every tree whose template can reach the tile, and never less
            // than the land-tree reach.
            int maxReach = Math.max(SEARCH_REACH, widestFloatingReach());
            int margin = maxReach + 2;
            int minGx = Math.floorDiv(originX - margin, GRID);
            int maxGx = Math.floorDiv(originX + width - 1 + margin, GRID);
            int minGz = Math.floorDiv(originZ - margin, GRID);
            int maxGz = Math.floorDiv(originZ + width - 1 + margin, GRID);
            for (int gridZ = minGz; gridZ <= maxGz; gridZ++) {
                for (int gridX = minGx; gridX <= maxGx; gridX++) {
                    // A tree near the tile matters even when its centre falls outside it.
                    float nearSq = nearest(
                        Mth.m_14045_(gridX * GRID, originX, originX + width - 1),
                        Mth.m_14045_(gridZ * GRID, originZ, originZ + width - 1), gridX, gridZ);
                    if (nearSq > (float) maxReach * maxReach)
                        continue;
                    // 100 is SEARCH_REACH squared. Beyond it only floaters reach, so such cells
                    // face the floating ceiling before the cache is touched.
                    boolean floaterOnly = nearSq > 100f;
                    if (floaterOnly && hash01(seed, gridX, gridZ, SALT_PRESENT) >= floatingPresenceCeiling)
                        continue;
                    Placement cell = placements.at(seed, gridX, gridZ, ground);
                    if (!cell.present || (floaterOnly && !cell.species.floats()))
                        continue;
                    cell.anchor(seed, ground);
                    if (cell.steep)
                        continue;
                    cover(cell, gridX, gridZ, maxReach);
                }
            }
        }

        private void cover(Placement tree, int gridX, int gridZ, int maxReach) {
            // A template's own radius bounds its drawn columns. A procedural canopy gets one block
            // over its rounded-up radius.
            int span = tree.template != null
                ? tree.template.maxRadius() : (int) Math.ceil(tree.species.canopyRadius()) + 1;
            // Land trees are recorded only within the land reach that offerAll and the loose scan
            // also enforce. Floaters are recorded within the full reach.
            int trunkBound = tree.species.floats() ? maxReach : SEARCH_REACH;
            int recordMargin = trunkBound + 2;
            int minX = Math.max(Math.max(tree.centreX - span, gridX * GRID - recordMargin), originX);
            int maxX = Math.min(Math.min(tree.centreX + span, gridX * GRID + recordMargin), originX + width - 1);
            int minZ = Math.max(Math.max(tree.centreZ - span, gridZ * GRID - recordMargin), originZ);
            int maxZ = Math.min(Math.min(tree.centreZ + span, gridZ * GRID + recordMargin), originZ + width - 1);
            for (int z = minZ; z <= maxZ; z++)
                for (int x = minX; x <= maxX; x++) {
                    if (nearest(x, z, gridX, gridZ) > (float) trunkBound * trunkBound) continue;
                    if (standsOver(tree, x, z)) add(x, z, tree);
                }
        }

        private void add(int x, int z, Placement tree) {
            if (entries == trees.length) {
                // The arrays double from 4096 when full. Earlier entries keep their ids, so the
                // next links stay valid.
                trees = Arrays.copyOf(trees, entries * 2);
                next = Arrays.copyOf(next, entries * 2);
            }
            int column = (z - originZ) * width + x - originX;
            trees[entries] = tree;
            next[entries] = -1;
            if (first[column] < 0) first[column] = entries;
            else next[last[column]] = entries;
            last[column] = entries;
            entries++;
        }

        /** Squared distance from the column to the nearest point a cell's jittered centre can
         * take (within 2 blocks of the cell origin on each axis). */
        private static float nearest(int colX, int colZ, int gridX, int gridZ) {
            float relX = Math.max(0, Math.abs(colX - gridX * GRID) - JITTER);
            float relZ = Math.max(0, Math.abs(colZ - gridZ * GRID) - JITTER);
            return relX * relX + relZ * relZ;
        }

        /** Whether the tree draws anything over this exact column. */
        private static boolean standsOver(Placement tree, int x, int z) {
            if (tree.template != null)
                return tree.template.columnAt(tree.rotation, x - tree.centreX, z - tree.centreZ) != null;
            float dx = x - tree.centreX;
            float dz = z - tree.centreZ;
            float dist = (float) Math.sqrt(dx * dx + dz * dz);
            float canopyTop = tree.species.canopyTopAt(dist);
            boolean trunk = dist < 0.75f;
            return !(canopyTop < 0f) || trunk;
        }
    }

    /** The caller's reusable record of a column's standing tree. {@code present} false means the
     * other fields are meaningless. */
    public static final class Canopy {
        public TreeShape species;
        public boolean present;
        /** The trunk itself stands in this column. */
        public boolean trunk;
        public int trunkTop;    // base + trunk height
        public int leafBottom;  // trunkTop + canopy bottom
        public int leafTop;
        /** Template column (null for procedural shapes). */
        public TreeTemplate.Column template;
        public int templateBase; // absolute y of the template's y=0

        private Rule lastFloatingRule;
        private int lastFloatingRadius;

        /** Memo of {@link TreeCover#floatingRadius} for the last rule asked. */
        int floatingRadiusOf(Rule rule) {
            // Rules are compared by identity. The initial null rule agrees with
            // floatingRadius(null), which is 0.
            if (rule != lastFloatingRule) {
                lastFloatingRadius = TreeCover.floatingRadius(rule);
                lastFloatingRule = rule;
            }
            return lastFloatingRadius;
        }

        /** Direct-mapped memo of each cell's plate extension, keyed by cell and rule. */
        private static final int PLATE_SLOTS = 1024;
        private final long[] plateCells = new long[PLATE_SLOTS];
        private final Rule[] plateRules = new Rule[PLATE_SLOTS];
        private final int[] plateExtensions = new int[PLATE_SLOTS];

        int plateExtension(long seed, int gx, int gz, Rule rule) {
            // gz is masked so that its sign does not spill into gx's upper half.
            long cell = ((long) gx << 32) | (gz & 0xffffffffL);
            // The multiply spreads the packed cell over all 64 bits and the shift keeps the top
            // 10, giving slots 0..1023. PLATE_SLOTS must stay 1024 unless the shift changes with
            // it.
            int slot = (int) ((cell * 0x9E3779B97F4A7C15L) >>> 54);
            if (plateRules[slot] != rule || plateCells[slot] != cell) {
                plateCells[slot] = cell;
                plateRules[slot] = rule;
                plateExtensions[slot] = TreeCover.plateExtension(seed, gx, gz, rule);
            }
            return plateExtensions[slot];
        }

        /**
         * Only the flags and references are reset. The numeric fields keep old values, which a
         * false present makes meaningless.
         */
        void clear() { present = false; trunk = false; species = null; template = null; }

        /** The highest drawn block. */
        int top() { return template != null ? templateBase + template.top() : leafTop; }
    }

    /** Samples the standing tree column at (x, z) and fills {@code out}; true when present. */
    public static boolean sample(
        long seed, int x, int z, int surface, Rule rule, Ground ground, Canopy out) {
        return sample(seed, x, z, surface, rule, ground, out, false);
    }

    /** As above. With {@code placedExactly}, floating trees are not offered and the floating
     * reach is not searched. */
    public static boolean sample(
        long seed, int x, int z, int surface, Rule rule, Ground ground, Canopy out,
        boolean placedExactly) {
        out.clear();
        // Without ground every tree stands on the given surface, with no slope check, no water top
        // and no cache.
        if (ground == null) return sampleWithin(
            seed, x, z, surface, rule, null, out, 0, placedExactly);
        int floatingReach = placedExactly ? 0 : out.floatingRadiusOf(rule);
        // This adds two blocks of margin over the template radius, or gives no floating reach when
        // nothing floats.
        floatingReach = floatingReach > 0 ? floatingReach + 2 : 0;
        // Columns inside a built tile answer from its index; sampled columns are checked
        // against the loose scan.
        TileCanopies tile = ground.canopies();
        if (tile != null && tile.covers(x, z)) {
            boolean tiled = tile.offerAll(seed, ground, out, x, z, Math.max(SEARCH_REACH, floatingReach),
                placedExactly);
            // The comparison fills its own Canopy, so out keeps the tiled answer.
            if (TreeCheck.sampleThisColumn()) {
                Canopy truth = TreeCheck.searched();
                truth.clear();
                sampleWithin(seed, x, z, surface, null, ground, truth, floatingReach, placedExactly);
                TreeCheck.record(x, z, out, truth);
            }
            return tiled;
        }
        return sampleWithin(seed, x, z, surface, null, ground, out, floatingReach, placedExactly);
    }

    /** Offers the built templates of the given feature sites over (x, z), keeping the highest top. */
    public static void coverFromSites(
        long seed, int x, int z, FeatureSites.Sites sites,
        Ground ground, int surface, Canopy out) {
        if (sites == null || sites.isEmpty()) return;
        for (int i = 0; i < sites.count(); i++) {
            TreeTemplate compact = sites.built(i);
            if (compact == null) continue;
            int relX = x - sites.x(i);
            int relZ = z - sites.z(i);
            TreeTemplate.Column column = compact.columnAt(0, relX, relZ);
            // && binds tighter than ||. A missing column is skipped, and so is one no higher than
            // the tree already held, so the first of equal tops wins.
            if (column == null || out.present && column.top() <= out.top()) continue;
            out.present = true;
            out.species = sites.species(i);
            out.template = column;
            out.templateBase = 0;
        }
    }

    /** Whether (x, z) lies on the ice plate of any floating site. */
    public static boolean nearIcebergSite(
        long seed, int x, int z, Rule rule, FeatureSites.Sites sites) {
        if (rule == null || sites == null || sites.isEmpty()) return false;
        int reach = (int) Math.ceil(rule.maxReach()) + 2;
        for (int i = 0; i < sites.count(); i++) {
            TreeShape shape = sites.species(i);
            if (!shape.floats()) continue;
            int cellX = sites.x(i);
            int cellZ = sites.z(i);
            int relX = x - cellX;
            int relZ = z - cellZ;
            int extension = plateExtension(seed, cellX, cellZ, rule, shape);
            if (relX * relX + relZ * relZ > plateRadiusSquared(
                    seed, cellX, cellZ, x, z, relX, relZ, reach, extension)) continue;
            return true;
        }
        return false;
    }

    /** Widest diagonal template radius of any floating species plus a margin; 0 when none floats. */
    private static int widestFloatingReach() {
        int widest = 0;
        for (TreeSpecies s : TreeSpecies.values())
            if (s.floats())
                widest = Math.max(widest, (int) Math.ceil(
                    TreeTemplates.maxRadiusOf(s) * Math.sqrt(2)));
        return widest > 0 ? widest + 2 : 0;
    }

    /** Widest diagonal template radius among the rule's floating species; 0 when none floats. */
    private static int floatingRadius(Rule rule) {
        if (rule == null) return 0;
        int widest = 0;
        for (TreeShape s : rule.species()) {
            TreeTemplates.Set captured = s.captures();
            if (s.floats() && captured != null)
                widest = Math.max(widest, (int) Math.ceil(
                    captured.maxRadius() * Math.sqrt(2)));
        }
        return widest;
    }

    /** Scans the cells around (x, z) and offers every tree standing over the column. One draw per
     * cell decides presence and species. */
    private static boolean sampleWithin(
        long seed,
        int x,
        int z,
        int surface,
        Rule columnRule,
        Ground ground,
        Canopy out,
        int floatingReach,
        boolean placedExactly) {
        if (columnRule == null && ground == null) return false;
        int nearReach = columnRule != null ? (int) Math.ceil(columnRule.maxReach()) : SEARCH_REACH;
        int reach = Math.max(nearReach, floatingReach);
        // Cells needed each way are the reach plus the 2-block jitter, rounded up to whole cells.
        // Reach 10 gives (12 + 4) / 5 = 3, a 7 x 7 scan. The minimum of 1 keeps the eight
        // neighbours even at reach 0.
        int searchCells = Math.max(1, (reach + JITTER + GRID - 1) / GRID);
        int cellX = Math.floorDiv(x, GRID);
        int cellZ = Math.floorDiv(z, GRID);
        // The pooled cache resolves cells with rulesAt, so a fixed column rule bypasses it and
        // every cell is drawn here.
        Placements pooled = columnRule == null ? ground.placements() : null;
        for (int dz = -searchCells; dz <= searchCells; dz++) {
            for (int dx = -searchCells; dx <= searchCells; dx++) {
                int gx = cellX + dx, gz = cellZ + dz;
                float relaxX = Math.max(0, Math.abs(x - gx * GRID) - JITTER);
                float relaxZ = Math.max(0, Math.abs(z - gz * GRID) - JITTER);
                float spanSq = relaxX * relaxX + relaxZ * relaxZ;
                if (spanSq > (float) reach * reach) continue;
                // Beyond the near reach only floaters can still stand over this column.
                boolean floaterOnly = spanSq > (float) nearReach * nearReach;
                // This is checked before rulesAt or the cache, so a far cell that cannot hold a
                // floater costs one hash.
                if (floaterOnly && hash01(seed, gx, gz, SALT_PRESENT) >= floatingPresenceCeiling)
                    continue;
                if (pooled != null) {
                    Placement cell = pooled.at(seed, gx, gz, ground);
                    if (!cell.present || (floaterOnly && !cell.species.floats())) continue;
                    if (placedExactly && cell.species.floats()) continue;
                    cell.anchor(seed, ground);
                    if (cell.steep) continue;
                    offer(out, cell.species, cell.template, cell.rotation, cell.base, cell.trunkTop,
                        x, z, cell.centreX, cell.centreZ);
                    continue;
                }
                int ox = gx * GRID + jitter(seed, gx, gz, SALT_JITTER_X);
                int oz = gz * GRID + jitter(seed, gx, gz, SALT_JITTER_Z);
                Rule rule = columnRule != null ? columnRule : ground.rulesAt(ox, oz);
                if (rule == null) continue;
                if (hash01(seed, gx, gz, SALT_PRESENT) >= rule.cellProbability()) continue;
                int picked = rule.pickIndex(hash01(seed, gx, gz, SALT_SPECIES));
                TreeShape species = rule.species()[picked];
                if (floaterOnly && !species.floats()) continue;
                if (placedExactly && species.floats()) continue;
                float tdx = x - ox;
                float tdz = z - oz;
                float dist = (float) Math.sqrt(tdx * tdx + tdz * tdz);
                int base = ground != null ? ground.surfaceTopAt(ox, oz) : surface;
                // Unknown ground only stands floaters.
                if (base == NO_GROUND && !species.floats()) continue;
                // Floaters stand on the water; land trees need flat enough ground.
                if (ground != null && species.floats()) base = Math.max(base, ground.waterTop());
                else if (ground != null && tooSteep(ground, ox, oz, base)) continue;
                if (!rule.grows(picked, base)) continue;
                TreeTemplates.Set captures = species.captures();
                if (captures != null) {
                    TreeTemplate template = captures.pick(hash01(seed, gx, gz, SALT_VARIANT));
                    int rotation = (int) (hash01(seed, gx, gz, SALT_ROTATION) * 4);
                    TreeTemplate.Column column = template.columnAt(rotation, x - ox, z - oz);
                    if (column == null) continue;
                    // Measured from the sunken base, as the held tree's top is.
                    int top = base - species.sinkDepth() + column.top();
                    // Only a strictly higher top replaces the held one, so the first of equal tops
                    // stays, as in offer.
                    if (!out.present || top > out.top()) {
                        out.present = true;
                        out.species = species;
                        out.template = column;
                        out.templateBase = base - species.sinkDepth();
                    }
                    continue;
                }
                float vertical = species.canopyTopAt(dist);
                if (vertical < 0f && dist >= 0.75f) continue;
                // Columns are whole blocks, so only the centre column, at distance 0, counts as
                // trunk.
                boolean trunk = dist < 0.75f;
                int trunkTop = base + species.trunkHeightFor((float) hash01(seed, gx, gz, SALT_HEIGHT));
                int leafTop = trunkTop + Math.round(Math.max(vertical, 0f));
                if (!out.present || leafTop > out.leafTop) {
                    out.present = true;
                    out.species = species;
                    out.trunk = trunk;
                    out.trunkTop = trunkTop;
                    out.leafBottom = trunkTop + Math.round(species.canopyBottomAt(dist));
                    out.leafTop = leafTop;
                }
            }
        }
        return out.present;
    }

    /** Offers one resolved tree over one column, keeping the higher top. */
    private static void offer(
        Canopy out, TreeShape species, TreeTemplate template, int rotation,
        int base, int trunkTop, int x, int z, int centreX, int centreZ) {
        if (template != null) {
            TreeTemplate.Column column = template.columnAt(rotation, x - centreX, z - centreZ);
            if (column == null) return;
            int top = base - species.sinkDepth() + column.top();
            if (out.present && top <= out.top()) return;
            out.present = true;
            out.species = species;
            out.template = column;
            out.templateBase = base - species.sinkDepth();
            return;
        }
        float dx = x - centreX;
        float dz = z - centreZ;
        float dist = (float) Math.sqrt(dx * dx + dz * dz);
        float vertical = species.canopyTopAt(dist);
        // As in the loose scan, only the centre column is closer than 0.75 and counts as trunk.
        boolean trunk = dist < 0.75f;
        if (vertical < 0f && !trunk) return;
        int leafTop = trunkTop + Math.round(Math.max(vertical, 0f));
        if (out.present && leafTop <= out.leafTop) return;
        out.present = true;
        out.species = species;
        out.trunk = trunk;
        out.trunkTop = trunkTop;
        out.leafBottom = trunkTop + Math.round(species.canopyBottomAt(dist));
        out.leafTop = leafTop;
    }

    /**
     * hash01 * 5 truncates to 0..4 before the shift. For example, a draw of 0.99 gives 4 - 2 = +2.
     */
    private static int jitter(long seed, int gx, int gz, long salt) {
        // Offset of -2..2 blocks from the cell origin.
        return (int) (hash01(seed, gx, gz, salt) * GRID) - JITTER;
    }

    /** Whether (x, z) lies on the ice plate of any floating cell under {@code rule}. Sampled
     * columns also run the unbounded test for comparison. */
    public static boolean nearIceberg(long seed, int x, int z, Rule rule, Canopy near) {
        boolean onPlate = nearIceberg(seed, x, z, rule, near, true);
        if (TreeCheck.sampleThisColumn()) {
            TreeCheck.recordIce(x, z, onPlate, nearIceberg(seed, x, z, rule, near, false));
        }
        return onPlate;
    }

    private static boolean nearIceberg(long seed, int x, int z, Rule rule, Canopy near, boolean fast) {
        if (rule == null) return false;
        int maxReach = (int) Math.ceil(rule.maxReach()) + 2;
        // The farthest a plate can reach: longest lobe, widest template extension and full fringe.
        int domeGap = Math.max(0, floatingRadius(rule) + 2 - (int) Math.ceil(rule.maxReach()));
        // Worked: a rule reach of 6 gives maxReach 8. Then 8 * 1.55 + 7 = 19.4, which rounds up to
        // 20 with no dome gap. With 2 blocks of jitter over 5-block cells that searches 5 cells
        // each way, 11 x 11 in all.
        int quickReach = (int) Math.ceil(maxReach * PLATE_LOBE_MAX + domeGap + ICE_SHEET_FRINGE);
        int searchCells = Math.max(1, (quickReach + JITTER + GRID - 1) / GRID);
        int cellX = Math.floorDiv(x, GRID);
        int cellZ = Math.floorDiv(z, GRID);
        double cellProbability = rule.cellProbability();
        for (int dz = -searchCells; dz <= searchCells; dz++) {
            for (int dx = -searchCells; dx <= searchCells; dx++) {
                int gx = cellX + dx, gz = cellZ + dz;
                // Every cell is drawn against the column's rule, not the rule of the ground under
                // that cell.
                if (hash01(seed, gx, gz, SALT_PRESENT) >= cellProbability) continue;
                int ox = gx * GRID + jitter(seed, gx, gz, SALT_JITTER_X);
                int oz = gz * GRID + jitter(seed, gx, gz, SALT_JITTER_Z);
                int kx = x - ox, kz = z - oz;
                int distSq = kx * kx + kz * kz;
                // The fast path reads the extension through the caller's memo. The unbounded test
                // computes it afresh, so the two answers can be compared.
                int extension = fast ? near.plateExtension(seed, gx, gz, rule) : plateExtension(seed, gx, gz, rule);
                if (fast) {
                    // Outside the largest possible plate: reject without the exact test.
                    double maxLobe = maxReach * PLATE_LOBE_MAX + extension + ICE_SHEET_FRINGE;
                    // Ice coverage spans about -0.225 to 1.225, so the fringe moves the radius by
                    // under 5.1 blocks either way. Using the full ICE_SHEET_FRINGE here and below
                    // keeps both shortcuts conservative.
                    if (distSq > maxLobe * maxLobe) continue;
                    // Inside the smallest possible plate: accept without the exact test.
                    double insideLobe = maxReach * PLATE_LOBE_MIN + extension - ICE_SHEET_FRINGE;
                    // A non-positive inner bound accepts nothing early; such columns still get the
                    // exact test.
                    if (insideLobe > 0 && distSq <= insideLobe * insideLobe) return true;
                }
                if (distSq <= plateRadiusSquared(
                        seed, gx, gz, x, z, kx, kz, maxReach, extension)) return true;
            }
        }
        return false;
    }

    /** Squared plate radius along the column's direction: the two nearest lobes blended by
     * smoothstep, plus the extension, shifted by the ice coverage at the column. */
    private static double plateRadiusSquared(
        long seed, int gx, int gz, int x, int z, int kx, int kz, int maxRadius, int extension) {
        // atan2 plus pi maps the direction to 0..2pi. At exactly 2pi the index is 7, which
        // plateLobe wraps to lobe 0.
        double theta = Math.atan2(kz, kx) + Math.PI; // 0..2pi
        double pos = theta / (2.0 * Math.PI) * PLATE_LOBES;
        int index = (int) Math.floor(pos);
        double frac = smoothstep(pos - index);
        double here = plateLobe(seed, gx, gz, index);
        // index + 1 wraps the same way, so the last lobe blends into the first and the outline
        // closes.
        double next = plateLobe(seed, gx, gz, index + 1);
        double radius = maxRadius * (here + (next - here) * frac) + extension;
        radius += (iceCoverage(seed, x, z) - 0.5) * ICE_SHEET_FRINGE;
        // A radius pulled to zero or below covers nothing. Squaring a negative radius would turn
        // it back into a positive reach.
        return radius <= 0 ? 0 : radius * radius;
    }

    /** How far the cell's picked template reaches past the rule's own reach. */
    private static int plateExtension(long seed, int gx, int gz, Rule rule) {
        return plateExtension(seed, gx, gz, rule, rule.pick(hash01(seed, gx, gz, SALT_SPECIES)));
    }

    private static int plateExtension(long seed, int gx, int gz, Rule rule, TreeShape berg) {
        TreeTemplates.Set captures = berg.captures();
        if (captures == null) return 0;
        TreeTemplate template = captures.pick(hash01(seed, gx, gz, SALT_VARIANT));
        return Math.max(0, template.maxRadius() + 2 - (int) Math.ceil(rule.maxReach()));
    }

    /** The cell's radius factor for lobe {@code index} (taken mod the lobe count), uniform in
     * [PLATE_LOBE_MIN, PLATE_LOBE_MAX). */
    private static double plateLobe(long seed, int gx, int gz, int index) {
        int k = Math.floorMod(index, PLATE_LOBES);
        // gx * PLATE_LOBES + k is distinct for every (cell, lobe) pair because k < PLATE_LOBES, so
        // each lobe gets its own draw.
        double h = hash01(seed, gx * PLATE_LOBES + k, gz, SALT_PLATE_LOBE);
        return PLATE_LOBE_MIN + h * (PLATE_LOBE_MAX - PLATE_LOBE_MIN);
    }

    /** Whether the column freezes at the given chance: always at >= 1, never at <= 0, otherwise
     * where the ice coverage falls below it. */
    public static boolean frozen(long seed, int x, int z, float probability) {
        // Coverage can rise above 1 or fall below 0. Without these two checks, a probability of
        // exactly 1 would still leave some columns open.
        if (probability >= 1f) return true;
        if (probability <= 0f) return false;
        return iceCoverage(seed, x, z) < probability;
    }

    /** Kelp height at the column, 0 for none: a patch draw, a per-column draw, then a height
     * squared toward short stems. */
    public static int kelpHeight(long seed, int x, int z, int maxHeight) {
        int patchX = Math.floorDiv(x, KELP_PATCH_SIZE);
        int patchZ = Math.floorDiv(z, KELP_PATCH_SIZE);
        if (hash01(seed, patchX, patchZ, SALT_KELP_PATCH) >= KELP_PATCH_CHANCE) return 0;
        if (hash01(seed, x, z, SALT_KELP) >= KELP_DENSITY_IN_PATCH) return 0;
        double sample = hash01(seed, x, z, SALT_KELP_HEIGHT);
        // Squaring skews toward short stems: a draw of 0.5 gives a quarter of maxHeight. The floor
        // of 1 means a column that passes both draws always has kelp, even when maxHeight is 0.
        return Math.max(1, (int) (sample * sample * maxHeight));
    }

    /** True when the ground around the centre drops too far, or any neighbour is unknown. */
    private static boolean tooSteep(Ground ground, int x, int z, int centre) {
        int west = ground.surfaceTopAt(x - STEEP_SPAN, z);
        int east = ground.surfaceTopAt(x + STEEP_SPAN, z);
        int north = ground.surfaceTopAt(x, z - STEEP_SPAN);
        int south = ground.surfaceTopAt(x, z + STEEP_SPAN);
        if (west == NO_GROUND || east == NO_GROUND || north == NO_GROUND || south == NO_GROUND)
            return true;
        int low = Math.min(Math.min(west, east), Math.min(north, south));
        int high = Math.max(Math.max(west, east), Math.max(north, south));
        // All five heights count, the centre included. West 64, east 70 and centre 72 span 8,
        // which is too steep; a spread of exactly 7 passes.
        return Math.max(high, centre) - Math.min(low, centre) > MAX_SLOPE_DROP;
    }

    /** Broad floe noise roughened by a finer fringe noise. */
    private static double iceCoverage(long seed, int x, int z) {
        double sheet = smoothNoise01(seed, x, z, FLOE_SIZE, SALT_FROZEN);
        double fringe = smoothNoise01(seed, x, z, FLOE_FRINGE_SIZE, SALT_FROZEN_FRINGE);
        return sheet + (fringe - 0.5) * FLOE_FRINGE_STRENGTH;
    }

    /** Smooth value noise in [0,1): a bilinear lattice at {@code period} blocks,
     * smoothstep-interpolated so neighbouring cells blend. */
    private static double smoothNoise01(long seed, int x, int z, int period, long salt) {
        int cellX = Math.floorDiv(x, period);
        int cellZ = Math.floorDiv(z, period);
        // floorDiv keeps the fraction in [0,1) for negative x too. x = -3 at period 34 lies in
        // cell -1 at fraction 31/34.
        double tx = smoothstep(((double) x - (double) cellX * period) / period);
        double tz = smoothstep(((double) z - (double) cellZ * period) / period);
        double c00 = hash01(seed, cellX, cellZ, salt);
        double c10 = hash01(seed, cellX + 1, cellZ, salt);
        double c01 = hash01(seed, cellX, cellZ + 1, salt);
        double c11 = hash01(seed, cellX + 1, cellZ + 1, salt);
        double top = c00 + (c10 - c00) * tx;
        double bottom = c01 + (c11 - c01) * tx;
        return top + (bottom - top) * tz;
    }

    private static double smoothstep(double t) {
        return t * t * (3.0 - 2.0 * t);
    }

    /** Deterministic hash of (seed, gx, gz, salt) to [0,1). */
    private static double hash01(long seed, int gx, int gz, long salt) {
        long h = seed * -7046029254386353131L + salt;
        h ^= gx * -4417276706812531889L;
        h ^= gz * 1609587929392839161L;
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        return (h >>> 11) * 1.1102230246251565e-16;
    }

    private static final double CHUNK_AREA = 256.0;
    private static final double CELL_AREA = 25.0;
    private static final double MAX_CELL_PROBABILITY = 0.9;

    /** Distance of the slope probes from the centre, and the largest drop they allow. */
    private static final int STEEP_SPAN = 3;
    private static final int MAX_SLOPE_DROP = 7;

    private static final int KELP_PATCH_SIZE = 40;
    private static final double KELP_PATCH_CHANCE = 0.62;
    private static final double KELP_DENSITY_IN_PATCH = 0.16;
    private static final long SALT_KELP_PATCH = -4417276706812531889L;
    private static final long SALT_KELP = 1609587929392839161L;
    private static final long SALT_KELP_HEIGHT = 2870177450012600261L;

    private static final int ICE_SHEET_MARGIN = 2;

    private static final int FLOE_SIZE = 34;

    private static final int FLOE_FRINGE_SIZE = 5;

    private static final double FLOE_FRINGE_STRENGTH = 0.45;

    private static final double ICE_SHEET_FRINGE = 7.0;

    private static final int PLATE_LOBES = 7;

    /** Range of the per-lobe radius factor. */
    private static final double PLATE_LOBE_MIN = 0.45;
    private static final double PLATE_LOBE_MAX = 1.55;

    private static final long SALT_PLATE_LOBE = -6752110988234923001L;
    private static final long SALT_FROZEN_FRINGE = -7723592293110705685L;
    private static final long SALT_FROZEN = -7046029254386353131L;

    /** Largest jitter of a cell centre from its origin, per axis. */
    private static final int JITTER = 2;
    private static final long SALT_JITTER_X = 81;
    private static final long SALT_JITTER_Z = 113;

    /** The scan reach for non-floating trees, in blocks. */
    private static final int SEARCH_REACH = 10;

    private static final long SALT_PRESENT = 7;

    private static final long SALT_SPECIES = 19;
    private static final long SALT_HEIGHT = 41;
    /** The captured-template draws: variant pick and horizontal rotation. */
    private static final long SALT_VARIANT = 2685821657736338717L;
    private static final long SALT_ROTATION = -8161530843051276573L;

    /** Open ends of a species' height band. */
    private static final int ANY_HEIGHT_LOW = Integer.MIN_VALUE;
    private static final int ANY_HEIGHT_HIGH = Integer.MAX_VALUE;

    /** Surface height reported for unknown ground: only floaters stand there. */
    public static final int NO_GROUND = Integer.MIN_VALUE;
}
