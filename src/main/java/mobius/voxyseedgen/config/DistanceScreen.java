package mobius.voxyseedgen.config;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * The distances, each explained in words: how far the world generates around you, whether the
 * experimental extended render distance is on, and how far it reaches.
 */
public final class DistanceScreen extends Screen {
	/**
	 * Width of the field and of the Done button.
	 */
	private static final int FIELD_WIDTH = 200;
	/**
	 * Width of the whole column, and the width the notes wrap to. left() centres the column on it.
	 */
	private static final int WRAP = 300;
	private static final int ROW = 20;
	/** Height of a line of the why text, at the scale Minecraft draws it. */
	private static final int LINE = 10;
	private static final int VIEW_TOP = 36;
	/**
	 * Room for the scroll hint, drawn at viewBottom + 2, and for Done, which sits 28 from the
	 * bottom.
	 */
	private static final int FOOTER = 44;
	/** What a field reads while it means the world border. */
	private static final String BORDER = "World border";

	private static final String GENERATION_WHY = "Terrain generated around you, in chunks. Maximum 4096 unless extended render distance is on.";
	private static final String TOGGLE_WHY = "Draws past Voxy's own reach from coarser sections. Experimental: "
		+ "Voxy supports no render distance over 2048.";
	private static final String EXTENDED_WHY = "How far the extended render distance reaches, in chunks, out to "
		+ "the world border. Minimum 2048.";

	private final Screen parent;
	private final VoxySeedGenConfig config = VoxySeedGenConfig.get();
	private Button toggle;
	private EditBox generation;
	private EditBox extended;
	/** The labels and notes, with the widget that goes with each. */
	private final List<Row> rows = new ArrayList<>();
	/** How far the column is scrolled down, in pixels. */
	private int scroll;
	/**
	 * Total height of the rows, measured from the first row's top at 42. It includes the 12-pixel
	 * gap after the last row.
	 */
	private int contentHeight;
	/** Set while the screen writes into a field, so that the write is not read back as a typed value. */
	private boolean rewriting;

	public DistanceScreen(final Screen parent) {
		super(Component.m_237113_("Voxy SeedGen distances"));
		this.parent = parent;
	}

	/** The label and note of a widget, kept so they can be drawn and moved as a unit. */
	private record Row(String name, List<FormattedCharSequence> why, AbstractWidget widget, int y) {}

	// Left edge of the column, centred in the window.
	private int left() {
		// For a 854-wide window this is 427 - 150 = 277.
		return this.f_96543_ / 2 - WRAP / 2;
	}

	/** Where the rows stop, leaving room under them for the scroll hint and Done. */
	private int viewBottom() {
		return this.f_96544_ - FOOTER;
	}

	private int maxScroll() {
		// Zero while everything fits. For example, with a content height of 300 and a window 240
		// high, the view is 240 - 44 - 36 = 160, so the most it can scroll is 140.
		return Math.max(0, this.contentHeight - (this.viewBottom() - VIEW_TOP));
	}

