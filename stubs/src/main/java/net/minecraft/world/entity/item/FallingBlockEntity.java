// Stand-in for Minecraft's FallingBlockEntity: only the members that the mod calls.
package net.minecraft.world.entity.item;

public class FallingBlockEntity extends net.minecraft.world.entity.Entity {
    public FallingBlockEntity(net.minecraft.world.entity.EntityType<? extends FallingBlockEntity> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    private net.minecraft.world.level.block.state.BlockState blockState = net.minecraft.world.level.block.Blocks.SAND.defaultBlockState();

    public net.minecraft.world.level.block.state.BlockState getBlockState() { return blockState; }

    public void setBlockState(net.minecraft.world.level.block.state.BlockState state) { this.blockState = state; }
}
