/*
 * Turns the world's surface rule into small per-biome decision trees that can be evaluated without
 * a chunk. read() encodes the world's rule and vanilla's to JSON, prunes each down to one biome's
 * branch with forBiome and testFor, skips biomes whose branch matches vanilla's, and builds the
 * rest into Node and Test trees through Reader, sharing one Rule between equal branches. The
 * result is published as one immutable map that covers() and ruleFor() consult. Rule.blockAt and
 * Rule.cover then walk a tree at a spot, using a per-thread Probe that caches the column's noise
 * values.
 */
package mobius.voxyseedgen.terrain;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import mobius.voxyseedgen.VoxySeedGen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Surface blocks read from the world's own surface rule, one rule per biome that the world's rule
 * treats differently from vanilla's, so the hand-written {@link SurfaceBlocks} table is only used
 * where it is right.
 */
public final class BiomeSurfaces {
    /**
     * Replaced as a whole by read() and never changed in place once published, so a reader sees
     * either the old map or the new one.
     */
    private static volatile Map<ResourceKey<Biome>, Rule> rules = Map.of();

    /** Each thread's evaluation scratch; the rules themselves are immutable and shared. */
    private static final ThreadLocal<Probe> PROBES = ThreadLocal.withInitial(Probe::new);

    private BiomeSurfaces() {
    }

    /**
     * Covered exactly when ruleFor gives a rule, since read() never stores a null rule in the map.
     */
    public static boolean covers(final Holder<Biome> biome) {
        // A holder with no key counts as not covered.
        return biome.m_203543_().map(rules::containsKey).orElse(false);
    }

    /** The biome's own surface rule, or {@code null} for one the hand table draws. */
    public static Rule ruleFor(final Holder<Biome> biome) {
        return biome.m_203543_().map(rules::get).orElse(null);
    }

    /**
     * Reads the world's surface rule for the biomes of one dimension. A biome is covered when its
     * branch of the world's rule differs from its branch of {@code vanillaRule}, and every biome
     * is when {@code vanillaRule} is {@code null}.
     */
    public static void read(final RegistryAccess access, final NoiseGeneratorSettings settings,
                            final RandomState randomState, final Set<Holder<Biome>> possibleBiomes,
                            final int minY, final int height, final SurfaceRules.RuleSource vanillaRule) {
        // Timed only for the log line at the end.
        final long startedAt = System.nanoTime();
        // Biomes of the other dimensions keep their rules. This dimension's are all decided again,
        // so one no longer covered is dropped rather than kept from an earlier world.
        final Map<ResourceKey<Biome>, Rule> next = new HashMap<>(BiomeSurfaces.rules);
        for (final Holder<Biome> biome : possibleBiomes) {
            biome.m_203543_().ifPresent(next::remove);
        }
        final Reader reader;
        final JsonElement world;
        final JsonElement vanilla;
        // The Reader is built inside the try as well, so a failure while it looks up its noises
        // and randoms is handled like a rule that cannot be encoded.
        try {
            reader = new Reader(access, randomState, minY, height);
            world = reader.encode(settings.f_188871_());
            // A vanilla rule that cannot be encoded compares with nothing, so every biome is read.
            vanilla = vanillaRule == null ? null : reader.encode(vanillaRule);
        } catch (final RuntimeException unreadable) {
            VoxySeedGen.LOGGER.warn("Voxy SeedGen could not read this world's surface rule: {}",
                    unreadable.toString());
            // The map is still published, so this dimension's biomes lose any earlier rules and
            // all fall back to the hand table.
            BiomeSurfaces.rules = next;
            return;
        }
        // encode answers null rather than throwing when the codec cannot encode the rule, so this
        // case needs its own check.
        if (world == null) {
            VoxySeedGen.LOGGER.warn("Voxy SeedGen could not read this world's surface rule");
            BiomeSurfaces.rules = next;
            return;
        }
        // Biomes whose branches are equal share one rule: the mod biomes the rule never names all
        // get its general branch.
        final Map<JsonElement, Rule> branches = new HashMap<>();
        int covered = 0;
        int unreadable = 0;
        for (final Holder<Biome> biome : possibleBiomes) {
            final var key = biome.m_203543_();
            // A biome without a key cannot be stored in the map, so it is passed over and not
            // counted.
            if (key.isEmpty()) continue;
            final String id = key.get().m_135782_().toString();
            // The world's branch pruned to this biome, or null when the world's rule can place
            // nothing here.
            final JsonElement branch = forBiome(world, id);
            // Left to the hand table: the world paints this biome as vanilla does.
            if (vanilla != null && Objects.equals(branch, forBiome(vanilla, id))) continue;
            try {
                // A branch whose build failed is never put in branches, so another biome with the
                // same branch tries again, fails again and is counted again.
                Rule rule = branches.get(branch);
                if (rule == null) {
                    // A null branch places nothing in this biome: its rule answers null everywhere.
                    rule = new Rule(branch == null ? null : reader.rule(branch), reader.noises, minY);
                    branches.put(branch, rule);
                }
                next.put(key.get(), rule);
                covered++;
            } catch (final RuntimeException failed) {
                // An unknown type or an unparsable block leaves the biome to the hand table.
                unreadable++;
            }
        }
        // Published in a single write once the map is complete, which is what lets a reader of the
        // volatile field see only finished maps.
        BiomeSurfaces.rules = next;
        // Nothing is logged when every biome matched vanilla.
        if (covered > 0 || unreadable > 0) {
            VoxySeedGen.LOGGER.info("Voxy SeedGen read the surface rules of {} biomes{}: {} distinct branches{}; "
                            + "in {} ms",
                    covered, vanilla == null ? ", all of them, with no vanilla rule to compare with"
                            : " that the world paints unlike vanilla",
                    branches.size(),
                    unreadable > 0 ? ", " + unreadable + " biomes left to the table for " + reader.unknown : "",
                    (System.nanoTime() - startedAt) / 1_000_000L);
        }
    }

