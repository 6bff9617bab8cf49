package mobius.voxyseedgen.terrain;

import it.unimi.dsi.fastutil.objects.Reference2ObjectMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Surface for a column: what tops it, what fills beneath, and which trees could grow there
 * (a null tree rule means no trees).
 */
public final class SurfaceBlocks
{
	/**
	 * One biome's surface: what tops the ground, what fills beneath, and which trees could grow
	 * there (a null {@link #trees()} means none). The other components say whether trees get snow
	 * caps, whether the band layout applies ({@link #bandedAt(int)}), the lowest height trees may
	 * grow at, how deep water may be and still take features, how much of the water surface
	 * freezes, and how tall kelp may grow. {@link #elevationBands} swap the whole top layer at
	 * their heights; the first band covering a height wins.
	 */
	public record Surface(
		BlockState surface,
		BlockState filler,
		TreeCover.Rule trees,
		boolean snowCapped,
		boolean banded,
		int minTreeY,
		int maxFeatureWaterDepth,
		float frozenChance,
		Surface.Band[] elevationBands,
		int kelpMaxHeight,
		BiomeSurfaces.Rule rule)
	{
		/**
		 * Used both as "no lower tree limit" and as an open-ended band floor. Band.covers is
		 * always true on the low side against Integer.MIN_VALUE.
		 */
		public static final int ANY_HEIGHT = Integer.MIN_VALUE;

		/** A top layer that is swapped wholesale for heights in [minY, maxY]. */
		public record Band(int minY, int maxY, BlockState surface, BlockState filler, boolean banded)
		{
			/**
			 * Both ends are inclusive. A band of [11, 63] covers 11 and 63.
			 */
			boolean covers(int y)
			{
				return y >= this.minY && y <= this.maxY;
			}
		}

		/**
		 * Shared empty array. bandAt finds nothing in it, so the Surface's own layer applies at
		 * every height.
		 */
		private static final Band[] NO_BANDS = {};

		/**
		 * Defaults: no snow caps, not banded, no tree floor, no water features (depth 0), no
		 * freezing, no bands, no rule. Kelp height 0 counts as "not set" in withWater.
		 */
		public Surface(BlockState surface, BlockState filler, TreeCover.Rule trees)
		{
			this(surface, filler, trees, false, false, ANY_HEIGHT, 0, 0.0F, NO_BANDS, 0, null);
		}

		/**
		 * Each with-method returns a new Surface that differs in one component and leaves the
		 * receiver unchanged. Band arrays are stored as given.
		 */
		public Surface withSnowCaps() { return new Surface(this.surface, this.filler, this.trees, true, this.banded, this.minTreeY, this.maxFeatureWaterDepth, this.frozenChance, this.elevationBands, this.kelpMaxHeight, this.rule); }
		public Surface withBands() { return new Surface(this.surface, this.filler, this.trees, this.snowCapped, true, this.minTreeY, this.maxFeatureWaterDepth, this.frozenChance, this.elevationBands, this.kelpMaxHeight, this.rule); }
		public Surface treesAbove(int minY) { return new Surface(this.surface, this.filler, this.trees, this.snowCapped, this.banded, minY, this.maxFeatureWaterDepth, this.frozenChance, this.elevationBands, this.kelpMaxHeight, this.rule); }
		public Surface withFeaturesInWater(int maxDepth) { return new Surface(this.surface, this.filler, this.trees, this.snowCapped, this.banded, this.minTreeY, maxDepth, this.frozenChance, this.elevationBands, this.kelpMaxHeight, this.rule); }
		public Surface withFrozenSurface(float chance) { return new Surface(this.surface, this.filler, this.trees, this.snowCapped, this.banded, this.minTreeY, this.maxFeatureWaterDepth, chance, this.elevationBands, this.kelpMaxHeight, this.rule); }
		public Surface withKelp(int maxHeight) { return new Surface(this.surface, this.filler, this.trees, this.snowCapped, this.banded, this.minTreeY, this.maxFeatureWaterDepth, this.frozenChance, this.elevationBands, maxHeight, this.rule); }
		public Surface withElevationBands(Band... bands) { return new Surface(this.surface, this.filler, this.trees, this.snowCapped, this.banded, this.minTreeY, this.maxFeatureWaterDepth, this.frozenChance, bands, this.kelpMaxHeight, this.rule); }
		/** Replaces the trees and drops any lower tree limit, keeping everything else. */
		public Surface withTrees(TreeCover.Rule grown) { return new Surface(this.surface, this.filler, grown, this.snowCapped, this.banded, ANY_HEIGHT, this.maxFeatureWaterDepth, this.frozenChance, this.elevationBands, this.kelpMaxHeight, this.rule); }
		public Surface withRule(BiomeSurfaces.Rule rule) { return new Surface(this.surface, this.filler, this.trees, this.snowCapped, this.banded, this.minTreeY, this.maxFeatureWaterDepth, this.frozenChance, this.elevationBands, this.kelpMaxHeight, rule); }

		/** What tops the column at this height: a covering band swaps the layer wholesale. */
		public BlockState surfaceAt(int y)
		{
			Band band = this.bandAt(y);
			return band != null ? band.surface() : this.surface;
		}

		/** What fills beneath the top at this height, taken from the covering band if there is one. */
		public BlockState fillerAt(int y)
		{
			Band band = this.bandAt(y);
			return band != null ? band.filler() : this.filler;
		}

		/**
		 * Inside a band the band's own flag wins. Wooded badlands gives false at y 70 (red sand
		 * band), true at y 90 (no band covers 76 to 104) and false at y 110.
		 */
		public boolean bandedAt(int y)
		{
			Band band = this.bandAt(y);
			return band != null ? band.banded() : this.banded;
		}

		/**
		 * The first covering band in array order wins, so overlapping bands must be listed in the
		 * order meant to win. Returns null when no band covers y.
		 */
		private Band bandAt(int y)
		{
			for (Band band : this.elevationBands)
			{
				if (band.covers(y))
				{
					return band;
				}
			}
			return null;
		}
	}

