// Stand-in for Minecraft's IntProvider: an int drawn from a random; a constant or a uniform range.
package net.minecraft.util.valueproviders;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import net.minecraft.util.RandomSource;

public abstract class IntProvider {
    /** A constant is a bare number; a range is {"type": "minecraft:uniform", "value": {min_inclusive, max_inclusive}}. */
    public static final Codec<IntProvider> f_146531_ = Codec.of((ops, provider) -> provider.encode(), (ops, json) -> decode(json));

    public abstract int m_214085_(RandomSource random);

    abstract JsonElement encode();

    private static IntProvider decode(final JsonElement json) {
        if (json.isJsonPrimitive()) {
            return new ConstantInt(json.getAsInt());
        }
        final JsonObject object = json.getAsJsonObject();
        final String type = object.has("type") ? object.get("type").getAsString() : "";
        final JsonElement value = object.get("value");
        if ((type.equals("minecraft:constant") || type.equals("constant")) && value != null) {
            return new ConstantInt(value.getAsInt());
        }
        if ((type.equals("minecraft:uniform") || type.equals("uniform")) && value != null && value.isJsonObject()) {
            final JsonObject range = value.getAsJsonObject();
            final int min = range.get("min_inclusive").getAsInt();
            final int max = range.get("max_inclusive").getAsInt();
            if (max < min) {
                throw new IllegalArgumentException("max_inclusive " + max + " is below min_inclusive " + min);
            }
            return new UniformInt(min, max);
        }
        // Only constant and uniform are read here; Minecraft's codec also reads its other
        // providers, such as clamped, biased_to_bottom and weighted_list, which throw in this
        // stub.
        throw new IllegalArgumentException("not an int provider: " + json);
    }

    public static final class ConstantInt extends IntProvider {
        private final int value;

        public ConstantInt(final int value) {
            this.value = value;
        }

        @Override
        public int m_214085_(final RandomSource random) {
            return this.value;
        }

        @Override
        JsonElement encode() {
            return new JsonPrimitive(this.value);
        }
    }

    public static final class UniformInt extends IntProvider {
        private final int min;
        private final int max;

        public UniformInt(final int min, final int max) {
            this.min = min;
            this.max = max;
        }

        @Override
        public int m_214085_(final RandomSource random) {
            return random.m_216332_(this.min, this.max);
        }

        @Override
        JsonElement encode() {
            final JsonObject range = new JsonObject();
            range.addProperty("min_inclusive", this.min);
            range.addProperty("max_inclusive", this.max);
            final JsonObject out = new JsonObject();
            out.addProperty("type", "minecraft:uniform");
            out.add("value", range);
            return out;
        }
    }
}
