// Stand-in for Minecraft's Timeline: only the members that the mod calls.
package net.minecraft.world.timeline;

/** A course over a clock's day along which attributes of the surroundings change. */
public class Timeline {
    /** A timeline as its data file holds it: the clock it runs on. */
    public static final com.mojang.serialization.Codec<Timeline> DIRECT_CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
            net.minecraft.world.clock.WorldClock.CODEC.fieldOf("clock").forGetter(Timeline::clock)
    ).apply(i, clock -> new Timeline(clock, java.util.Set.of())));

    /** A timeline by its id; with registry ops it is the registry's own holder. */
    public static final com.mojang.serialization.Codec<net.minecraft.core.Holder<Timeline>> CODEC =
            net.minecraft.resources.RegistryFixedCodec.create(net.minecraft.core.registries.Registries.TIMELINE);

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
