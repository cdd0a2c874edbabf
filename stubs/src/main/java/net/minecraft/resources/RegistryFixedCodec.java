// Stand-in for Minecraft's RegistryFixedCodec: only the members that the stand-in's codecs use.
package net.minecraft.resources;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;

/** An entry of a registry written as its id; with registry ops it is read as the registry's own holder, so that it is the same holder again. */
public final class RegistryFixedCodec<E> implements Codec<Holder<E>> {
    private final ResourceKey<? extends Registry<E>> registry;

    private RegistryFixedCodec(ResourceKey<? extends Registry<E>> registry) {
        this.registry = registry;
    }

    public static <E> RegistryFixedCodec<E> create(ResourceKey<? extends Registry<E>> registry) {
        return new RegistryFixedCodec<>(registry);
    }

    @Override
    public <T> DataResult<T> encode(Holder<E> entry, DynamicOps<T> ops, T prefix) {
        return entry.unwrapKey()
                .map(k -> DataResult.success(ops.createString(k.identifier().toString())))
                .orElseGet(() -> DataResult.error(() -> "An unregistered entry of " + registry.identifier() + " has no id"));
    }

    @Override
    public <T> DataResult<Pair<Holder<E>, T>> decode(DynamicOps<T> ops, T input) {
        return ops.getStringValue(input).flatMap(s -> {
            Identifier id = Identifier.tryParse(s);
            if (id == null) return DataResult.error(() -> "Not an id of " + registry.identifier() + ": " + s);
            ResourceKey<E> key = ResourceKey.create(registry, id);
            // Without registry ops, this stub makes an unbound holder. Minecraft's codec fails
            // instead, because it cannot reach the registry.
            Holder<E> entry = ops instanceof RegistryOps<T> r
                    ? r.lookupProvider().lookupOrThrow(registry).get(key).orElse(null)
                    : new Holder.Reference<>(key, null);
            if (entry == null) return DataResult.error(() -> "Unknown " + registry.identifier() + " " + id);
            return DataResult.success(Pair.of(entry, ops.empty()));
        });
    }
}
