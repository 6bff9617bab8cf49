// Part of the stand-in for Minecraft's DensityFunction codec: encodes a density tree to JSON with "type" strings.
package net.minecraft.world.level.levelgen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.util.CubicSpline;
import net.minecraft.world.level.levelgen.synth.BlendedNoise;

/** Encoding only: decoding a tree would need the noise registries, so it is refused. */
final class DensityCodec {
    /**
     * The DynamicOps argument is ignored, so the result is always a Gson tree; Minecraft's codec
     * writes through whatever ops it is given.
     */
    static final Codec<DensityFunction> CODEC = Codec.of((ops, function) -> encode(function), (ops, json) -> {
        throw new UnsupportedOperationException("density functions are not decoded by this stand-in");
    });

    private DensityCodec() {
    }

    static JsonElement encode(final DensityFunction function) {
        if (function instanceof DensityFunctions.Constant constant) {
            return new JsonPrimitive(constant.f_208607_());
        }
        if (function instanceof DensityFunctions.HolderHolder holder) {
            return holder(holder.f_208636_());
        }
        final JsonObject out = new JsonObject();
        if (function instanceof DensityFunctions.Marker marker) {
            out.addProperty("type", "minecraft:" + switch (marker.m_207136_()) {
                case Interpolated -> "interpolated";
                case FlatCache -> "flat_cache";
                case Cache2D -> "cache_2d";
                case CacheOnce -> "cache_once";
                case CacheAllInCell -> "cache_all_in_cell";
            });
            out.add("argument", encode(marker.m_207056_()));
        } else if (function instanceof DensityFunctions.BlendDensity blend) {
            out.addProperty("type", "minecraft:blend_density");
            out.add("argument", encode(blend.m_207189_()));
        } else if (function instanceof DensityFunctions.BlendAlpha) {
            out.addProperty("type", "minecraft:blend_alpha");
        } else if (function instanceof DensityFunctions.BlendOffset) {
            out.addProperty("type", "minecraft:blend_offset");
        } else if (function instanceof DensityFunctions.BeardifierMarker) {
            out.addProperty("type", "minecraft:beardifier");
        } else if (function instanceof DensityFunctions.Ap2 ap2) {
            out.addProperty("type", "minecraft:" + ap2.m_207119_().name().toLowerCase(java.util.Locale.ROOT));
            out.add("argument1", encode(ap2.m_207185_()));
            out.add("argument2", encode(ap2.m_207190_()));
        } else if (function instanceof DensityFunctions.MulOrAdd mulOrAdd) {
            out.addProperty("type", "minecraft:" + mulOrAdd.m_207119_().name().toLowerCase(java.util.Locale.ROOT));
            out.add("argument1", encode(mulOrAdd.m_207305_()));
            out.add("argument2", new JsonPrimitive(mulOrAdd.f_208750_()));
        } else if (function instanceof DensityFunctions.Mapped mapped) {
            out.addProperty("type", "minecraft:" + mapped.f_208654_().name().toLowerCase(java.util.Locale.ROOT));
            out.add("argument", encode(mapped.m_207305_()));
        } else if (function instanceof DensityFunctions.Clamp clamp) {
            out.addProperty("type", "minecraft:clamp");
            out.add("input", encode(clamp.m_207305_()));
            out.addProperty("min", clamp.m_207402_());
            out.addProperty("max", clamp.m_207401_());
        } else if (function instanceof DensityFunctions.RangeChoice choice) {
            out.addProperty("type", "minecraft:range_choice");
            out.add("input", encode(choice.f_208823_()));
            out.addProperty("min_inclusive", choice.f_208824_());
            out.addProperty("max_exclusive", choice.f_208825_());
            out.add("when_in_range", encode(choice.f_208826_()));
            out.add("when_out_of_range", encode(choice.f_208827_()));
        } else if (function instanceof DensityFunctions.YClampedGradient gradient) {
            out.addProperty("type", "minecraft:y_clamped_gradient");
            out.addProperty("from_y", gradient.f_208481_());
            out.addProperty("to_y", gradient.f_208482_());
            out.addProperty("from_value", gradient.f_208483_());
            out.addProperty("to_value", gradient.f_208484_());
        } else if (function instanceof DensityFunctions.Noise noise) {
            out.addProperty("type", "minecraft:noise");
            out.add("noise", noiseKey(noise.f_208788_()));
            out.addProperty("xz_scale", noise.f_208790_());
            out.addProperty("y_scale", noise.f_208789_());
        } else if (function instanceof DensityFunctions.ShiftedNoise shifted) {
            out.addProperty("type", "minecraft:shifted_noise");
            out.add("noise", noiseKey(shifted.f_208929_()));
            out.addProperty("xz_scale", shifted.f_208927_());
            out.addProperty("y_scale", shifted.f_208928_());
            out.add("shift_x", encode(shifted.f_208924_()));
            out.add("shift_y", encode(shifted.f_208925_()));
            out.add("shift_z", encode(shifted.f_208926_()));
        } else if (function instanceof DensityFunctions.ShiftA shift) {
            out.addProperty("type", "minecraft:shift_a");
            out.add("argument", noiseKey(shift.f_208913_()));
        } else if (function instanceof DensityFunctions.ShiftB shift) {
            out.addProperty("type", "minecraft:shift_b");
            out.add("argument", noiseKey(shift.f_208913_()));
        } else if (function instanceof DensityFunctions.Spline spline) {
            out.addProperty("type", "minecraft:spline");
            out.add("spline", spline(spline.f_211702_()));
        } else if (function instanceof DensityFunctions.EndIslandDensityFunction) {
            out.addProperty("type", "minecraft:end_islands");
        } else if (function instanceof BlendedNoise blended) {
            out.addProperty("type", "minecraft:old_blended_noise");
            out.addProperty("xz_scale", blended.f_230456_);
            out.addProperty("y_scale", blended.f_230457_);
            out.addProperty("xz_factor", blended.f_230458_);
            out.addProperty("y_factor", blended.f_230459_);
            out.addProperty("smear_scale_multiplier", blended.f_230460_);
        } else {
            // Node types not handled above throw here; Minecraft's codec encodes every registered
            // type through that type's own codec.
            throw new IllegalArgumentException("no encoding for " + function.getClass().getName());
        }
        return out;
    }