	/** Lays out each row, a label, its widget and its note, one under the next. */
	@Override
	protected void m_7856_() {
		this.rows.clear();
		// The first row starts six pixels under VIEW_TOP. contentHeight is measured from here, so
		// the two must change together.
		int y = 42;

		this.generation = new EditBox(this.f_96547_, this.left(), 0, FIELD_WIDTH, ROW,
			Component.m_237113_("Generation distance"));
		this.generation.m_94199_(BORDER.length());
		this.generation.m_257771_(Component.m_237113_("chunks, or " + BORDER));
		this.generation.m_94144_(shown(this.config.fillRadius, this.config.maxFillRadius()));
		// Every edit is applied at once, not on Done; the rewriting flag keeps the screen's own
		// writes out of typed.
		this.generation.m_94151_(text -> this.typed(text, true));
		y = this.row("Generation distance", GENERATION_WHY, this.generation, y);

		this.toggle = Button.m_253074_(this.toggleLabel(), button -> this.flip())
			.m_252987_(this.left(), 0, FIELD_WIDTH, ROW)
			.m_253136_();
		y = this.row("Extended render distance", TOGGLE_WHY, this.toggle, y);

		this.extended = new EditBox(this.f_96547_, this.left(), 0, FIELD_WIDTH, ROW,
			Component.m_237113_("Extended render distance reach"));
		this.extended.m_94199_(BORDER.length());
		this.extended.m_257771_(Component.m_237113_("chunks, or " + BORDER));
		this.extended.m_94144_(shown(this.config.distantReach, VoxySeedGenConfig.MAX_DISTANT_REACH));
		this.extended.m_94151_(text -> this.typed(text, false));
		y = this.row("Extended render distance reach", EXTENDED_WHY, this.extended, y);
		// Must be set before the clamp below and before place(), since both depend on maxScroll().
		this.contentHeight = y - 42;
		// scroll survives a new layout, for example after a resize, so it is clamped to the new
		// limit.
		this.scroll = Mth.m_14045_(this.scroll, 0, this.maxScroll());

		this.m_142416_(Button.m_253074_(Component.m_237113_("Done"), button -> this.m_7379_())
			.m_252987_(this.f_96543_ / 2 - 100, this.f_96544_ - 28, FIELD_WIDTH, ROW)
			.m_253136_());
		this.place();
		this.editable();
	}

	/**
	 * Adds a row: its label, its widget a line under the label, and its note wrapped under the
	 * widget. Returns where the next row starts.
	 */
	private int row(final String name, final String why, final AbstractWidget widget, final int y) {
		final List<FormattedCharSequence> lines = this.f_96547_.m_92923_(Component.m_237113_(why), WRAP);
		this.rows.add(new Row(name, lines, this.m_142416_(widget), y));
		return y + (LINE + ROW + 4) + lines.size() * LINE + 12;
	}

	/** Where the rows of the current scroll put their widgets; one clipped by the view is hidden. */
	private void place() {
		for (final Row each : this.rows) {
			// The widget sits one line under its label.
			final int y = each.y() - this.scroll + LINE;
			each.widget().m_253211_(y);
			// Only a widget whose whole height lies inside the view counts, so a half-clipped
			// field cannot be clicked through the title or footer.
			each.widget().f_93624_ = y >= VIEW_TOP && y + ROW <= this.viewBottom();
		}
	}

	/** Scrolls the column when it is taller than the view. */
	@Override
	public boolean m_6050_(final double x, final double y, final double amount) {
		if (this.maxScroll() > 0) {
			// Each unit of wheel movement is 12 pixels; a positive amount moves toward the top.
			this.scroll = Mth.m_14045_(this.scroll - (int) (amount * 12), 0, this.maxScroll());
			this.place();
			return true;
		}
		// With nothing to scroll, the event goes on to the default handling.
		return super.m_6050_(x, y, amount);
	}

