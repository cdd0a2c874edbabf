// Stand-in for Minecraft's WeatheringCopper: only the members that the mod calls. Which block a
// copper block weathers into comes from data (the oxidizables data map); the stand-in loads no
// data, so the table starts empty and nothing weathers unless a pair is put in.
package net.minecraft.world.level.block;

public interface WeatheringCopper {
    enum WeatherState implements net.minecraft.util.StringRepresentable {
        UNAFFECTED, EXPOSED, WEATHERED, OXIDIZED;

        @Override
        public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
    }

    /** The next weathering stage of each block. */
    java.util.Map<Block, Block> NEXT_BY_BLOCK = new java.util.concurrent.ConcurrentHashMap<>();

    WeatherState getAge();

    static java.util.Optional<Block> getNext(Block block) {
        return java.util.Optional.ofNullable(NEXT_BY_BLOCK.get(block));
    }

    /** A random tick may turn the block into its next stage (the game's chance is 1 in 1138 per tick, about). */
    default void changeOverTime(net.minecraft.world.level.block.state.BlockState state, net.minecraft.server.level.ServerLevel level,
            net.minecraft.core.BlockPos pos, net.minecraft.util.RandomSource random) {
        java.util.Optional<Block> next = getNext(state.getBlock());
        // The game's roll also depends on the stage and on nearby copper of other ages; this stub
        // rolls one fixed chance per tick and looks at no neighbours.
        if (next.isPresent() && random.nextFloat() < 0.05688889F * 0.1F) {
            level.setBlockAndUpdate(pos, next.get().withPropertiesOf(state));
        }
    }
}
