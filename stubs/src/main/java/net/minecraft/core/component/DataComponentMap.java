// Stand-in for Minecraft's DataComponentMap: only the members that the mod calls.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Data components by their type; the stand-in keeps them in a map. */
public class DataComponentMap implements DataComponentGetter {
    public static final DataComponentMap EMPTY = new DataComponentMap(Map.of());

    private final Map<DataComponentType<?>, Object> values;

    /**
     * Minecraft's DataComponentMap is an interface, but this stub is a class that keeps the map it
     * is given without copying it.
     */
    protected DataComponentMap(Map<DataComponentType<?>, Object> values) {
        this.values = values;
    }

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    @Override public <T> T get(DataComponentType<? extends T> type) {
        return (T) values.get(type);
    }

    public boolean has(DataComponentType<?> type) { return values.containsKey(type); }
    public Set<DataComponentType<?>> keySet() { return Collections.unmodifiableSet(values.keySet()); }
    public int size() { return values.size(); }
    public boolean isEmpty() { return values.isEmpty(); }

    /** The values of this map, for copying. */
    protected Map<DataComponentType<?>, Object> asMap() { return values; }

    @Override public boolean equals(Object o) { return o instanceof DataComponentMap m && values.equals(m.values); }
    @Override public int hashCode() { return values.hashCode(); }
    @Override public String toString() { return values.toString(); }

    public static class Builder {
        private final Map<DataComponentType<?>, Object> values = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            if (value == null) values.remove(type);
            else values.put(type, value);
            return this;
        }

        public Builder addAll(DataComponentMap map) {
            values.putAll(map.values);
            return this;
        }

        public DataComponentMap build() { return new DataComponentMap(new LinkedHashMap<>(values)); }
    }
}
