// Stand-in for Minecraft's DimensionType: only the members that the mod calls.
package net.minecraft.world.level.dimension;

/** What a dimension is like; here only its own clock, if any, and whether its time stands still. */
public class DimensionType {
    private final java.util.Optional<net.minecraft.core.Holder<net.minecraft.world.clock.WorldClock>> defaultClock;
    private final boolean fixedTime;

    public DimensionType() {
        this(java.util.Optional.empty(), false);
    }

    public DimensionType(java.util.Optional<net.minecraft.core.Holder<net.minecraft.world.clock.WorldClock>> defaultClock, boolean fixedTime) {
        this.defaultClock = defaultClock;
        this.fixedTime = fixedTime;
    }

    public java.util.Optional<net.minecraft.core.Holder<net.minecraft.world.clock.WorldClock>> defaultClock() { return defaultClock; }

    public boolean hasFixedTime() { return fixedTime; }

    /** The timelines that change this dimension's surroundings over the day; a stand-in type has none. */
    public net.minecraft.core.HolderSet<net.minecraft.world.timeline.Timeline> timelines() { return net.minecraft.core.HolderSet.direct(java.util.List.of()); }

    /** Whether the dimension has a roof of blocks over it, as the Nether has; a stand-in type has none. */
    public boolean hasCeiling() { return false; }

    /** The lowest block y of a level of this type. */
    public int minY() { return -64; }

    /** How many blocks high a level of this type is. */
    public int height() { return 384; }
}
