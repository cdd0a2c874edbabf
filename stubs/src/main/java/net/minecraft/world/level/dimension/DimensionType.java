// Stand-in for Minecraft's DimensionType: only the members that the mod calls.
package net.minecraft.world.level.dimension;

/** What a dimension is like; here only its own clock, if any, its timelines, and whether its time stands still. */
public class DimensionType {
    /** A dimension type as its data file holds it; what the file leaves out is as in the overworld. */
    public static final com.mojang.serialization.Codec<DimensionType> DIRECT_CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
            net.minecraft.world.clock.WorldClock.CODEC.optionalFieldOf("default_clock").forGetter(DimensionType::defaultClock),
            net.minecraft.world.timeline.Timeline.CODEC.listOf().optionalFieldOf("timelines", java.util.List.of()).forGetter(t -> t.timelines),
            com.mojang.serialization.Codec.BOOL.optionalFieldOf("has_fixed_time", false).forGetter(DimensionType::hasFixedTime)
    ).apply(i, DimensionType::new));

    /**
     * Only these three values come from data here; ceiling, lowest y and height are fixed values
     * below, where Minecraft reads them from the type's data.
     */
    private final java.util.Optional<net.minecraft.core.Holder<net.minecraft.world.clock.WorldClock>> defaultClock;
    private final boolean fixedTime;
    private final java.util.List<net.minecraft.core.Holder<net.minecraft.world.timeline.Timeline>> timelines;

    public DimensionType() {
        this(java.util.Optional.empty(), java.util.List.of(), false);
    }

    public DimensionType(java.util.Optional<net.minecraft.core.Holder<net.minecraft.world.clock.WorldClock>> defaultClock,
                         java.util.List<net.minecraft.core.Holder<net.minecraft.world.timeline.Timeline>> timelines,
                         boolean fixedTime) {
        this.defaultClock = defaultClock;
        this.timelines = java.util.List.copyOf(timelines);
        this.fixedTime = fixedTime;
    }

    public java.util.Optional<net.minecraft.core.Holder<net.minecraft.world.clock.WorldClock>> defaultClock() { return defaultClock; }

    public boolean hasFixedTime() { return fixedTime; }

    /** The timelines that change this dimension's surroundings over the day. */
    public net.minecraft.core.HolderSet<net.minecraft.world.timeline.Timeline> timelines() { return net.minecraft.core.HolderSet.direct(timelines); }

    /** Whether the dimension has a roof of blocks over it, as the Nether has; a stand-in type has none. */
    public boolean hasCeiling() { return false; }

    /** The lowest block y of a level of this type. */
    public int minY() { return -64; }

    /** How many blocks high a level of this type is. */
    public int height() { return 384; }
}
