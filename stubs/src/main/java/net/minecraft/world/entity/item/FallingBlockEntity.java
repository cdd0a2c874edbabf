// Stand-in for Minecraft's FallingBlockEntity: only the members that the mod calls.
package net.minecraft.world.entity.item;

public class FallingBlockEntity extends net.minecraft.world.entity.Entity {
    public FallingBlockEntity(net.minecraft.world.entity.EntityType<? extends FallingBlockEntity> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    private net.minecraft.world.level.block.state.BlockState blockState = net.minecraft.world.level.block.Blocks.SAND.defaultBlockState();

    public net.minecraft.world.level.block.state.BlockState getBlockState() { return blockState; }

    public void setBlockState(net.minecraft.world.level.block.state.BlockState state) { this.blockState = state; }

    private float fallDamagePerDistance;
    private int fallDamageMax;

    /** Makes it hurt what it lands on: so much per block fallen, at most max. */
    public void setHurtsEntities(float perDistance, int max) {
        // Only stored; no code in this class reads them, whereas the game deals this damage when
        // the block lands.
        this.fallDamagePerDistance = perDistance;
        this.fallDamageMax = max;
    }

    /** Lifts the block at pos out of the level (leaving its fluid) and lets it fall from there. */
    public static FallingBlockEntity fall(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState state) {
        FallingBlockEntity e = new FallingBlockEntity(net.minecraft.world.entity.EntityType.FALLING_BLOCK, level);
        // The state is kept as given; the game first clears waterlogged on it.
        e.setBlockState(state);
        e.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.setBlock(pos, state.getFluidState().createLegacyBlock(), 3);
        level.addFreshEntity(e);
        return e;
    }
}
