// Stand-in for Minecraft's MappedRegistry: the registry as ordered maps from identifier, key and value
// to the holder, with numeric ids in order of registration.
package net.minecraft.core;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byNumber = new ArrayList<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public synchronized Holder.Reference<T> register(ResourceKey<T> elementKey, T value) {
        Holder.Reference<T> ref = byId.get(elementKey.identifier());
        if (ref != null && ref.isBound()) {
            throw new IllegalStateException("Adding duplicate key '" + elementKey + "' to registry " + key.identifier());
        }
        if (ref == null) {
            ref = new Holder.Reference<>(elementKey, value);
            byId.put(elementKey.identifier(), ref);
        } else {
            ref.bindValue(value);
        }
        byValue.put(value, ref);
        byNumber.add(ref);
        return ref;
    }

    /** Gives the tag to the named elements (the stand-in's tag loading). */
    public synchronized void bindTag(TagKey<T> tag, Identifier... ids) {
        for (Identifier id : ids) {
            Holder.Reference<T> ref = byId.get(id);
            if (ref != null) ref.tags.add(tag);
        }
    }

    @Override
    public T getValue(Identifier id) {
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        return ref != null && ref.isBound() ? ref.value() : null;
    }

    @Override
    public T getValue(ResourceKey<T> elementKey) {
        return elementKey == null ? null : getValue(elementKey.identifier());
    }

    @Override
    public Identifier getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().identifier();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public boolean containsKey(Identifier id) {
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        return ref != null && ref.isBound();
    }

    @Override
    public boolean containsKey(ResourceKey<T> elementKey) {
        return containsKey(elementKey.identifier());
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byId.get(id)).filter(Holder.Reference::isBound);
    }

    @Override
    public Optional<T> getOptional(Identifier id) {
        return get(id).map(Holder.Reference::value);
    }

    @Override
    public Optional<T> getOptional(ResourceKey<T> elementKey) {
        return getOptional(elementKey.identifier());
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> elementKey) {
        return get(elementKey.identifier());
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    @Override
    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        return listElements().filter(r -> r.is(tag)).collect(Collectors.<Holder<T>>toList());
    }

    @Override
    public Stream<Holder.Reference<T>> listElements() {
        return List.copyOf(byNumber).stream();
    }

    @Override
    public Set<Identifier> keySet() {
        return byNumber.stream().map(r -> r.key().identifier()).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        return byNumber.stream().<Map.Entry<ResourceKey<T>, T>>map(r -> new AbstractMap.SimpleImmutableEntry<>(r.key(), r.value()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public Stream<T> stream() {
        return listElements().map(Holder.Reference::value);
    }

    @Override
    public Optional<Holder.Reference<T>> getRandom(RandomSource random) {
        List<Holder.Reference<T>> all = List.copyOf(byNumber);
        return all.isEmpty() ? Optional.empty() : Optional.of(all.get(random.nextInt(all.size())));
    }

    @Override
    public int getId(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? -1 : byNumber.indexOf(ref);
    }

    @Override
    public T byId(int id) {
        return id >= 0 && id < byNumber.size() ? byNumber.get(id).value() : null;
    }

    @Override
    public int size() {
        return byNumber.size();
    }

    @Override
    public Iterator<T> iterator() {
        return stream().iterator();
    }

    @Override
    public IdMap<Holder<T>> asHolderIdMap() {
        return new IdMap<>() {
            @Override
            public int getId(Holder<T> holder) {
                return MappedRegistry.this.getId(holder.value());
            }

            @Override
            public Holder<T> byId(int id) {
                return id >= 0 && id < byNumber.size() ? byNumber.get(id) : null;
            }

            @Override
            public int size() {
                return byNumber.size();
            }

            @Override
            public Iterator<Holder<T>> iterator() {
                return listElements().<Holder<T>>map(r -> r).iterator();
            }
        };
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
