// Stand-in for Minecraft's ListTag: only the members that the mod calls.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() { this.list = new ArrayList<>(); }

    public ListTag(int capacity) { this.list = new ArrayList<>(capacity); }

    @Override public byte getId() { return TAG_LIST; }

    @Override public ListTag copy() {
        ListTag l = new ListTag();
        for (Tag t : list) l.list.add(t.copy());
        return l;
    }

    @Override public int size() { return list.size(); }
    @Override public Tag get(int i) { return list.get(i); }
    @Override public Tag set(int i, Tag t) { return list.set(i, t); }
    @Override public void add(int i, Tag t) { list.add(i, t); }
    @Override public Tag remove(int i) { return list.remove(i); }

    public Optional<CompoundTag> getCompound(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? Optional.of(c) : Optional.empty(); }
    public CompoundTag getCompoundOrEmpty(int i) { return getCompound(i).orElseGet(CompoundTag::new); }
    public Optional<ListTag> getList(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof ListTag l ? Optional.of(l) : Optional.empty(); }
    public ListTag getListOrEmpty(int i) { return getList(i).orElseGet(ListTag::new); }
    public Optional<String> getString(int i) { return i >= 0 && i < list.size() ? list.get(i).asString() : Optional.empty(); }
    public String getStringOr(int i, String d) { return getString(i).orElse(d); }
    public Optional<Integer> getInt(int i) { return i >= 0 && i < list.size() ? list.get(i).asInt() : Optional.empty(); }
    public int getIntOr(int i, int d) { return getInt(i).orElse(d); }
    public Optional<Double> getDouble(int i) { return i >= 0 && i < list.size() ? list.get(i).asDouble() : Optional.empty(); }
    public double getDoubleOr(int i, double d) { return getDouble(i).orElse(d); }
    public Optional<Float> getFloat(int i) { return i >= 0 && i < list.size() ? list.get(i).asFloat() : Optional.empty(); }
    public float getFloatOr(int i, float d) { return getFloat(i).orElse(d); }

    /**
     * Prints [1, 2] with spaces and the stubs' element strings; Minecraft prints SNBT, such as
     * [1b,2b] for bytes.
     */
    @Override public String toString() { return list.toString(); }
}