	@Override
	public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partial) {
		this.m_280273_(graphics);
		super.m_88315_(graphics, mouseX, mouseY, partial);
		graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 16, 0xFFFFFFFF);
		// Labels and notes are clipped to between the title and the footer.
		graphics.m_280588_(0, VIEW_TOP, this.f_96543_, this.viewBottom());
		for (final Row each : this.rows) {
			final int y = each.y() - this.scroll;
			graphics.m_280430_(this.f_96547_, Component.m_237113_(each.name()), this.left(), y, 0xFFFFFFFF);
			// Must match row(): the note starts under the label line, the field and a 4-pixel gap.
			int line = y + LINE + ROW + 4;
			for (final FormattedCharSequence text : each.why()) {
				graphics.m_280648_(this.f_96547_, text, this.left(), line, 0xFFA0A0A0);
				line += LINE;
			}
		}
		// The clip ends here so that the hint, drawn below viewBottom, is not cut away.
		graphics.m_280618_();
		if (this.maxScroll() > 0) {
			graphics.m_280653_(
				this.f_96547_,
				Component.m_237113_(this.scroll < this.maxScroll() ? "scroll for more" : "").m_130940_(ChatFormatting.DARK_GRAY),
				this.f_96543_ / 2,
				this.viewBottom() + 2,
				0xFF707070);
		}
	}

	/**
	 * Toggles the extended render distance. Turning it on warns in chat; turning it off pulls the
	 * generation distance back under its near maximum.
	 */
	private void flip() {
		this.config.extendedDistance = !this.config.extendedDistance;
		if (this.config.extendedDistance) {
			Dragons.warn();
		} else {
			// Turning the extended distance off lowers the ceiling to MAX_RADIUS_NEAR, so
			// fillRadius has to be brought under it. Turning it on only raises the ceiling, so
			// nothing is clamped then.
			this.config.fillRadius = Math.min(this.config.fillRadius, VoxySeedGenConfig.MAX_RADIUS_NEAR);
			this.rewrite(this.generation, shown(this.config.fillRadius, this.config.maxFillRadius()));
		}
		this.toggle.m_93666_(this.toggleLabel());
		this.config.save();
		this.editable();
	}

	/** A green ON or a grey OFF. */
	private Component toggleLabel() {
		return Component.m_237113_(this.config.extendedDistance ? "ON" : "OFF")
			.m_130940_(this.config.extendedDistance ? ChatFormatting.GREEN : ChatFormatting.GRAY);
	}

	/** Applies a typed distance as soon as it means one, so the world follows the line and not Done. */
	private void typed(final String text, final boolean generation) {
		// An empty field saves nothing and keeps the old value, so the user can clear it and type
		// a new one.
		if (this.rewriting || text.isEmpty()) {
			return;
		}
		final int ceiling = generation ? this.config.maxFillRadius() : VoxySeedGenConfig.MAX_DISTANT_REACH;
		final int floor = generation ? VoxySeedGenConfig.MIN_RADIUS : VoxySeedGenConfig.MIN_DISTANT_REACH;
		final EditBox field = generation ? this.generation : this.extended;
		// Matched without regard to case. For generation with the extended distance off, the
		// ceiling is MAX_RADIUS_NEAR, so this saves 4096.
		if (text.equalsIgnoreCase(BORDER)) {
			this.set(generation, ceiling);
			return;
		}
		// Only digits mean anything here; anything else clears the field.
		if (!text.chars().allMatch(Character::isDigit)) {
			this.rewrite(field, "");
			return;
		}
		long asked;
		try {
			asked = Long.parseLong(text);
		} catch (final NumberFormatException tooLong) {
			asked = ceiling;
		}
		// A value under the floor is saved as the floor, but the field keeps what was typed.
		// Typing 3000 for the reach passes through 3, 30 and 300, and each of those saves 2048.
		final int value = (int) Math.min(ceiling, Math.max(floor, asked));
		this.set(generation, value);
		// Only an over-ceiling entry is rewritten; a short one is left alone so typing can go on.
		// With the extended distance off, typing 5000 for generation makes the field read 4096.
		if (asked >= ceiling) {
			this.rewrite(field, shown(ceiling, ceiling));
		}
		return;
	}

	private void set(final boolean generation, final int value) {
		if (generation) {
			this.config.fillRadius = value;
		} else {
			this.config.distantReach = value;
		}
		this.config.save();
	}

	private void rewrite(final EditBox field, final String text) {
		// The flag must be down before the write and up after it, or typed would treat this text
		// as user input.
		this.rewriting = true;
		field.m_94144_(text);
		field.m_94196_(text.length());
		this.rewriting = false;
	}

	private static String shown(final int value, final int ceiling) {
		// BORDER is shown only when the ceiling itself is the border. At 4096 with the extended
		// distance off, the field reads "4096".
		return value >= ceiling && ceiling >= VoxySeedGenConfig.MAX_DISTANT_REACH
			? BORDER
			: Integer.toString(Math.min(value, ceiling));
	}

	private void editable() {
		this.extended.m_94186_(this.config.extendedDistance);
	}

	@Override
	public void m_7379_() {
		// Each change is already saved; this save covers closing in any other way.
		this.config.save();
		Minecraft.m_91087_().m_91152_(this.parent);
	}
}
