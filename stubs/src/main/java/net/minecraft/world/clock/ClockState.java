// Stand-in for Minecraft's ClockState: only the members that the mod calls.
package net.minecraft.world.clock;

/** A clock as saved: its total ticks and how fast it runs. */
public record ClockState(long totalTicks, float rate) {
    public static final com.mojang.serialization.Codec<ClockState> CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
            com.mojang.serialization.Codec.LONG.fieldOf("total_ticks").forGetter(ClockState::totalTicks),
            com.mojang.serialization.Codec.FLOAT.fieldOf("rate").forGetter(ClockState::rate)
    ).apply(i, ClockState::new));
}
