// Stand-in for Minecraft's CompoundTag: named tags, with the getters' empty defaults for missing entries.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag implements Tag {
    /**
     * Keeps insertion order for m_128431_ and toString, while the game's class uses a hash map
     * with no set order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte m_7060_() {
        return TAG_COMPOUND;
    }

    /** put. */
    public Tag m_128365_(String name, Tag tag) {
        return tags.put(name, tag);
    }

    /** putString. */
    public void m_128359_(String name, String value) {
        tags.put(name, new ValueTag(TAG_STRING, value));
    }

    /** get: the tag, or null. */
    public Tag m_128423_(String name) {
        return tags.get(name);
    }

    /** contains(name, type): 99 matches any number. */
    public boolean m_128425_(String name, int type) {
        Tag tag = tags.get(name);
        if (tag == null) return false;
        if (type == TAG_ANY_NUMERIC) return tag instanceof ValueTag value && value.numeric();
        return tag.m_7060_() == type;
    }

    /** getInt: 0 when missing or not a number. */
    public int m_128451_(String name) {
        // Floats and doubles are cut toward zero, so -1.5 gives -1 here, while the game floors it
        // to -2.
        return tags.get(name) instanceof ValueTag value && value.numeric() ? ((Number) value.value()).intValue() : 0;
    }

    /** getString: "" when missing or not a string. */
    public String m_128461_(String name) {
        Tag tag = tags.get(name);
        return tag instanceof ValueTag value && tag.m_7060_() == TAG_STRING ? (String) value.value() : "";
    }

    /** getCompound: an empty compound when missing. */
    public CompoundTag m_128469_(String name) {
        return tags.get(name) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    /** getList(name, elementType): an empty list when missing or holding another type. */
    public ListTag m_128437_(String name, int elementType) {
        if (tags.get(name) instanceof ListTag list && (list.isEmpty() || list.m_7264_() == elementType)) {
            return list;
        }
        return new ListTag();
    }

    /** getAllKeys. */
    public Set<String> m_128431_() {
        return tags.keySet();
    }

    /** isEmpty. */
    public boolean m_128456_() {
        return tags.isEmpty();
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}
