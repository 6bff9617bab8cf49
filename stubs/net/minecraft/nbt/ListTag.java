// Stand-in for Minecraft's ListTag: tags of one type, in order.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * set is not overridden, so it throws here, while the game's list supports it.
 */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> tags = new ArrayList<>();
    private byte elementType;

    @Override
    public byte m_7060_() {
        return TAG_LIST;
    }

    /** The type of the elements (getElementType); 0 while empty. */
    public byte m_7264_() {
        return elementType;
    }

    @Override
    public Tag get(int index) {
        return tags.get(index);
    }

    @Override
    public int size() {
        return tags.size();
    }

    @Override
    public void add(int index, Tag tag) {
        if (!tags.isEmpty() && tag.m_7060_() != elementType) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_()
                    + " to list of " + elementType);
        }
        elementType = tag.m_7060_();
        tags.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        // The element type stays after the last tag is removed, while the game resets it to 0.
        return tags.remove(index);
    }

    /** getCompound(i): an empty compound when out of range or not a compound. */
    public CompoundTag m_128728_(int index) {
        return index >= 0 && index < tags.size() && tags.get(index) instanceof CompoundTag compound
                ? compound : new CompoundTag();
    }

    /** getList(i): an empty list when out of range or not a list. */
    public ListTag m_128744_(int index) {
        return index >= 0 && index < tags.size() && tags.get(index) instanceof ListTag list ? list : new ListTag();
    }

    /** getInt(i): 0 when out of range or not an int. */
    public int m_128763_(int index) {
        return index >= 0 && index < tags.size() && tags.get(index) instanceof ValueTag value
                && value.m_7060_() == TAG_INT ? (Integer) value.value() : 0;
    }
}
