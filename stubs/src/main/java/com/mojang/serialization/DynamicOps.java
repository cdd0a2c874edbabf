// Stand-in for DataFixerUpper's DynamicOps: how one data format (JSON, NBT...) builds and reads
// numbers, booleans, strings, lists, maps and byte buffers.
package com.mojang.serialization;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number n);

    T createBoolean(boolean b);

    T createString(String s);

    T createList(Stream<T> elements);

    /** Builds a map value with string keys, in order. */
    T createMap(Map<String, T> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    /** Reads a map value with string keys, in order. */
    DataResult<Map<String, T>> getMapValues(T input);

    default T createInt(int i) {
        return createNumeric(i);
    }

    default T createLong(long l) {
        return createNumeric(l);
    }

    default T createFloat(float f) {
        return createNumeric(f);
    }

    default T createDouble(double d) {
        return createNumeric(d);
    }

    default T createByte(byte b) {
        return createNumeric(b);
    }

    default T createShort(short s) {
        return createNumeric(s);
    }

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    default T createByteList(ByteBuffer buffer) {
        // Writes only the bytes from the buffer's position to its limit, while DataFixerUpper's
        // default writes every byte from index 0 to the capacity.
        ByteBuffer b = buffer.duplicate();
        Stream.Builder<T> out = Stream.builder();
        while (b.hasRemaining()) out.add(createByte(b.get()));
        return createList(out.build());
    }

    default DataResult<ByteBuffer> getByteBuffer(T input) {
        return getStream(input).flatMap(s -> {
            List<T> list = s.toList();
            byte[] bytes = new byte[list.size()];
            for (int i = 0; i < bytes.length; i++) {
                DataResult<Number> n = getNumberValue(list.get(i));
                if (n.isError()) return DataResult.error(() -> "Not a byte list: " + input);
                bytes[i] = n.getOrThrow().byteValue();
            }
            return DataResult.success(ByteBuffer.wrap(bytes));
        });
    }

    default T emptyMap() {
        return createMap(new LinkedHashMap<>());
    }

    default T emptyList() {
        return createList(Stream.empty());
    }

    /** Adds the entries to a map value (the prefix), giving a new map value. */
    default DataResult<T> mergeToMap(T prefix, Map<String, T> entries) {
        Map<String, T> all = new LinkedHashMap<>();
        if (prefix != null && !prefix.equals(empty())) {
            DataResult<Map<String, T>> old = getMapValues(prefix);
            if (old.isError()) return DataResult.error(() -> "Not a map: " + prefix, prefix);
            all.putAll(old.getOrThrow());
        }
        all.putAll(entries);
        return DataResult.success(createMap(all));
    }

    /** Converts a value of this format into another format. */
    default <U> U convertTo(DynamicOps<U> out, T input) {
        DataResult<Map<String, T>> map = getMapValues(input);
        if (map.isSuccess()) {
            Map<String, U> m = new LinkedHashMap<>();
            map.getOrThrow().forEach((k, v) -> m.put(k, convertTo(out, v)));
            return out.createMap(m);
        }
        DataResult<String> s = getStringValue(input);
        if (s.isSuccess()) return out.createString(s.getOrThrow());
        DataResult<Number> n = getNumberValue(input);
        if (n.isSuccess()) {
            Number v = n.getOrThrow();
            if (v instanceof Integer i) return out.createInt(i);
            if (v instanceof Long l) return out.createLong(l);
            if (v instanceof Float f) return out.createFloat(f);
            if (v instanceof Double d) return out.createDouble(d);
            if (v instanceof Byte b) return out.createByte(b);
            if (v instanceof Short sh) return out.createShort(sh);
            return out.createNumeric(v);
        }
        DataResult<Stream<T>> list = getStream(input);
        if (list.isSuccess()) return out.createList(list.getOrThrow().map(e -> convertTo(out, e)));
        return out.empty();
    }
}
