/*
 * Defines the brew kettle block, whose state lives in a block entity. A click with an item goes to
 * the entity's klik on the server only. The result decides whether the hand stack is replaced,
 * kept, or whether the click passes on to the empty-hand interaction. A ticker is attached only on
 * the server, so the fire and brew timers advance only there.
 */
package nl.qualero.guhs.feature.spiesburcht;

import javax.annotation.Nullable;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** De guhbrouwketel; een klik met iets in de hand gaat naar de ketel ({@link GuhbrouwketelBlockEntity}). */
public class GuhbrouwketelBlock extends BaseEntityBlock {

    /**
     * The codec just rebuilds the block from its properties, as codec() requires.
     */
    private static final MapCodec<GuhbrouwketelBlock> CODEC = simpleCodec(GuhbrouwketelBlock::new);

    public GuhbrouwketelBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Rendered as a normal block model.
        return RenderShape.MODEL;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                          InteractionHand hand, BlockHitResult hit) {
        // Without a kettle entity at this spot, the click passes on to the empty-hand interaction.
        if (!(level.getBlockEntity(pos) instanceof GuhbrouwketelBlockEntity k)) return InteractionResult.TRY_WITH_EMPTY_HAND;
        // The client reports success so the hand animates, but leaves the real change to the
        // server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        ItemStack rest = k.klik(player, stack);
        // When klik did nothing with the item, the click passes on instead of being used up.
        if (rest == null) return InteractionResult.TRY_WITH_EMPTY_HAND;
        // A reference check: klik returns the same stack when it consumed from it in place, and a
        // new one (such as an empty bucket) when the hand must be replaced.
        if (rest != stack) player.setItemInHand(hand, rest);
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every kettle block gets its own entity holding contents, portions, fire and brew
        // progress.
        return new GuhbrouwketelBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper only yields a ticker when the type matches the kettle's entity type;
        // on the client there is none at all.
        return level.isClientSide() ? null
                : createTickerHelper(type, SpiesburchtFeature.GUHBROUWKETEL_BE.get(), GuhbrouwketelBlockEntity::tick);
    }
}