	/**
	 * Default states of their blocks, shared by every Surface built here.
	 */
	private static final BlockState GRASS = state(Blocks.f_50440_);
	private static final BlockState DIRT = state(Blocks.f_50493_);
	private static final BlockState SAND = state(Blocks.f_49992_);
	private static final BlockState SANDSTONE = state(Blocks.f_50062_);
	private static final BlockState TERRACOTTA = state(Blocks.f_50352_);
	private static final BlockState SNOW = state(Blocks.f_50127_);
	private static final BlockState STONE = state(Blocks.f_50069_);
	private static final BlockState GRAVEL = state(Blocks.f_49994_);
	private static final BlockState MYCELIUM = state(Blocks.f_50195_);
	private static final BlockState PODZOL = state(Blocks.f_50599_);
	private static final BlockState MUD = state(Blocks.f_220864_);
	private static final BlockState PACKED_ICE = state(Blocks.f_50354_);
	private static final BlockState RED_SAND = state(Blocks.f_49993_);
	private static final BlockState RED_SANDSTONE = state(Blocks.f_50394_);
	private static final BlockState COARSE_DIRT = state(Blocks.f_50546_);

	/** Set per generated world: whether its shores get the lithosphere sand band. */
	private static volatile boolean lithosphereShores = false;
	/** The sea level the lithosphere shore band ends at. */
	private static volatile int lithosphereShoreTop = 63;

	/**
	 * Takes effect only for surfaces resolved after the call, because each SurfaceBlocks keeps
	 * what it has resolved. With sea level 63 the band covers heights 11 to 63 inclusive.
	 */
	public static void useLithosphereShores(boolean present, int seaLevel)
	{
		lithosphereShores = present;
		lithosphereShoreTop = seaLevel;
	}

	/** Lowest height of the lithosphere shore band. */
	private static final int LITHOSPHERE_SHORE_FLOOR = 11;
	/** At or below this height a badlands column is red sand. */
	private static final int BADLANDS_RED_SAND_TOP = 75;
	/** From this height up a wooded badlands column is topped with grass. */
	private static final int WOODED_BADLANDS_GRASS_BASE = 105;
	/** Below this base temperature the fallback surface is snow. */
	private static final float SNOW_TEMPERATURE = 0.05F;
	/** Below this base temperature, surfaces with trees get snow caps. */
	private static final float SNOW_CAP_TEMPERATURE = 0.15F;
	/** Deepest water that still takes features where trees stand in shallow water. */
	private static final int SHALLOW_FEATURE_DEPTH = 3;
	/** Deepest water that still takes icebergs. */
	private static final int DEEP_WATER_FEATURE_DEPTH = 64;
	/** Share of a frozen water surface that is ice. */
	private static final float FROZEN_ICE_COVER = 0.55F;
	/** Lowest height wooded badlands trees grow at. */
	private static final int WOODED_BADLANDS_TREE_LINE = 100;
	/** Lowest height of the grass band on river banks. */
	private static final int RIVER_BANK_BASE = 63;

