// Stand-in for Minecraft's ServerClockManager: only the members that the mod calls.
package net.minecraft.world.clock;

/** Keeps the total ticks of each world clock. */
public class ServerClockManager {
    private final java.util.Map<Object, Long> ticks = new java.util.HashMap<>();

    private static Object key(net.minecraft.core.Holder<WorldClock> clock) {
        return clock.unwrapKey().<Object>map(k -> k).orElse(clock);
    }

    public long getTotalTicks(net.minecraft.core.Holder<WorldClock> clock) {
        return ticks.getOrDefault(key(clock), 0L);
    }

    public void setTotalTicks(net.minecraft.core.Holder<WorldClock> clock, long total) {
        ticks.put(key(clock), total);
    }

    private final java.util.Map<Object, Float> rates = new java.util.HashMap<>();

    /** How many ticks the clock advances per server tick. */
    public float getRate(net.minecraft.core.Holder<WorldClock> clock) {
        return rates.getOrDefault(key(clock), 1.0F);
    }

    public void setRate(net.minecraft.core.Holder<WorldClock> clock, float rate) {
        rates.put(key(clock), rate);
    }

    /** Moves the clock forward to the next time the marker comes round; true when it moved. */
    public boolean moveToTimeMarker(net.minecraft.core.Holder<WorldClock> clock, ClockTimeMarker marker) {
        long now = getTotalTicks(clock);
        long to = Math.floorDiv(now, 24000L) * 24000L + marker.dayTime();
        if (to < now) to += 24000L;
        setTotalTicks(clock, to);
        return true;
    }
}
