// Stand-in for Minecraft's LongTag: only the members that the mod calls.
package net.minecraft.nbt;

public record LongTag(long value) implements NumericTag {
    public static LongTag valueOf(long v) { return new LongTag(v); }

    @Override public byte getId() { return TAG_LONG; }
    @Override public LongTag copy() { return this; }
    @Override public Number box() { return value; }
    @Override public String getAsString() { return String.valueOf(value); }
    /**
     * Prints 1 where Minecraft's SNBT gives 1L.
     */
    @Override public String toString() { return String.valueOf(value); }
}
