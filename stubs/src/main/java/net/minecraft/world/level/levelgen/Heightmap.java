// Stand-in for Minecraft's Heightmap: only the members that the mod calls.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES;

        /**
         * Whether this height map counts the block: the surface maps count every block but air, the ocean floor the
         * blocks that stop movement, the motion maps those and fluids too (the last one leaves leaves out).
         */
        public boolean counts(net.minecraft.world.level.block.state.BlockState s) {
            return switch (this) {
                case WORLD_SURFACE, WORLD_SURFACE_WG -> !s.isAir();
                case OCEAN_FLOOR, OCEAN_FLOOR_WG -> s.blocksMotion();
                case MOTION_BLOCKING -> s.blocksMotion() || !s.getFluidState().isEmpty();
                case MOTION_BLOCKING_NO_LEAVES -> (s.blocksMotion() || !s.getFluidState().isEmpty())
                        && !(s.getBlock() instanceof net.minecraft.world.level.block.LeavesBlock);
            };
        }
    }
}
