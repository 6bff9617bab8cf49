package mobius.voxyseedgen.chunks;

import net.minecraft.world.level.ChunkPos;

/**
 * Every chunk position within a circle around a center, ring by ring outward.
 */
final class ChunkSpiral {

	private final int centerX;
	private final int centerZ;
	private final int radius;

	/**
	 * Ring r is the square at distance r, walked as four edges of 2r steps each, 8r positions in
	 * all; along counts the steps within it.
	 */
	private int ring;
	private int along;
	private long upcoming;
	private boolean more = true;

	ChunkSpiral(final int centerX, final int centerZ, final int radius) {
		this.centerX = centerX;
		this.centerZ = centerZ;
		this.radius = Math.max(0, radius);
		// The center comes first.
		this.upcoming = ChunkPos.m_45589_(centerX, centerZ);
	}

	boolean done() {
		return !this.more;
	}

	/** Returns the current packed position and steps to the next. */
	long next() {
		// Once done, upcoming stops moving, so callers check done() first.
		final long out = this.upcoming;
		advance();
		return out;
	}

	/**
	 * Steps along the square rings, one position per call, until one lies inside the circle.
	 */
	private void advance() {
		// Skip the positions outside the circle.
		while (true) {
			if (this.ring == 0) {
				this.ring = 1;
			}
			if (this.ring > this.radius) {
				this.more = false;
				return;
			}
			// For ring 1, side 2 gives (-1,-1), (0,-1), (1,-1), (1,0), (1,1), (0,1), (-1,1),
			// (-1,0), each corner once.
			final int side = this.ring * 2;
			final int edge = this.along / side;
			final int step = this.along % side;
			final int x;
			final int z;
			switch (edge) {
				case 0 -> {
					x = -this.ring + step;
					z = -this.ring;
				}
				case 1 -> {
					x = this.ring;
					z = -this.ring + step;
				}
				case 2 -> {
					x = this.ring - step;
					z = this.ring;
				}
				default -> {
					x = -this.ring;
					z = this.ring - step;
				}
			}
			this.along += 1;
			if (this.along == this.ring * 8) {
				this.along = 0;
				this.ring += 1;
			}
			if (x * x + z * z > this.radius * this.radius) {
				continue;
			}
			this.upcoming = ChunkPos.m_45589_(this.centerX + x, this.centerZ + z);
			return;

		}
	}
}
