// Stand-in for Minecraft's JukeboxBlockEntity: only the members that the mod calls.
package net.minecraft.world.level.block.entity;

public class JukeboxBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    public JukeboxBlockEntity(BlockEntityType<?> type, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        super(type, pos, state);
    }
}