	private static final TreeCover.Rule OAK_BIRCH_FOREST = TreeCover.Rule.of(8.0,
		new TreeSpecies[] { TreeSpecies.OAK, TreeSpecies.BIRCH }, new double[] { 3, 1 });
	private static final TreeCover.Rule BIRCH_FOREST = TreeCover.Rule.single(10.0, TreeSpecies.BIRCH);
	private static final TreeCover.Rule DARK_FOREST = TreeCover.Rule.of(16.0,
		new TreeSpecies[] { TreeSpecies.DARK_OAK, TreeSpecies.OAK, TreeSpecies.RED_MUSHROOM, TreeSpecies.BROWN_MUSHROOM },
		new double[] { 10, 5, 1, 1 });
	private static final TreeCover.Rule PLAINS = TreeCover.Rule.single(0.03, TreeSpecies.OAK);
	private static final TreeCover.Rule TAIGA = TreeCover.Rule.single(10.0, TreeSpecies.SPRUCE);
	private static final TreeCover.Rule OLD_GROWTH_TAIGA = TreeCover.Rule.of(13.0,
		new TreeSpecies[] { TreeSpecies.SPRUCE, TreeSpecies.MEGA_SPRUCE }, new double[] { 2, 1 });
	private static final int KELP_MAX_HEIGHT = 22;
	private static final TreeCover.Rule SAVANNA = TreeCover.Rule.of(1.1,
		new TreeSpecies[] { TreeSpecies.ACACIA, TreeSpecies.OAK }, new double[] { 4, 1 });
	private static final TreeCover.Rule JUNGLE = TreeCover.Rule.of(50.0,
		new TreeSpecies[] { TreeSpecies.JUNGLE, TreeSpecies.MEGA_JUNGLE, TreeSpecies.JUNGLE_BUSH },
		new double[] { 8, 1, 4 });
	private static final TreeCover.Rule BAMBOO_JUNGLE = TreeCover.Rule.of(90.0,
		new TreeSpecies[] { TreeSpecies.BAMBOO, TreeSpecies.JUNGLE, TreeSpecies.MEGA_JUNGLE },
		new double[] { 10, 2, 1 });
	private static final TreeCover.Rule SPARSE_JUNGLE = TreeCover.Rule.of(2.2,
		new TreeSpecies[] { TreeSpecies.JUNGLE, TreeSpecies.JUNGLE_BUSH }, new double[] { 2, 1 });
	private static final TreeCover.Rule DESERT_CACTUS = TreeCover.Rule.single(0.5, TreeSpecies.CACTUS);
	private static final TreeCover.Rule BADLANDS_CACTUS = TreeCover.Rule.single(0.22, TreeSpecies.CACTUS);
	private static final TreeCover.Rule WOODED_BADLANDS = TreeCover.Rule.single(2.5, TreeSpecies.OAK);
	private static final TreeCover.Rule CHERRY = TreeCover.Rule.single(3.5, TreeSpecies.CHERRY);
	private static final TreeCover.Rule MANGROVE = TreeCover.Rule.single(25.0, TreeSpecies.MANGROVE);
	private static final TreeCover.Rule SWAMP = TreeCover.Rule.single(2.2, TreeSpecies.SWAMP_OAK);
	private static final TreeCover.Rule WINDSWEPT_FOREST = TreeCover.Rule.single(2.5, TreeSpecies.SPRUCE);
	private static final TreeCover.Rule WINDSWEPT_HILLS = TreeCover.Rule.of(2.0,
		new TreeSpecies[] { TreeSpecies.SPRUCE, TreeSpecies.OAK }, new double[] { 3, 1 });
	private static final TreeCover.Rule ICE_SPIKES = TreeCover.Rule.single(2.5, TreeSpecies.ICE_SPIKE);
	private static final TreeCover.Rule ICEBERGS = TreeCover.Rule.single(0.35, TreeSpecies.ICEBERG);
	private static final TreeCover.Rule DEEP_ICEBERGS = TreeCover.Rule.of(0.2,
		new TreeSpecies[] { TreeSpecies.ICEBERG, TreeSpecies.BLUE_ICEBERG }, new double[] { 3, 1 });
	private static final TreeCover.Rule MUSHROOM_FIELDS = TreeCover.Rule.of(2.0,
		new TreeSpecies[] { TreeSpecies.ISLAND_RED_MUSHROOM, TreeSpecies.BROWN_MUSHROOM }, new double[] { 1, 1 });