    // ---------- one biome's branch ----------

    /**
     * A rule's encoding with every biome test answered for one biome, or {@code null} where it
     * can place nothing there. Example: [if biome_is [desert] then sand, grass] becomes [sand]
     * for the desert, since nothing after a plain block is reached, and [grass] anywhere else.
     */
    private static JsonElement forBiome(final JsonElement rule, final String biome) {
        // Anything that is not an object, including null and arrays, is passed through unchanged.
        if (!(rule instanceof JsonObject object)) return rule;
        // Only sequences and conditions hold biome tests to answer; every other rule type is
        // returned as it stands.
        switch (type(object)) {
            case "minecraft:sequence" -> {
                final JsonArray kept = new JsonArray();
                // A missing or non-array sequence keeps nothing, so the whole sequence prunes to
                // null.
                if (object.get("sequence") instanceof JsonArray members) {
                    for (final JsonElement member : members) {
                        final JsonElement answered = forBiome(member, biome);
                        // Members that can place nothing for this biome are dropped.
                        if (answered == null) continue;
                        // Trying [a, [b, c]] in order is trying [a, b, c], so a nested sequence
                        // is spliced in. A vanilla rule wrapped by a mod then compares equal.
                        if (answered instanceof JsonObject inner && "minecraft:sequence".equals(type(inner))) {
                            inner.getAsJsonArray("sequence").forEach(kept::add);
                        } else {
                            kept.add(answered);
                        }
                        // Once the last kept member always places, nothing after it can be
                        // reached, so the rest are cut; this turns [sand, grass] into [sand].
                        if (alwaysPlaces(kept.get(kept.size() - 1))) break;
                    }
                }
                // An empty sequence places nothing, and a single member needs no wrapper, which
                // keeps encodings that differ only in wrapping equal.
                if (kept.isEmpty()) return null;
                if (kept.size() == 1) return kept.get(0);
                final JsonObject sequence = new JsonObject();
                sequence.addProperty("type", "minecraft:sequence");
                sequence.add("sequence", kept);
                return sequence;
            }
            case "minecraft:condition" -> {
                // A Boolean when the biome alone decides the condition, otherwise the JSON test
                // that must be kept for evaluation at the spot.
                final Object test = testFor(object.get("if_true"), biome);
                // A condition known false never runs its body, so it places nothing.
                if (Boolean.FALSE.equals(test)) return null;
                final JsonElement then = forBiome(object.get("then_run"), biome);
                // A condition known true is replaced by its body, and one whose body places
                // nothing is dropped whatever its test says.
                if (then == null || Boolean.TRUE.equals(test)) return then;
                // Otherwise the condition is rebuilt from the pruned test and body, so equal
                // branches still compare equal after pruning.
                final JsonObject condition = new JsonObject();
                condition.addProperty("type", "minecraft:condition");
                condition.add("if_true", (JsonElement) test);
                condition.add("then_run", then);
                return condition;
            }
            default -> {
                return rule;
            }
        }
    }

