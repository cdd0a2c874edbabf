// Stand-in for Minecraft's LecternBlockEntity: only the members that the mod calls.
package net.minecraft.world.level.block.entity;

public class LecternBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    public LecternBlockEntity(BlockEntityType<?> type, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        super(type, pos, state);
    }
}
