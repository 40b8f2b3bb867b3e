// Stand-in for Minecraft's ListTag: an ordered list of tags of one type, readable by index.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override public byte getId() { return TAG_LIST; }

    /**
     * Any tag type is accepted by add and set, so a mixed list reports only its first element's
     * type; vanilla refuses a tag of another type.
     */
    public byte getElementType() { return list.isEmpty() ? TAG_END : list.get(0).getId(); }

    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    @Override public Tag set(int i, Tag t) { return list.set(i, t); }
    @Override public void add(int i, Tag t) { list.add(i, t); }
    @Override public Tag remove(int i) { return list.remove(i); }

    private Tag at(int i) { return i >= 0 && i < list.size() ? list.get(i) : null; }

    public CompoundTag getCompound(int i) { return at(i) instanceof CompoundTag c ? c : new CompoundTag(); }
    public String getString(int i) { Tag t = at(i); return t == null ? "" : t.getAsString(); }

    @Override public String getAsString() { return list.toString(); }
    @Override public String toString() { return getAsString(); }
}
