// Stand-in for Minecraft's FloatTag: only the members that the mod calls.
package net.minecraft.nbt;

public record FloatTag(float value) implements NumericTag {
    public static FloatTag valueOf(float v) { return new FloatTag(v); }

    @Override public byte getId() { return TAG_FLOAT; }
    @Override public FloatTag copy() { return this; }
    @Override public Number box() { return value; }
    @Override public String getAsString() { return String.valueOf(value); }
    /**
     * Prints 1.0 where Minecraft's SNBT gives 1.0f.
     */
    @Override public String toString() { return String.valueOf(value); }
}
