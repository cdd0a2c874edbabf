// Stand-in for Minecraft's StateHolder: a set of property values of one owner (a block), looked up in its StateDefinition.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O owner;
    private final Map<Property<?>, Comparable<?>> values;
    Map<Map<Property<?>, Comparable<?>>, S> table;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = Map.copyOf(values);
    }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }
    public Collection<Property<?>> getProperties() { return values.keySet(); }
    public boolean hasProperty(Property<?> p) { return values.containsKey(p); }

    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + owner);
        return p.getValueClass().cast(v);
    }

    public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        return v == null ? Optional.empty() : Optional.of(p.getValueClass().cast(v));
    }

    public <T extends Comparable<T>> T getValueOrElse(Property<T> p, T fallback) {
        return getOptionalValue(p).orElse(fallback);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>, V extends T> S setValue(Property<T> p, V value) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + owner);
        if (!p.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + p + " to " + value + " on " + owner);
        if (values.get(p).equals(value)) return (S) this;
        Map<Property<?>, Comparable<?>> m = new HashMap<>(values);
        m.put(p, value);
        return table.get(m);
    }

    public <T extends Comparable<T>, V extends T> S trySetValue(Property<T> p, V value) {
        return hasProperty(p) ? setValue(p, value) : castThis();
    }

    @SuppressWarnings("unchecked")
    private S castThis() { return (S) this; }

    public <T extends Comparable<T>> S cycle(Property<T> p) {
        java.util.List<T> all = p.getPossibleValues();
        T next = all.get((all.indexOf(getValue(p)) + 1) % all.size());
        return setValue(p, next);
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder(String.valueOf(owner));
        if (!values.isEmpty()) {
            b.append('[');
            boolean eerste = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : new java.util.TreeMap<String, Map.Entry<Property<?>, Comparable<?>>>(
                    values.entrySet().stream().collect(java.util.stream.Collectors.toMap(x -> x.getKey().getName(), x -> x))).values()) {
                if (!eerste) b.append(',');
                eerste = false;
                b.append(e.getKey().getName()).append('=').append(e.getKey().getNameUnchecked(e.getValue()));
            }
            b.append(']');
        }
        return b.toString();
    }
}
