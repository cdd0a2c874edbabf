// Stand-in for Minecraft's PoiManager: only the members that the mod calls.
package net.minecraft.world.entity.ai.village.poi;

/** Finds the points of interest of a level from the blocks it holds and the registered POI types. */
public class PoiManager {
    public enum Occupancy { HAS_SPACE, IS_OCCUPIED, ANY }

    private final net.minecraft.world.level.Level level;

    public PoiManager(net.minecraft.world.level.Level level) {
        this.level = level;
    }

    /** Every point of interest of a matching type within {@code distance} blocks of {@code pos}; the stand-in keeps no tickets, so every one has space. */
    public java.util.stream.Stream<PoiRecord> getInRange(java.util.function.Predicate<net.minecraft.core.Holder<PoiType>> type,
            net.minecraft.core.BlockPos pos, int distance, Occupancy occupancy) {
        if (occupancy == Occupancy.IS_OCCUPIED) return java.util.stream.Stream.empty();
        long d2 = (long) distance * distance;
        java.util.List<PoiRecord> uit = new java.util.ArrayList<>();
        for (net.minecraft.core.BlockPos p : java.util.List.copyOf(level.filledPositions())) {
            if (p.distSqr(pos) > d2) continue;
            net.minecraft.world.level.block.state.BlockState state = level.getBlockState(p);
            net.minecraft.core.registries.BuiltInRegistries.POINT_OF_INTEREST_TYPE.listElements()
                    .filter(h -> h.value().is(state) && type.test(h))
                    .findFirst().ifPresent(h -> uit.add(new PoiRecord(p, h)));
        }
        // Sorted nearest first here. Minecraft's getInRange promises no order.
        uit.sort(java.util.Comparator.comparingDouble(r -> r.getPos().distSqr(pos)));
        return uit.stream();
    }
}