    /**
     * A test with its biome tests answered: {@code Boolean.TRUE} or {@code FALSE} when the
     * biome alone decides it, else the test's encoding.
     */
    private static Object testFor(final JsonElement test, final String biome) {
        // A non-object test, including null, passes through as it stands.
        if (!(test instanceof JsonObject object)) return test;
        switch (type(object)) {
            case "minecraft:biome" -> {
                // A missing or non-array biome list never matches; ids are namespaced before
                // comparing, so "desert" matches "minecraft:desert".
                if (object.get("biome_is") instanceof JsonArray ids) {
                    for (final JsonElement id : ids) {
                        if (biome.equals(namespaced(id.getAsString()))) return Boolean.TRUE;
                    }
                }
                return Boolean.FALSE;
            }
            case "minecraft:not" -> {
                final Object inner = testFor(object.get("invert"), biome);
                // A not of a decided test is itself decided by inverting the answer.
                if (inner instanceof Boolean answered) return !answered;
                final JsonObject not = new JsonObject();
                not.addProperty("type", "minecraft:not");
                not.add("invert", (JsonElement) inner);
                return not;
            }
            default -> {
                // Every other test depends on the spot, not the biome, so it is kept for the tree
                // to evaluate.
                return object;
            }
        }
    }

    /** Whether a rule places a block wherever it is reached, so no later rule is. */
    private static boolean alwaysPlaces(final JsonElement rule) {
        // Only a plain block or the badlands bands count: a condition or a sequence may still
        // place nothing.
        return rule instanceof JsonObject object
                && ("minecraft:block".equals(type(object)) || "minecraft:bandlands".equals(type(object)));
    }

    /** The object's type with its namespace: "block" and "minecraft:block" are the same. */
    private static String type(final JsonObject object) {
        final JsonElement type = object.get("type");
        // A missing or non-string type gives the empty string, which falls to the default branch
        // of every switch on it.
        return type != null && type.isJsonPrimitive() ? namespaced(type.getAsString()) : "";
    }

    private static String namespaced(final String id) {
        // An id with no namespace gets minecraft's, so both spellings compare equal.
        return id.indexOf(':') >= 0 ? id : "minecraft:" + id;
    }

    // ---------- the rule ----------

    /** One biome's surface rule, immutable and shared by every worker thread. */
    public static final class Rule {
        /** The biome's branch, or {@code null} when it places nothing. */
        private final Node root;
        /**
         * The one Noises of the read that built this rule, shared by all the rules of that read.
         */
        private final Noises noises;
        /**
         * The world's lowest height, used by cover to count the stone under a surface.
         */
        private final int minY;

        private Rule(final Node root, final Noises noises, final int minY) {
            this.root = root;
            this.noises = noises;
            this.minY = minY;
        }

        /**
         * The block the rule places at a spot, or {@code null} where it places none. The stone
         * depths are 1-based: the top block of a run has {@code stoneDepthAbove} 1. A
         * {@code waterHeight} of {@code Integer.MIN_VALUE} means no water above.
         */
        public BlockState blockAt(final Holder<Biome> biome, final int x, final int y, final int z,
                                  final int stoneDepthAbove, final int stoneDepthBelow, final int waterHeight) {
            // pick finds the leaf, then stateOf turns it into a block; the coordinates are passed
            // again because a band colour depends on them.
            return this.stateOf(this.pick(biome, x, y, z, stoneDepthAbove, stoneDepthBelow, waterHeight), x, y, z);
        }

