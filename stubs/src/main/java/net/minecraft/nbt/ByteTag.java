// Stand-in for Minecraft's ByteTag: only the members that the mod calls.
package net.minecraft.nbt;

public record ByteTag(byte value) implements NumericTag {
    public static ByteTag valueOf(byte v) { return new ByteTag(v); }

    @Override public byte getId() { return TAG_BYTE; }
    @Override public ByteTag copy() { return this; }
    @Override public Number box() { return value; }
    @Override public String getAsString() { return String.valueOf(value); }
    /**
     * Prints 1 where Minecraft's SNBT gives 1b.
     */
    @Override public String toString() { return String.valueOf(value); }
}
