// Stand-in for Minecraft's Timeline: only the members that the mod calls.
package net.minecraft.world.timeline;

/** A course over a clock's day along which attributes of the surroundings change. */
public class Timeline {
    /** A timeline as its data file holds it: the clock it runs on. */
    public static final com.mojang.serialization.Codec<Timeline> DIRECT_CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
            net.minecraft.world.clock.WorldClock.CODEC.fieldOf("clock").forGetter(Timeline::clock)
    ).apply(i, clock -> new Timeline(clock, java.util.Set.of())));

    /** A timeline by its id; with registry ops it is the registry's own holder. */
    public static final com.mojang.serialization.Codec<net.minecraft.core.Holder<Timeline>> CODEC = new com.mojang.serialization.Codec<>() {
        @Override
        public <T> com.mojang.serialization.DataResult<T> encode(net.minecraft.core.Holder<Timeline> timeline, com.mojang.serialization.DynamicOps<T> ops, T prefix) {
            return timeline.unwrapKey()
                    .map(k -> com.mojang.serialization.DataResult.success(ops.createString(k.identifier().toString())))
                    .orElseGet(() -> com.mojang.serialization.DataResult.error(() -> "An unregistered timeline has no id"));
        }

        @Override
        public <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<net.minecraft.core.Holder<Timeline>, T>> decode(
                com.mojang.serialization.DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).flatMap(s -> {
                net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(s);
                if (id == null) return com.mojang.serialization.DataResult.error(() -> "Not a timeline id: " + s);
                net.minecraft.resources.ResourceKey<Timeline> key =
                        net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.TIMELINE, id);
                net.minecraft.core.Holder<Timeline> timeline = ops instanceof net.minecraft.resources.RegistryOps<T> r
                        ? r.lookupProvider().lookupOrThrow(net.minecraft.core.registries.Registries.TIMELINE).get(key).orElse(null)
                        : new net.minecraft.core.Holder.Reference<>(key, null);
                if (timeline == null) return com.mojang.serialization.DataResult.error(() -> "Unknown timeline " + id);
                return com.mojang.serialization.DataResult.success(com.mojang.datafixers.util.Pair.of(timeline, ops.empty()));
            });
        }
    };

    private final net.minecraft.core.Holder<net.minecraft.world.clock.WorldClock> clock;
    private final java.util.Set<net.minecraft.world.attribute.EnvironmentAttribute<?>> attributes;

    public Timeline(net.minecraft.core.Holder<net.minecraft.world.clock.WorldClock> clock,
                    java.util.Set<net.minecraft.world.attribute.EnvironmentAttribute<?>> attributes) {
        this.clock = clock;
        this.attributes = java.util.Set.copyOf(attributes);
    }

    /** The clock this timeline runs on. */
    public net.minecraft.core.Holder<net.minecraft.world.clock.WorldClock> clock() { return clock; }

    /** The attributes this timeline changes. */
    public java.util.Set<net.minecraft.world.attribute.EnvironmentAttribute<?>> attributes() { return attributes; }

    /** Reads the track of one attribute at the clock's time. */
    public interface Sampler<T> {
        T applyTimeBased(T value, int cache);
    }

    /** The sampler of an attribute's track; the stand-in keeps no tracks (no sky is drawn), so the value passes unchanged. */
    public <T> Sampler<T> createTrackSampler(net.minecraft.world.attribute.EnvironmentAttribute<T> attribute,
                                             net.minecraft.world.clock.ServerClockManager clocks) {
        return (value, cache) -> value;
    }
}
