// Stand-in for Minecraft's StringTag: only the members that the mod calls.
package net.minecraft.nbt;

import java.util.Optional;

/**
 * toString always uses double quotes, while Minecraft's printer picks single quotes for text
 * containing a double quote.
 */
public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String v) { return new StringTag(v); }

    @Override public byte getId() { return TAG_STRING; }
    @Override public StringTag copy() { return this; }
    @Override public Optional<String> asString() { return Optional.of(value); }
    @Override public String getAsString() { return value; }
    @Override public String toString() { return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
}
