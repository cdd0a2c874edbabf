// Stand-in for Minecraft's FireBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class FireBlock extends net.minecraft.world.level.block.Block {
    public FireBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    private final java.util.Map<net.minecraft.world.level.block.Block, int[]> flammable = new java.util.concurrent.ConcurrentHashMap<>();

    /** How easily a block catches fire and how fast it burns away. */
    public void setFlammable(net.minecraft.world.level.block.Block block, int igniteOdds, int burnOdds) {
        flammable.put(block, new int[]{igniteOdds, burnOdds});
    }

    public int getIgniteOdds(net.minecraft.world.level.block.state.BlockState state) {
        int[] f = flammable.get(state.getBlock());
        // The game's fire also gives 0 for a waterlogged state, but here only the block counts.
        return f == null ? 0 : f[0];
    }

    public int getBurnOdds(net.minecraft.world.level.block.state.BlockState state) {
        int[] f = flammable.get(state.getBlock());
        return f == null ? 0 : f[1];
    }
}
