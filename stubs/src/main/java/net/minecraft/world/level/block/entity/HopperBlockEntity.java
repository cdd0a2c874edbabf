// Stand-in for Minecraft's HopperBlockEntity: only the members that the mod calls.
package net.minecraft.world.level.block.entity;

public class HopperBlockEntity extends net.minecraft.world.level.block.entity.BaseContainerBlockEntity {
    public HopperBlockEntity(BlockEntityType<?> type, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        super(type, pos, state);
    }
}