        /**
         * Writes the top block, the filler under it and whether the top is banded terracotta, all
         * three on every call, {@code null} and {@code false} where the rule gives nothing.
         */
        public void cover(final Holder<Biome> biome, final int x, final int surfaceY, final int z,
                          final int waterHeight, final Cover out) {
            // The ground is taken to reach down to minY: with minY -64, a top at 70 has 135 blocks
            // of stone under it counting itself, and the filler one below it 134.
            final int below = Math.max(1, surfaceY - this.minY + 1);
            // The top is probed as the first block of its run, so its stone depth above is 1.
            final Node top = this.pick(biome, x, surfaceY, z, 1, below, waterHeight);
            out.top = this.stateOf(top, x, surfaceY, z);
            out.banded = top instanceof Bands;
            // The filler is probed one block lower as the second of the run, with one less block
            // beneath it; x and z are unchanged, so the probe keeps its cached depths between the
            // two calls.
            out.filler = this.stateOf(this.pick(biome, x, surfaceY - 1, z, 2, Math.max(1, below - 1), waterHeight),
                    x, surfaceY - 1, z);
        }

        private Node pick(final Holder<Biome> biome, final int x, final int y, final int z,
                          final int above, final int below, final int water) {
            // A rule with no root answers null without touching the probe.
            if (this.root == null) return null;
            // The probe belongs to the thread, so one shared Rule can be evaluated from many
            // threads at once; reusing it across calls is what lets it cache a column's noises.
            final Probe probe = PROBES.get();
            probe.at(this.noises, biome, x, y, z, above, below, water);
            return this.root.pick(probe);
        }

        private BlockState stateOf(final Node leaf, final int x, final int y, final int z) {
            // A Place leaf carries its block, so it needs no position.
            if (leaf instanceof Place place) return place.state();
            // The band colour depends on the height and, through its offset noise, the column.
            if (leaf instanceof Bands) return this.noises.bands().m_189930_(x, y, z);
            // null when pick found no leaf; pick only ever returns Place or Bands leaves or null.
            return null;
        }
    }

    /** One column's top and filler as a biome's rule places them; one per thread, reused. */
    public static final class Cover {
        public BlockState top;
        public BlockState filler;
        /** Whether the top is the badlands' banded terracotta, drawn through the clay bands. */
        public boolean banded;
    }

    /**
     * The world's surface noises, read once per world and shared by all its rules.
     *
     * @param jitter stands in for vanilla's unnamed column random, which the RandomState keeps to
     *               itself; it only moves the depth by under a quarter of a block
     */
    private record Noises(NormalNoise surface, NormalNoise secondary, PositionalRandomFactory jitter,
                          SurfaceSystem bands) {
        /**
         * How many blocks deep the surface reaches at a column, about 0 to 6. Example: a noise of
         * 0.5 and a jitter draw of 0.4 give (int) (1.375 + 3 + 0.1) = 4.
         */
        int surfaceDepth(final int x, final int z) {
            // The noise and the jitter are read at y 0, so the depth depends on the column only,
            // and the cast truncates toward zero.
            return (int) (this.surface.m_75380_(x, 0, z) * 2.75 + 3.0
                    + this.jitter.m_213715_(x, 0, z).m_188500_() * 0.25);
        }
    }

    /** One spot being evaluated, with the column's surface depths memoised across calls. */
    private static final class Probe {
        /**
         * Reused for the temperature test, so a spot allocates no position.
         */
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        private Holder<Biome> biome;
        private int x;
        private int y;
        private int z;
        private int above;
        private int below;
        private int water;
        /** The noises and column the depths below belong to; another world or column resets them. */
        private Noises noises;
        private int depthX;
        private int depthZ;
        private boolean depthKnown;
        private int depth;
        private boolean secondaryKnown;
        private double secondary;

        void at(final Noises noises, final Holder<Biome> biome, final int x, final int y, final int z,
                final int above, final int below, final int water) {
            // The cached depths depend only on the noises and the column, so they survive moves in
            // y, as between cover's top and filler probes; a fresh probe has no noises, so its
            // first call always resets them.
            if (noises != this.noises || x != this.depthX || z != this.depthZ) {
                this.noises = noises;
                this.depthX = x;
                this.depthZ = z;
                this.depthKnown = false;
                this.secondaryKnown = false;
            }
            this.biome = biome;
            this.x = x;
            this.y = y;
            this.z = z;
            this.above = above;
            this.below = below;
            this.water = water;
        }

        /**
         * Computed at most once per column, and only when some test asks for it.
         */
        int surfaceDepth() {
            if (!this.depthKnown) {
                this.depth = this.noises.surfaceDepth(this.x, this.z);
                this.depthKnown = true;
            }
            return this.depth;
        }

