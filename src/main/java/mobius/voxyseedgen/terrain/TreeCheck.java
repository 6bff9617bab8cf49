package mobius.voxyseedgen.terrain;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import mobius.voxyseedgen.VoxySeedGen;

/**
 * Checks sampled columns: the trees placed in a column are compared with what the canopy search finds there, and the ice
 * found on open water with the ice worked out for it. Differences are counted and the first few are logged.
 * Off unless `-Dvoxyseedgen.checkTrees=N` is set, in which case every N-th column on each thread checks itself.
 */
final class TreeCheck
{
	/**
	 * Integer.getInteger gives 0 when the property is unset or not a number, which turns checking
	 * off. Negative values also turn it off.
	 */
	private static final int SAMPLE_EVERY = Integer.getInteger("voxyseedgen.checkTrees", 0);
	private static final long REPORT_EVERY = 100_000L;
	private static final int LOGGED_IN_FULL = 12;

	/**
	 * A per-thread counter needs no locking. Which columns get sampled depends on how columns are
	 * spread over threads.
	 */
	private static final ThreadLocal<int[]> COUNTER = ThreadLocal.withInitial(() -> new int[1]);
	/**
	 * One Canopy per thread, reused for every search on that thread.
	 */
	private static final ThreadLocal<TreeCover.Canopy> SEARCHED = ThreadLocal.withInitial(TreeCover.Canopy::new);

	private static final AtomicLong CHECKED = new AtomicLong();
	private static final AtomicLong DIFFERENT = new AtomicLong();
	private static final AtomicInteger LOGGED = new AtomicInteger();
	private static final long ICE_REPORT_EVERY = 10_000L;

	private TreeCheck()
	{
	}

	/** Whether this column should place its trees and check them against their own canopy. */
	static boolean sampleThisColumn()
	{
		if (SAMPLE_EVERY <= 0)
		{
			return false;
		}
		final int[] counter = COUNTER.get();
		counter[0]++;
		return counter[0] % SAMPLE_EVERY == 0;
	}

	/** The buffer the canopy search fills when the columns are being checked. */
	static TreeCover.Canopy searched()
	{
		return SEARCHED.get();
	}

	/** Compares the two answers for one column and keeps the tally. */
	static void record(final int blockX, final int blockZ, final TreeCover.Canopy placed, final TreeCover.Canopy searched)
	{
		if (!looksTheSame(placed, searched))
		{
			DIFFERENT.incrementAndGet();
			// LOGGED is shared with recordIce, so at most 12 differences are logged in full across
			// trees and ice together.
			if (LOGGED.getAndIncrement() < LOGGED_IN_FULL)
			{
				VoxySeedGen.LOGGER.info(
					"[trees] at {}, {}: placed {}, searched {}", blockX, blockZ, describe(placed), describe(searched));
			}
		}
		// Only the increment that lands on an exact multiple of 100,000 logs, so each total is
		// reported once.
		final long checked = CHECKED.incrementAndGet();
		if (checked % REPORT_EVERY == 0)
		{
			VoxySeedGen.LOGGER.info(
				"[trees] {} columns checked against their own search | {} look different", checked, DIFFERENT.get());
		}
	}

	private static final AtomicLong ICE_CHECKED = new AtomicLong();
	private static final AtomicLong ICE_DIFFERENT = new AtomicLong();

	/** Compares whether ice was found on an open-water column with whether it was worked out to be there, and keeps the tally. */
	static void recordIce(final int blockX, final int blockZ, final boolean found, final boolean exact)
	{
		if (found != exact)
		{
			ICE_DIFFERENT.incrementAndGet();
			if (LOGGED.getAndIncrement() < LOGGED_IN_FULL)
			{
				VoxySeedGen.LOGGER.info("[ice] at {}, {}: found {}, worked out {}", blockX, blockZ, found, exact);
			}
		}
		final long checked = ICE_CHECKED.incrementAndGet();
		// Ice reports come every 10,000 checks, against 100,000 for trees.
		if (checked % ICE_REPORT_EVERY == 0)
		{
			VoxySeedGen.LOGGER.info(
				"[ice] {} columns checked against their plates worked out in full | {} differ", checked, ICE_DIFFERENT.get());
		}
	}

	/**
	 * Two absent canopies match whatever their other fields hold. Templates are compared by
	 * reference. When a template is set, only its base height must also match.
	 */
	private static boolean looksTheSame(final TreeCover.Canopy placed, final TreeCover.Canopy searched)
	{
		if (placed.present != searched.present)
		{
			return false;
		}
		if (!placed.present)
		{
			return true;
		}
		if (placed.template != searched.template)
		{
			return false;
		}
		if (placed.template != null)
		{
			return placed.templateBase == searched.templateBase;
		}
		return placed.species == searched.species
			&& placed.trunk == searched.trunk
			&& placed.trunkTop == searched.trunkTop
			&& placed.leafBottom == searched.leafBottom
			&& placed.leafTop == searched.leafTop;
	}

	private static String describe(final TreeCover.Canopy canopy)
	{
		if (!canopy.present)
		{
			return "nothing";
		}
		if (canopy.template != null)
		{
			return "capture from " + canopy.templateBase;
		}
		return canopy.species + " trunk " + canopy.trunk + " to " + canopy.trunkTop
			+ ", leaves " + canopy.leafBottom + " to " + canopy.leafTop;
	}
}
