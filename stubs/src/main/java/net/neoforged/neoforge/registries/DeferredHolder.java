// Stand-in for NeoForge's DeferredHolder: a holder for a registry entry that is filled in when the
// host fires registration.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private Holder<R> holder;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) {
        return new DeferredHolder<>(key);
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, Identifier id) {
        return create(ResourceKey.create(registryKey, id));
    }

    /** The registry's holder for this key, once the entry is registered. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Holder<R> holder() {
        if (holder == null || !holder.isBound()) {
            Registry registry = DeferredRegister.registryFor(ResourceKey.createRegistryKey(key.registry()));
            // If the registry is not found, holder stays null, so value() throws the same
            // NullPointerException as for an unregistered key; NeoForge throws
            // IllegalStateException when the registry is missing.
            if (registry != null) {
                Optional<Holder.Reference<R>> h = registry.get(key);
                if (h.isPresent()) holder = h.get();
            }
        }
        return holder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        return (T) value();
    }

    @Override
    public R value() {
        Holder<R> h = holder();
        if (h == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return h.value();
    }

    @Override
    public boolean isBound() {
        Holder<R> h = holder();
        return h != null && h.isBound();
    }

    public Optional<T> asOptional() {
        return isBound() ? Optional.of(get()) : Optional.empty();
    }

    public Identifier getId() {
        return key.identifier();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    public Holder<R> getDelegate() {
        Holder<R> h = holder();
        return h != null ? h : this;
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    @Override
    public boolean is(TagKey<R> tag) {
        Holder<R> h = holder();
        return h != null && h.is(tag);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Holder<?> h && h.unwrapKey().map(k -> k == key).orElse(false);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
