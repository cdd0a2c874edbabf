// Stand-in for Minecraft's BeehiveBlockEntity: only the members that the mod calls.
package net.minecraft.world.level.block.entity;

public class BeehiveBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    public BeehiveBlockEntity(BlockEntityType<?> type, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        super(type, pos, state);
    }
}
