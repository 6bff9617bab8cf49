package mobius.voxyseedgen.config;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Warns in chat about the experimental extended render distance.
 */
public final class Dragons {
	/**
	 * Holds only static messages and is never created.
	 */
	private Dragons() {}

	/**
	 * Tells the player that extended render distance is experimental, and that detail updates
	 * slowly at high reach.
	 */
	public static void warn() {
		final Minecraft client = Minecraft.m_91087_();
		// Without a player, for example at the title screen, no message is sent.
		if (client.f_91074_ == null) return;
		client.f_91074_.m_5661_(
			Component.m_237113_("Extended render distance is experimental.")
				.m_130940_(ChatFormatting.YELLOW),
			false);
		client.f_91074_.m_5661_(
			Component.m_237113_("Voxy supports no render distance above 2048 chunks.")
				.m_130940_(ChatFormatting.GRAY),
			false);
		client.f_91074_.m_5661_(
			Component.m_237113_("At high reach, detail updates slowly as you move.")
				.m_130940_(ChatFormatting.GRAY),
			false);
		client.f_91074_.m_5661_(
			Component.m_237113_("Raising Voxy's service threads speeds that up.")
				.m_130940_(ChatFormatting.GRAY),
			false);
		client.f_91074_.m_5661_(
			Component.m_237113_("Here be dragons")
				.m_130940_(ChatFormatting.RED),
			false);
	}

	/** Warns again if extended render distance is already on. */
	public static void entered() {
		// Nothing is sent while the extended distance is off.
		if (VoxySeedGenConfig.get().extendedDistance) {
			warn();
		}
	}
}
