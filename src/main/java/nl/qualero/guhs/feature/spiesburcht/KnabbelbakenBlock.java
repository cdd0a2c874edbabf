/*
 * Defines the knabbelbaken block, whose state lives in a block entity. A click without an item
 * opens the baken's menu for a server player. A server-only ticker lets the entity recount its
 * pyramid and hand out effects.
 */
package nl.qualero.guhs.feature.spiesburcht;

import javax.annotation.Nullable;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Het knabbelbaken; een klik opent zijn menu ({@link KnabbelbakenMenu}). */
public class KnabbelbakenBlock extends BaseEntityBlock {

    /**
     * The codec just rebuilds the block from its properties, as codec() requires.
     */
    private static final MapCodec<KnabbelbakenBlock> CODEC = simpleCodec(KnabbelbakenBlock::new);

    public KnabbelbakenBlock(BlockBehaviour.Properties properties) {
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
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only a server-side player opens the menu. On the client the pattern test fails and the
        // method still reports success.
        if (player instanceof ServerPlayer p && level.getBlockEntity(pos) instanceof KnabbelbakenBlockEntity baken) {
            KnabbelbakenMenu.open(p, baken);
        }
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every baken block gets its own entity holding its chosen favours and layer count.
        return new KnabbelbakenBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper only yields a ticker when the type matches the baken's entity type;
        // on the client there is none.
        return level.isClientSide() ? null
                : createTickerHelper(type, SpiesburchtFeature.KNABBELBAKEN_BE.get(), KnabbelbakenBlockEntity::tick);
    }
}
