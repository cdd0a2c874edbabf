// Stand-in for Minecraft's ShortTag: only the members that the mod calls.
package net.minecraft.nbt;

public record ShortTag(short value) implements NumericTag {
    public static ShortTag valueOf(short v) { return new ShortTag(v); }

    @Override public byte getId() { return TAG_SHORT; }
    @Override public ShortTag copy() { return this; }
    @Override public Number box() { return value; }
    @Override public String getAsString() { return String.valueOf(value); }
    /**
     * Unlike the game, no s suffix is printed.
     */
    @Override public String toString() { return String.valueOf(value); }
}
