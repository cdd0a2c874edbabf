// Stand-in for Minecraft's IntTag: only the members that the mod calls.
package net.minecraft.nbt;

public record IntTag(int value) implements NumericTag {
    /**
     * Makes a new record on each call; Minecraft caches small values.
     */
    public static IntTag valueOf(int v) { return new IntTag(v); }

    @Override public byte getId() { return TAG_INT; }
    @Override public IntTag copy() { return this; }
    @Override public Number box() { return value; }
    @Override public String getAsString() { return String.valueOf(value); }
    @Override public String toString() { return String.valueOf(value); }
}