        /** The secondary surface noise, about -1 to 1. */
        double secondary() {
            // Memoised like the depth, so a column reads the secondary noise at most once.
            if (!this.secondaryKnown) {
                this.secondary = this.noises.secondary().m_75380_(this.x, 0, this.z);
                this.secondaryKnown = true;
            }
            return this.secondary;
        }
    }

    // ---------- the tree ----------

    /** A rule: the first of its leaves that applies at a spot. */
    private interface Node {
        /** The leaf that places this spot's block, or {@code null} where none does. */
        Node pick(Probe at);
    }

    /** Each member in turn until one places a block. */
    private record Sequence(Node[] members) implements Node {
        @Override
        public Node pick(final Probe at) {
            for (final Node member : this.members) {
                final Node leaf = member.pick(at);
                // The first member that yields a leaf wins; a member yielding null lets the next
                // one try.
                if (leaf != null) return leaf;
            }
            return null;
        }
    }

    private record Conditional(Test test, Node then) implements Node {
        @Override
        public Node pick(final Probe at) {
            // A failing test yields null, so an enclosing sequence moves on to its next member.
            return this.test.holds(at) ? this.then.pick(at) : null;
        }
    }

    private record Place(BlockState state) implements Node {
        @Override
        public Node pick(final Probe at) {
            // A leaf answers itself, and stateOf reads its block afterwards.
            return this;
        }
    }

    /** The badlands' terracotta bands, coloured by height. */
    private record Bands() implements Node {
        @Override
        public Node pick(final Probe at) {
            return this;
        }
    }

    private interface Test {
        boolean holds(Probe at);
    }

    /** A test that cannot be told without the chunk, answered the same everywhere. */
    private record Always(boolean value) implements Test {
        @Override
        public boolean holds(final Probe at) {
            return this.value;
        }
    }

    private record Not(Test inverted) implements Test {
        @Override
        public boolean holds(final Probe at) {
            return !this.inverted.holds(at);
        }
    }

    /**
     * Within a depth of the run's top (floor) or bottom (ceiling). Example: offset 0 with the
     * surface depth added, at a surface depth of 3, holds for depths 1 to 4: grass then dirt.
     */
    private record StoneDepth(int offset, boolean addSurfaceDepth, int secondaryRange, boolean ceiling)
            implements Test {
        @Override
        public boolean holds(final Probe at) {
            // Example: offset 0 without the surface depth gives a reach of 1, so only the top
            // block of a run, at depth 1, holds.
            int reach = 1 + this.offset + (this.addSurfaceDepth ? at.surfaceDepth() : 0);
            // The secondary noise's -1 to 1 is spread over 0 to the range: range 6 at 0 adds 3.
            if (this.secondaryRange != 0) reach += (int) ((at.secondary() + 1) / 2 * this.secondaryRange);
            // A floor test counts from the top of the run, a ceiling test from its bottom.
            return (this.ceiling ? at.below : at.above) <= reach;
        }
    }

    /** At or above a height, raised by the surface depth times a multiplier. */
    private record YAbove(int anchor, int depthMultiplier, boolean addStoneDepth) implements Test {
        @Override
        public boolean holds(final Probe at) {
            // Example: anchor 62 with multiplier 1 at a surface depth of 3 holds from y 65 up;
            // with addStoneDepth the spot's depth in the run is added to y first.
            return at.y + (this.addStoneDepth ? at.above : 0) >= this.anchor + at.surfaceDepth() * this.depthMultiplier;
        }
    }

    /**
     * Not under water deeper than the offset: it holds where there is no water at all. Example:
     * offset -1 holds on a floor one block under the water's surface.
     */
    private record Water(int offset, int depthMultiplier, boolean addStoneDepth) implements Test {
        @Override
        public boolean holds(final Probe at) {
            // Integer.MIN_VALUE is tested first, which also keeps it out of the sum, where adding
            // a negative offset to it would overflow.
            return at.water == Integer.MIN_VALUE
                    || at.y + (this.addStoneDepth ? at.above : 0)
                    >= at.water + this.offset + at.surfaceDepth() * this.depthMultiplier;
        }
    }

    /** A noise read at the column, at y 0, between two bounds inclusive. */
    private record NoiseThreshold(NormalNoise noise, double min, double max) implements Test {
        @Override
        public boolean holds(final Probe at) {
            // Read at y 0, so the answer is the same all the way up a column.
            final double value = this.noise.m_75380_(at.x, 0, at.z);
            return value >= this.min && value <= this.max;
        }
    }

