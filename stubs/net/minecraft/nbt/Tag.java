// Stand-in for Minecraft's NBT Tag: a value of one of the NBT tag types.
package net.minecraft.nbt;

/**
 * The game names every type id, but only four are here.
 */
public interface Tag {
    byte TAG_INT = 3;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    /** contains(name, TAG_ANY_NUMERIC) matches any number type. */
    int TAG_ANY_NUMERIC = 99;

    /** The tag type id (getId). */
    byte m_7060_();
}
