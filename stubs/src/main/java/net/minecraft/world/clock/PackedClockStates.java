// Stand-in for Minecraft's PackedClockStates: only the members that the mod calls.
package net.minecraft.world.clock;

/** The states of all world clocks, by clock, as they are saved. */
public record PackedClockStates(java.util.Map<net.minecraft.core.Holder<WorldClock>, ClockState> clocks) {
    public static final com.mojang.serialization.Codec<PackedClockStates> CODEC =
            com.mojang.serialization.Codec.unboundedMap(WorldClock.CODEC, ClockState.CODEC).xmap(PackedClockStates::new, PackedClockStates::clocks);
}
