// Stand-in for Minecraft's BaseContainerBlockEntity: only the members that the mod calls.
package net.minecraft.world.level.block.entity;

public class BaseContainerBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    public BaseContainerBlockEntity(BlockEntityType<?> type, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        super(type, pos, state);
    }
}
