// Stand-in for Minecraft's number, string and array NBT tags, held as one plain value with its type id.
package net.minecraft.nbt;

final class ValueTag implements Tag {
    private final byte type;
    private final Object value;

    ValueTag(byte type, Object value) {
        this.type = type;
        this.value = value;
    }

    Object value() {
        return value;
    }

    boolean numeric() {
        return type >= 1 && type <= 6;
    }

    @Override
    public byte m_7060_() {
        return type;
    }

    @Override
    public String toString() {
        // Bare value, unlike the game's SNBT such as 1b.
        return String.valueOf(value);
    }
}