	/**
	 * Keyed by Holder identity, not equality. Entries are never removed.
	 */
	private final Reference2ObjectMap<Holder<Biome>, Surface> cache = new Reference2ObjectOpenHashMap<>();

	public Surface surfaceFor(final Holder<Biome> biome)
	{
		// resolve never returns null, so a null here means not yet resolved.
		Surface cached = this.cache.get(biome);
		if (cached != null)
		{
			return cached;
		}
		final Surface resolved = resolve(biome);
		this.cache.put(biome, resolved);
		return resolved;
	}

	/**
	 * Steps run in this order: base, trees, rule, water, then snow caps last so they test the
	 * final trees. A temperature of 0.10 gets grass from the fallback, yet its trees still get
	 * snow caps, since that is below 0.15.
	 */
	private static Surface resolve(final Holder<Biome> biome)
	{
		Surface base = resolveBase(biome);
		if (BiomeTrees.covers(biome))
		{
			final TreeCover.Rule grown = BiomeTrees.ruleFor(biome);
			/* Vanilla biomes keep their own trees unless a grown rule exists; other biomes always take it. */
			if (grown != null || !vanilla(biome))
			{
				// withTrees also clears minTreeY, so a treesAbove limit from resolveBase is lost
				// here. A null grown rule on a non-vanilla biome removes its trees.
				base = base.withTrees(grown);
			}
		}
		if (BiomeSurfaces.covers(biome))
		{
			base = base.withRule(BiomeSurfaces.ruleFor(biome));
		}
		/* Only non-vanilla biomes take their water features from BiomeTrees. */
		if (!vanilla(biome))
		{
			base = withWater(base, biome, BiomeTrees.waterFor(biome));
		}
		/* Trees in cold biomes get snow caps. */
		if (base.trees() != null && biome.m_203334_().m_47554_() < SNOW_CAP_TEMPERATURE)
		{
			return base.withSnowCaps();
		}
		return base;
	}

	private static boolean vanilla(final Holder<Biome> biome)
	{
		// A holder with no key counts as vanilla, so it keeps its own trees and skips BiomeTrees
		// water.
		return biome.m_203543_().map(key -> "minecraft".equals(key.m_135782_().m_135827_())).orElse(true);
	}

	/** Adds the water features reported for a biome to its surface. */
	private static Surface withWater(final Surface base, final Holder<Biome> biome, final BiomeTrees.Water water)
	{
		// Returns the base unchanged when nothing is reported.
		if (!water.any())
		{
			return base;
		}
		Surface decorated = base;
		if (water.bergs())
		{
			// Overrides any depth already set, so a shallow 3 becomes 64.
			decorated = decorated.withFeaturesInWater(DEEP_WATER_FEATURE_DEPTH);
		}
		/* Only cold biomes freeze over. */
		if (water.frozenTop() && biome.m_203334_().m_47554_() < SNOW_CAP_TEMPERATURE)
		{
			decorated = decorated.withFrozenSurface(FROZEN_ICE_COVER);
		}
		/* Kelp is added only where no kelp height is set yet. */
		if (water.kelp() && decorated.kelpMaxHeight() == 0)
		{
			// A base that already set a kelp height, such as 22 from resolveBase, keeps it.
			decorated = decorated.withKelp(KELP_MAX_HEIGHT);
		}
		return decorated;
	}

	/** The base top block of a biome, before any tree, rule or water overrides. */
	static BlockState tableTop(final Holder<Biome> biome)
	{
		// Skips the cache and reruns the base lookup on every call, reading the lithosphere
		// setting in force now.
		return resolveBase(biome).surface();
	}