    private static JsonElement holder(final Holder<DensityFunction> holder) {
        return holder.m_203543_().<JsonElement>map(key -> new JsonPrimitive(key.m_135782_().toString()))
                .orElseGet(() -> encode(holder.m_203334_()));
    }

    private static JsonElement noiseKey(final DensityFunction.NoiseHolder noise) {
        return noise.f_223997_().m_203543_().<JsonElement>map(key -> new JsonPrimitive(key.m_135782_().toString()))
                .orElseGet(() -> {
                    final JsonObject parameters = new JsonObject();
                    parameters.addProperty("firstOctave", noise.f_223997_().m_203334_().f_192851_());
                    final JsonArray amplitudes = new JsonArray();
                    noise.f_223997_().m_203334_().f_192852_().forEach(amplitudes::add);
                    parameters.add("amplitudes", amplitudes);
                    return parameters;
                });
    }

    private static JsonElement spline(final CubicSpline<?, ?> spline) {
        if (spline instanceof CubicSpline.Constant<?, ?> constant) {
            return new JsonPrimitive(constant.f_184336_());
        }
        final CubicSpline.Multipoint<?, ?> multipoint = (CubicSpline.Multipoint<?, ?>) spline;
        final JsonObject out = new JsonObject();
        out.add("coordinate", holder(((DensityFunctions.Spline.Coordinate) multipoint.f_184319_()).f_224122_()));
        final JsonArray points = new JsonArray();
        for (int i = 0; i < multipoint.f_184320_().length; i++) {
            final JsonObject point = new JsonObject();
            point.addProperty("location", multipoint.f_184320_()[i]);
            point.add("value", spline(multipoint.f_184321_().get(i)));
            point.addProperty("derivative", multipoint.f_184322_()[i]);
            points.add(point);
        }
        out.add("points", points);
        return out;
    }
}
