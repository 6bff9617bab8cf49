// Stand-in for Minecraft's VerticalAnchor: a height given absolutely or from the bottom or top of the world.
package net.minecraft.world.level.levelgen;

import com.google.gson.JsonObject;

/**
 * Anchors here only encode, while Minecraft's also resolve to a y through the world's height
 * range.
 */
public interface VerticalAnchor {
    /** The JSON form: {"absolute": y}, {"above_bottom": n} or {"below_top": n}. */
    JsonObject encode();

    record Absolute(int y) implements VerticalAnchor {
        @Override
        public JsonObject encode() {
            final JsonObject out = new JsonObject();
            out.addProperty("absolute", this.y);
            return out;
        }
    }

    record AboveBottom(int offset) implements VerticalAnchor {
        @Override
        public JsonObject encode() {
            final JsonObject out = new JsonObject();
            out.addProperty("above_bottom", this.offset);
            return out;
        }
    }

    record BelowTop(int offset) implements VerticalAnchor {
        @Override
        public JsonObject encode() {
            final JsonObject out = new JsonObject();
            out.addProperty("below_top", this.offset);
            return out;
        }
    }
}
