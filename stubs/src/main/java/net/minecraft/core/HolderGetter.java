// Stand-in for Minecraft's HolderGetter: only the members that the mod calls.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface HolderGetter<T> {
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    default Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        return get(key).orElseThrow(() -> new IllegalStateException("Missing element " + key));
    }

    /** The tag's members, when it has any; a getter that keeps no tags has none. */
    default Optional<HolderSet<T>> get(net.minecraft.tags.TagKey<T> tag) {
        HolderSet<T> set = getOrThrow(tag);
        return set.holders().isEmpty() ? Optional.empty() : Optional.of(set);
    }

    /** The members of a tag, read each time (tags are bound after the lookup is made); empty where the getter keeps no tags. */
    default HolderSet<T> getOrThrow(net.minecraft.tags.TagKey<T> tag) {
        return () -> {
            java.util.List<Holder<T>> l = new java.util.ArrayList<>();
            if (this instanceof Registry<?> r) {
                @SuppressWarnings("unchecked") Registry<T> reg = (Registry<T>) r;
                reg.getTagOrEmpty(tag).forEach(l::add);
            }
            return l;
        };
    }
}