    /**
     * Always true at and below one height, never at and above another, and a chance falling
     * evenly between. Example: true at 0 and false at 8 holds at y 2 three times in four.
     */
    private record Gradient(PositionalRandomFactory random, int trueAtAndBelow, int falseAtAndAbove)
            implements Test {
        @Override
        public boolean holds(final Probe at) {
            // The two bounds are checked before any draw, so only heights strictly between them
            // use the random.
            if (at.y <= this.trueAtAndBelow) return true;
            if (at.y >= this.falseAtAndAbove) return false;
            // Example from the javadoc: with true at 0 and false at 8, y 2 gives (8 - 2) / (8 - 0)
            // = 0.75.
            final double chance = (this.falseAtAndAbove - at.y) / (double) (this.falseAtAndAbove - this.trueAtAndBelow);
            // The draw comes from the named random at the block's own position.
            return this.random.m_213715_(at.x, at.y, at.z).m_188501_() < chance;
        }
    }

    /** Cold enough to snow at the block itself, which falls with height. */
    private record Cold() implements Test {
        @Override
        public boolean holds(final Probe at) {
            // The biome's test is given the probe's shared mutable position, moved to the spot.
            return at.biome.m_203334_().m_198904_(at.pos.m_122178_(at.x, at.y, at.z));
        }
    }

    /** Where the surface has no depth at all. */
    private record Hole() implements Test {
        @Override
        public boolean holds(final Probe at) {
            // A surface depth of 0 or less counts as a hole.
            return at.surfaceDepth() <= 0;
        }
    }

    /** Builds the tree of a branch, resolving its heights, noises and randoms once. */
    private static final class Reader {
        private final RegistryOps<JsonElement> ops;
        private final RandomState randomState;
        private final int minY;
        private final int height;
        final Noises noises;
        /** What could not be read, for the log line. */
        final Set<String> unknown = new TreeSet<>();
        private final Map<String, NormalNoise> namedNoises = new HashMap<>();
        private final Map<String, PositionalRandomFactory> namedRandoms = new HashMap<>();

        Reader(final RegistryAccess access, final RandomState randomState, final int minY, final int height) {
            // Registry-aware ops let block states and registry references encode and parse against
            // the world's registries.
            this.ops = RegistryOps.m_255058_(JsonOps.INSTANCE, access);
            this.randomState = randomState;
            this.minY = minY;
            this.height = height;
            // The two surface noises go through noise(), so they land in namedNoises and a rule
            // that names them again gets the same instances.
            this.noises = new Noises(this.noise("minecraft:surface"), this.noise("minecraft:surface_secondary"),
                    randomState.m_224565_(new ResourceLocation("voxyseedgen", "surface_depth")),
                    randomState.m_224580_());
        }

        /** The rule's encoding, or {@code null} when it cannot be encoded. */
        JsonElement encode(final SurfaceRules.RuleSource rule) {
            // A failed encoding gives an empty result, turned into null rather than thrown.
            return SurfaceRules.RuleSource.f_189682_.encodeStart(this.ops, rule).result().orElse(null);
        }

        /**
         * Any type other than these four throws through unreadable, which also records the type
         * for the log line.
         */
        Node rule(final JsonElement json) {
            final JsonObject object = json.getAsJsonObject();
            switch (type(object)) {
                case "minecraft:sequence" -> {
                    final List<Node> members = new ArrayList<>();
                    // Members are built in order, so Sequence tries them in the rule's order.
                    for (final JsonElement member : object.getAsJsonArray("sequence")) members.add(this.rule(member));
                    return new Sequence(members.toArray(new Node[0]));
                }
                case "minecraft:condition" -> {
                    return new Conditional(this.test(object.get("if_true")), this.rule(object.get("then_run")));
                }
                case "minecraft:block" -> {
                    // A state that does not parse is recorded and thrown, leaving the biome to the
                    // hand table.
                    final BlockState state = BlockState.f_61039_.parse(this.ops, object.get("result_state"))
                            .result().orElse(null);
                    if (state == null) throw this.unreadable("the block " + object.get("result_state"));
                    return new Place(state);
                }
                case "minecraft:bandlands" -> {
                    return new Bands();
                }
                default -> throw this.unreadable(type(object));
            }
        }

