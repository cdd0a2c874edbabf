// Stand-in for Minecraft's BaseEntityBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public abstract class BaseEntityBlock extends net.minecraft.world.level.block.Block implements EntityBlock {
    /** The ticker when the given type is the block's own type, else none. */
    @SuppressWarnings("unchecked")
    protected static <E extends net.minecraft.world.level.block.entity.BlockEntity, A extends net.minecraft.world.level.block.entity.BlockEntity>
            net.minecraft.world.level.block.entity.BlockEntityTicker<A> createTickerHelper(
            net.minecraft.world.level.block.entity.BlockEntityType<A> type,
            net.minecraft.world.level.block.entity.BlockEntityType<E> own,
            net.minecraft.world.level.block.entity.BlockEntityTicker<? super E> ticker) {
        return own == type ? (net.minecraft.world.level.block.entity.BlockEntityTicker<A>) ticker : null;
    }

    public BaseEntityBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
