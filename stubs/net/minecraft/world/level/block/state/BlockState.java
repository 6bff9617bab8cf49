// Stand-in for Minecraft's BlockState: a block with one value for each of its properties.
package net.minecraft.world.level.block.state;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

public final class BlockState {
    /** JSON {"Name": "minecraft:stone", "Properties": {"axis": "y"}}, the block looked up in the block registry. */
    public static final Codec<BlockState> f_61039_ = Codec.of((ops, state) -> encode(state), (ops, json) -> decode(json));

    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block m_60734_() {
        return owner;
    }

    public boolean m_60713_(Block block) {
        return owner == block;
    }

    public boolean m_204336_(TagKey<Block> tag) {
        return BuiltInRegistries.f_256975_.m_263177_(owner).m_203656_(tag);
    }

    public boolean m_60795_() {
        return owner.isAir();
    }

    public FluidState m_60819_() {
        return owner.fluidState(this);
    }

    /** Whether the block fills its space and hides what is behind it. */
    public boolean m_60815_() {
        return owner.occludes();
    }

    /** The stand-in blocks have no facing, so rotating leaves a state as it is. */
    public BlockState m_60717_(Rotation rotation) {
        return this;
    }

    public boolean m_61138_(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return property.m_61709_().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        if (!property.m_6908_().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        }
        if (value.equals(values.get(property))) {
            return this;
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return owner.m_49965_().state(changed);
    }

    private static JsonElement encode(BlockState state) {
        JsonObject json = new JsonObject();
        json.addProperty("Name", String.valueOf(BuiltInRegistries.f_256975_.m_7981_(state.owner)));
        if (!state.values.isEmpty()) {
            JsonObject properties = new JsonObject();
            state.values.forEach((property, value) -> properties.addProperty(property.m_61708_(), written(property, value)));
            json.add("Properties", properties);
        }
        return json;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String written(Property<T> property, Comparable<?> value) {
        return property.m_6940_((T) value);
    }

    private static BlockState decode(JsonElement json) {
        JsonObject object = json.getAsJsonObject();
        ResourceLocation name = new ResourceLocation(object.get("Name").getAsString());
        Block block = BuiltInRegistries.f_256975_.m_7745_(name);
        // An unknown block throws here, where Minecraft's codec gives an error result instead.
        if (block == null) {
            throw new IllegalArgumentException("Unknown block: " + name);
        }
        BlockState state = block.m_49966_();
        if (object.get("Properties") instanceof JsonObject properties) {
            // The stand-in blocks have fewer properties than the game's, so a property or value
            // they do not know is skipped rather than failing the whole state.
            for (Map.Entry<String, JsonElement> entry : properties.entrySet()) {
                Property<?> property = block.m_49965_().m_61081_(entry.getKey());
                if (property != null) {
                    state = with(state, property, entry.getValue().getAsString());
                }
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String written) {
        return property.m_6215_(written).map(value -> state.m_61124_(property, value)).orElse(state);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("Block{" + BuiltInRegistries.f_256975_.m_7981_(owner) + "}");
        if (!values.isEmpty()) {
            text.append('[');
            values.forEach((property, value) -> text.append(property.m_61708_()).append('=').append(written(property, value)).append(','));
            text.setCharAt(text.length() - 1, ']');
        }
        return text.toString();
    }
}