        Test test(final JsonElement json) {
            final JsonObject object = json.getAsJsonObject();
            return switch (type(object)) {
                // Any surface_type other than "ceiling", including a missing one, makes a floor
                // test.
                case "minecraft:stone_depth" -> new StoneDepth(integer(object, "offset"),
                        flag(object, "add_surface_depth"), integer(object, "secondary_depth_range"),
                        "ceiling".equals(string(object, "surface_type")));
                case "minecraft:y_above" -> new YAbove(this.anchor(object.get("anchor")),
                        integer(object, "surface_depth_multiplier"), flag(object, "add_stone_depth"));
                case "minecraft:water" -> new Water(integer(object, "offset"),
                        integer(object, "surface_depth_multiplier"), flag(object, "add_stone_depth"));
                // A missing threshold leaves that side open through an infinity.
                case "minecraft:noise_threshold" -> new NoiseThreshold(this.noise(string(object, "noise")),
                        number(object, "min_threshold", Double.NEGATIVE_INFINITY),
                        number(object, "max_threshold", Double.POSITIVE_INFINITY));
                case "minecraft:vertical_gradient" -> new Gradient(this.random(string(object, "random_name")),
                        this.anchor(object.get("true_at_and_below")), this.anchor(object.get("false_at_and_above")));
                case "minecraft:temperature" -> new Cold();
                case "minecraft:hole" -> new Hole();
                // Without the chunk no slope is known, and every block counts as above the
                // preliminary surface.
                case "minecraft:steep" -> new Always(false);
                case "minecraft:above_preliminary_surface" -> new Always(true);
                case "minecraft:not" -> new Not(this.test(object.get("invert")));
                default -> throw this.unreadable(type(object));
            };
        }

        /**
         * A vertical anchor as an absolute height. With minY -64 and height 384, above_bottom 5
         * is -59 and below_top 0 is 319, the highest block.
         */
        private int anchor(final JsonElement json) {
            // Only one key is read, tried in the order absolute, above_bottom, below_top; anything
            // else, null included, is recorded and thrown.
            if (json instanceof JsonObject anchor) {
                if (anchor.has("absolute")) return anchor.get("absolute").getAsInt();
                if (anchor.has("above_bottom")) return this.minY + anchor.get("above_bottom").getAsInt();
                if (anchor.has("below_top")) return this.minY + this.height - 1 - anchor.get("below_top").getAsInt();
            }
            throw this.unreadable("the height " + json);
        }

        private NormalNoise noise(final String name) {
            // Memoised per name, so each noise is created once per read and shared by every test
            // that names it.
            return this.namedNoises.computeIfAbsent(name, id -> this.randomState.m_224560_(
                    ResourceKey.m_135785_(Registries.f_256865_, new ResourceLocation(id))));
        }

        private PositionalRandomFactory random(final String name) {
            // Randoms are memoised the same way, with the name used as the random's id.
            return this.namedRandoms.computeIfAbsent(name,
                    id -> this.randomState.m_224565_(new ResourceLocation(id)));
        }

        /**
         * Returned rather than thrown, so callers can write throw this.unreadable(...); the name
         * is recorded either way.
         */
        private IllegalArgumentException unreadable(final String what) {
            this.unknown.add(what);
            return new IllegalArgumentException("Voxy SeedGen cannot read " + what);
        }

        private static String string(final JsonObject json, final String name) {
            final JsonElement value = json.get(name);
            // A missing or non-primitive field reads as the empty string, which matches no case.
            return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
        }

        /** A missing field reads as 0, as an absent offset or multiplier means. */
        private static int integer(final JsonObject json, final String name) {
            final JsonElement value = json.get(name);
            return value != null && value.isJsonPrimitive() ? value.getAsInt() : 0;
        }

        private static boolean flag(final JsonObject json, final String name) {
            final JsonElement value = json.get(name);
            // A missing or non-primitive flag reads as false.
            return value != null && value.isJsonPrimitive() && value.getAsBoolean();
        }

        private static double number(final JsonObject json, final String name, final double fallback) {
            final JsonElement value = json.get(name);
            return value != null && value.isJsonPrimitive() ? value.getAsDouble() : fallback;
        }
    }
}