	/**
	 * The checks run in order and the first match returns. A biome matched by an earlier key never
	 * reaches a later tag test, so reordering changes which surface wins. Each call builds a new
	 * Surface.
	 */
	private static Surface resolveBase(final Holder<Biome> biome)
	{
		if (biome.m_203565_(Biomes.f_48203_))
		{
			return new Surface(SAND, SANDSTONE, DESERT_CACTUS);
		}
		// At y 75 and below: red sand over red sandstone, unbanded. From 76 to 104: banded
		// terracotta. From 105 up: grass over coarse dirt. Trees start at 100, so trees at 100 to
		// 104 stand on terracotta.
		if (biome.m_203565_(Biomes.f_186753_))
		{
			/* Red sand low down, grass high up, and trees only above the tree line. */
			return new Surface(TERRACOTTA, TERRACOTTA, WOODED_BADLANDS)
				.withBands()
				.treesAbove(WOODED_BADLANDS_TREE_LINE)
				.withElevationBands(
					new Surface.Band(Surface.ANY_HEIGHT, BADLANDS_RED_SAND_TOP, RED_SAND, RED_SANDSTONE, false),
					new Surface.Band(WOODED_BADLANDS_GRASS_BASE, Integer.MAX_VALUE, GRASS, COARSE_DIRT, false));
		}
		if (biome.m_203565_(Biomes.f_48159_) || biome.m_203565_(Biomes.f_48194_) || biome.m_203656_(BiomeTags.f_207607_))
		{
			return new Surface(TERRACOTTA, TERRACOTTA, BADLANDS_CACTUS)
				.withBands()
				.withElevationBands(new Surface.Band(Surface.ANY_HEIGHT, BADLANDS_RED_SAND_TOP, RED_SAND, RED_SANDSTONE, false));
		}
		if (biome.m_203565_(Biomes.f_186758_))
		{
			return new Surface(SNOW, STONE, null);
		}
		if (biome.m_203565_(Biomes.f_186760_))
		{
			/* On lithosphere worlds this shore gets a sand band up to sea level. */
			if (lithosphereShores)
			{
				// Below 11 and above sea level this shore stays stone.
				return new Surface(STONE, STONE, null)
					.withElevationBands(new Surface.Band(LITHOSPHERE_SHORE_FLOOR, lithosphereShoreTop, SAND, SANDSTONE, false));
			}
			return new Surface(STONE, STONE, null);
		}
		if (biome.m_203565_(Biomes.f_186759_))
		{
			return new Surface(STONE, STONE, null);
		}
		if (biome.m_203565_(Biomes.f_48182_))
		{
			return new Surface(SNOW, PACKED_ICE, ICE_SPIKES);
		}
		if (biome.m_203565_(Biomes.f_186756_))
		{
			return new Surface(SNOW, STONE, null);
		}
		if (biome.m_203565_(Biomes.f_186757_))
		{
			return new Surface(SNOW, PACKED_ICE, null);
		}
		if (biome.m_203565_(Biomes.f_48215_))
		{
			return new Surface(MYCELIUM, DIRT, MUSHROOM_FIELDS);
		}
		if (biome.m_203656_(BiomeTags.f_207604_))
		{
			return new Surface(SAND, SANDSTONE, null);
		}
		if (biome.m_203565_(Biomes.f_48172_))
		{
			// Icebergs need deep water, so features are allowed down to depth 64.
			return new Surface(GRAVEL, STONE, DEEP_ICEBERGS).withFeaturesInWater(DEEP_WATER_FEATURE_DEPTH);
		}
		if (biome.m_203565_(Biomes.f_48211_))
		{
			return new Surface(GRAVEL, STONE, ICEBERGS)
				.withFeaturesInWater(DEEP_WATER_FEATURE_DEPTH)
				.withFrozenSurface(FROZEN_ICE_COVER);
		}
		if (biome.m_203565_(Biomes.f_48212_))
		{
			// 1.0 freezes the whole water surface, against 0.55 for frozen cover elsewhere.
			return new Surface(GRAVEL, STONE, null).withFrozenSurface(1.0F);
		}
		if (biome.m_203565_(Biomes.f_48166_))
		{
			return new Surface(SAND, SANDSTONE, null);
		}
		if (biome.m_203565_(Biomes.f_48167_) || biome.m_203565_(Biomes.f_48170_))
		{
			return new Surface(SAND, SANDSTONE, null).withKelp(KELP_MAX_HEIGHT);
		}
		// The band starts at 63 with no top, so banks at 63 and up are grass over dirt while lower
		// beds stay gravel.
		if (biome.m_203656_(BiomeTags.f_207605_))
		{
			/* Gravel beds, with grass on the banks from the bank base up. */
			return new Surface(GRAVEL, STONE, null)
				.withElevationBands(new Surface.Band(RIVER_BANK_BASE, Integer.MAX_VALUE, GRASS, DIRT, false));
		}
		if (biome.m_203656_(BiomeTags.f_207603_))
		{
			return new Surface(GRAVEL, STONE, null).withKelp(KELP_MAX_HEIGHT);
		}
		if (biome.m_203565_(Biomes.f_48151_))
		{
			return new Surface(GRASS, DIRT, DARK_FOREST);
		}
		if (biome.m_203565_(Biomes.f_48149_) || biome.m_203565_(Biomes.f_186762_))
		{
			return new Surface(GRASS, DIRT, BIRCH_FOREST);
		}
		if (biome.m_203565_(Biomes.f_186763_) || biome.m_203565_(Biomes.f_186764_))
		{
			return new Surface(PODZOL, DIRT, OLD_GROWTH_TAIGA);
		}
		if (biome.m_203565_(Biomes.f_48152_))
		{
			return new Surface(SNOW, DIRT, TAIGA);
		}
		if (biome.m_203565_(Biomes.f_186755_))
		{
			return new Surface(SNOW, DIRT, TAIGA);
		}
		if (biome.m_203656_(BiomeTags.f_207609_))
		{
			return new Surface(GRASS, DIRT, TAIGA);
		}
		if (biome.m_203565_(Biomes.f_48197_))
		{
			return new Surface(GRASS, DIRT, BAMBOO_JUNGLE);
		}
		if (biome.m_203565_(Biomes.f_186769_))
		{
			return new Surface(GRASS, DIRT, SPARSE_JUNGLE);
		}
		if (biome.m_203656_(BiomeTags.f_207610_))
		{
			return new Surface(GRASS, DIRT, JUNGLE);
		}
		if (biome.m_203565_(Biomes.f_271432_))
		{
			return new Surface(GRASS, DIRT, CHERRY);
		}
		if (biome.m_203565_(Biomes.f_220595_))
		{
			// Mangrove and swamp trees stand in water at most 3 deep.
			return new Surface(MUD, MUD, MANGROVE).withFeaturesInWater(SHALLOW_FEATURE_DEPTH);
		}
		if (biome.m_203565_(Biomes.f_48207_))
		{
			return new Surface(GRASS, DIRT, SWAMP).withFeaturesInWater(SHALLOW_FEATURE_DEPTH);
		}
		if (biome.m_203565_(Biomes.f_186767_))
		{
			return new Surface(GRASS, DIRT, WINDSWEPT_FOREST);
		}
		if (biome.m_203565_(Biomes.f_186765_) || biome.m_203565_(Biomes.f_186766_))
		{
			return new Surface(GRASS, DIRT, WINDSWEPT_HILLS);
		}
		if (biome.m_203656_(BiomeTags.f_215816_))
		{
			return new Surface(GRASS, DIRT, SAVANNA);
		}
		if (biome.m_203656_(BiomeTags.f_207611_))
		{
			return new Surface(GRASS, DIRT, OAK_BIRCH_FOREST);
		}
		if (biome.m_203565_(Biomes.f_186754_))
		{
			return new Surface(GRASS, DIRT, null);
		}
		// Reached by every biome that no check above matched. Below 0.05 the result is snow over
		// dirt with no trees; otherwise oaks at density 0.03.
		final Biome value = biome.m_203334_();
		/* Any other biome: snow when cold, otherwise grass with sparse oaks. */
		if (value.m_47554_() < SNOW_TEMPERATURE)
		{
			return new Surface(SNOW, DIRT, null);
		}
		return new Surface(GRASS, DIRT, PLAINS);
	}

	/**
	 * The block's default state.
	 */
	private static BlockState state(final Block block)
	{
		return block.m_49966_();
	}
}
