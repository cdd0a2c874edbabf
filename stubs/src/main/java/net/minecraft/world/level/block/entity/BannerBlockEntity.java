// Stand-in for Minecraft's BannerBlockEntity: only the members that the mod calls.
package net.minecraft.world.level.block.entity;

/**
 * Holds no patterns or base colour, unlike the game's banner block entity.
 */
public class BannerBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    public BannerBlockEntity(BlockEntityType<?> type, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        super(type, pos, state);
    }
}
