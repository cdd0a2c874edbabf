// Stand-in for Minecraft's ServerClockManager: only the members that the mod calls.
package net.minecraft.world.clock;

/** Keeps the total ticks of each world clock; the server's saved data "world_clocks". */
public class ServerClockManager extends net.minecraft.world.level.saveddata.SavedData {
    public static final net.minecraft.world.level.saveddata.SavedDataType<ServerClockManager> TYPE =
            new net.minecraft.world.level.saveddata.SavedDataType<>("world_clocks", ServerClockManager::new,
                    PackedClockStates.CODEC.xmap(p -> { ServerClockManager m = new ServerClockManager(); m.unpack(p); return m; },
                            ServerClockManager::packState), null);

    private final java.util.Map<Object, Long> ticks = new java.util.HashMap<>();
    /** The holder of each clock that has a state, by its key. */
    private final java.util.Map<Object, net.minecraft.core.Holder<WorldClock>> holders = new java.util.LinkedHashMap<>();

    /** The state of every clock that was set, for saving. */
    public PackedClockStates packState() {
        java.util.Map<net.minecraft.core.Holder<WorldClock>, ClockState> out = new java.util.LinkedHashMap<>();
        holders.forEach((k, h) -> out.put(h, new ClockState(getTotalTicks(h), getRate(h))));
        return new PackedClockStates(out);
    }

    private void unpack(PackedClockStates states) {
        states.clocks().forEach((h, s) -> {
            setTotalTicks(h, s.totalTicks());
            setRate(h, s.rate());
        });
    }

    private static Object key(net.minecraft.core.Holder<WorldClock> clock) {
        return clock.unwrapKey().<Object>map(k -> k).orElse(clock);
    }

    public long getTotalTicks(net.minecraft.core.Holder<WorldClock> clock) {
        return ticks.getOrDefault(key(clock), 0L);
    }

    public void setTotalTicks(net.minecraft.core.Holder<WorldClock> clock, long total) {
        holders.putIfAbsent(key(clock), clock);
        ticks.put(key(clock), total);
    }

    private final java.util.Map<Object, Float> rates = new java.util.HashMap<>();

    /** How many ticks the clock advances per server tick. */
    public float getRate(net.minecraft.core.Holder<WorldClock> clock) {
        return rates.getOrDefault(key(clock), 1.0F);
    }

    public void setRate(net.minecraft.core.Holder<WorldClock> clock, float rate) {
        holders.putIfAbsent(key(clock), clock);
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
