// Stand-in for Minecraft's TagParser: only the members that the mod calls.
package net.minecraft.nbt;

public class TagParser {
    private static final java.util.regex.Pattern INT = java.util.regex.Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final java.util.regex.Pattern DOUBLE = java.util.regex.Pattern.compile("[-+]?(?:[0-9]+\\.?|[0-9]*\\.[0-9]+)(?:e[-+]?[0-9]+)?", java.util.regex.Pattern.CASE_INSENSITIVE);

    /** Reads one compound written as text ("{a:1b,b:\"x\",c:[1,2]}"), with nothing after it. */
    public static CompoundTag parseCompoundFully(String text) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        com.mojang.brigadier.StringReader reader = new com.mojang.brigadier.StringReader(text);
        reader.skipWhitespace();
        CompoundTag tag = readCompound(reader);
        reader.skipWhitespace();
        if (reader.canRead()) throw com.mojang.brigadier.exceptions.CommandSyntaxException.at(reader, reader.getCursor(), "Unexpected trailing data");
        return tag;
    }

    private static CompoundTag readCompound(com.mojang.brigadier.StringReader reader) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        reader.expect('{');
        CompoundTag tag = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            int start = reader.getCursor();
            String key = reader.readString();
            if (key.isEmpty()) throw com.mojang.brigadier.exceptions.CommandSyntaxException.at(reader, start, "Expected key");
            reader.skipWhitespace();
            reader.expect(':');
            reader.skipWhitespace();
            tag.put(key, readValue(reader));
            if (!next(reader)) break;
        }
        reader.skipWhitespace();
        reader.expect('}');
        return tag;
    }

    /** Skips a comma between entries; false when there is none. */
    private static boolean next(com.mojang.brigadier.StringReader reader) {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    private static Tag readValue(com.mojang.brigadier.StringReader reader) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw com.mojang.brigadier.exceptions.CommandSyntaxException.at(reader, reader.getCursor(), "Expected value");
        char c = reader.peek();
        if (c == '{') return readCompound(reader);
        if (c == '[') return readList(reader);
        if (com.mojang.brigadier.StringReader.isQuotedStringStart(c)) return StringTag.valueOf(reader.readQuotedString());
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        if (word.isEmpty()) throw com.mojang.brigadier.exceptions.CommandSyntaxException.at(reader, start, "Expected value");
        return type(word);
    }

    /** The tag of an unquoted word: a number by its suffix, true/false as a byte, else a string. */
    private static Tag type(String word) {
        try {
            char last = Character.toLowerCase(word.charAt(word.length() - 1));
            String body = word.substring(0, word.length() - 1);
            switch (last) {
                case 'b': if (INT.matcher(body).matches()) return ByteTag.valueOf(Byte.parseByte(body)); break;
                case 's': if (INT.matcher(body).matches()) return ShortTag.valueOf(Short.parseShort(body)); break;
                case 'l': if (INT.matcher(body).matches()) return LongTag.valueOf(Long.parseLong(body)); break;
                case 'f': if (DOUBLE.matcher(body).matches()) return FloatTag.valueOf(Float.parseFloat(body)); break;
                case 'd': if (DOUBLE.matcher(body).matches()) return DoubleTag.valueOf(Double.parseDouble(body)); break;
                default: break;
            }
            if (INT.matcher(word).matches()) return IntTag.valueOf(Integer.parseInt(word));
            if (DOUBLE.matcher(word).matches()) return DoubleTag.valueOf(Double.parseDouble(word));
        } catch (NumberFormatException ignored) {
            // out of range: read as a string, as the game does
        }
        if (word.equalsIgnoreCase("true")) return ByteTag.valueOf((byte) 1);
        if (word.equalsIgnoreCase("false")) return ByteTag.valueOf((byte) 0);
        return StringTag.valueOf(word);
    }

    private static Tag readList(com.mojang.brigadier.StringReader reader) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        reader.expect('[');
        reader.skipWhitespace();
        if (reader.canRead(2) && reader.peek(1) == ';' && "BIL".indexOf(reader.peek()) >= 0) {
            char kind = reader.read();
            reader.skip();
            java.util.List<Tag> values = new java.util.ArrayList<>();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                values.add(readValue(reader));
                if (!next(reader)) break;
            }
            reader.skipWhitespace();
            reader.expect(']');
            return switch (kind) {
                case 'B' -> {
                    byte[] a = new byte[values.size()];
                    // In all three array kinds, elements that are not numbers become 0 and
                    // fractions are cut off, where the game fails the parse on such elements.
                    for (int i = 0; i < a.length; i++) a[i] = values.get(i).asNumber().orElse(0).byteValue();
                    yield new ByteArrayTag(a);
                }
                case 'I' -> new IntArrayTag(values.stream().mapToInt(t -> t.asNumber().orElse(0).intValue()).toArray());
                default -> new LongArrayTag(values.stream().mapToLong(t -> t.asNumber().orElse(0).longValue()).toArray());
            };
        }
        ListTag list = new ListTag();
        while (reader.canRead() && reader.peek() != ']') {
            list.add(readValue(reader));
            if (!next(reader)) break;
        }
        reader.skipWhitespace();
        reader.expect(']');
        return list;
    }
}
