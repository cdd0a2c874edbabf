// Stand-in for Minecraft's DoubleTag: only the members that the mod calls.
package net.minecraft.nbt;

public record DoubleTag(double value) implements NumericTag {
    public static DoubleTag valueOf(double v) { return new DoubleTag(v); }

    @Override public byte getId() { return TAG_DOUBLE; }
    @Override public DoubleTag copy() { return this; }
    @Override public Number box() { return value; }
    @Override public String getAsString() { return String.valueOf(value); }
    /**
     * Prints 1.0 where Minecraft's SNBT gives 1.0d.
     */
    @Override public String toString() { return String.valueOf(value); }
}
