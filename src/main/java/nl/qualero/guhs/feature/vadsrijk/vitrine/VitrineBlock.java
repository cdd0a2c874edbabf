/*
 * A four-way facing block that carries a VitrineBlockEntity. Placement is refused with an overlay
 * message wherever Vitrine.magHier says no. On the server the placing player becomes the owner. A
 * click with an empty hand, or with any item that is not a block, hands the clicking server player
 * to the block entity's klik, which sends the summary to chat. A server-only ticker lets the block
 * entity refresh its photo and open count.
 */
package nl.qualero.guhs.feature.vadsrijk.vitrine;

import com.mojang.serialization.MapCodec;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.block.Draaien;

/**
 * De Vitrine — een blok dat het beeld en de samenvatting van zijn eigenaar toont. De plaatser wordt eigenaar; een klik stuurt de
 * samenvatting in de chat.
 */
@SuppressWarnings("null")
public class VitrineBlock extends BaseEntityBlock {

    /**
     * Built from the block Properties alone, since the block has no other constructor data;
     * codec() returns it.
     */
    public static final MapCodec<VitrineBlock> CODEC = simpleCodec(VitrineBlock::new);

    /**
     * The vanilla horizontal facing property, so only the four horizontal directions occur; the
     * renderer reads it for the statue's yaw.
     */
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    /** De collision/shape: een sokkel van 14x16x14 pixels. */
    private static final VoxelShape VORM = Block.box(1, 0, 1, 15, 16, 15);

    public VitrineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH is only the registered default; getStateForPlacement always sets a real direction.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return Draaien.facing(state, FACING, rotation);
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return Draaien.facing(state, FACING, mirror);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Draws the block's own baked model; the turning statue, emblem and text are drawn on top
        // by the block entity renderer.
        return RenderShape.MODEL;
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Alleen plaatsen waar Vitrine het toestaat; anders een melding en niets plaatsen.
        if (!Vitrine.magHier(ctx.getLevel())) {
            // Only a server player gets the message; on the client the check still returns null,
            // so neither side places the block.
            if (ctx.getPlayer() instanceof ServerPlayer p) {
                p.sendOverlayMessage(Component.translatable("vadsrijk.vitrine.niet_hier").withStyle(ChatFormatting.GOLD));
            }
            // A null state makes the placing BlockItem put nothing down.
            return null;
        }
        // The front faces the placer: a player looking north gets FACING south.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // De plaatser wordt eigenaar; de vitrine start met diens foto.
        if (!level.isClientSide() && placer instanceof ServerPlayer p && level.getBlockEntity(pos) instanceof VitrineBlockEntity be) {
            // zetEigenaar stores the UUID, takes a fresh photo and open count, and syncs them to
            // clients; a block placed by a non-player stays ownerless until the first click.
            be.zetEigenaar(p);
            p.sendSystemMessage(Component.translatable("vadsrijk.vitrine.geplaatst").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // One box serves as outline and collision shape: 14 by 14 pixels, inset one pixel per
        // side, full height.
        return VORM;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // On the client there is no ServerPlayer, so nothing happens there; klik runs only
        // server-side.
        if (player instanceof ServerPlayer p && level.getBlockEntity(pos) instanceof VitrineBlockEntity be) {
            be.klik(p);
        }
        // SUCCESS is returned on both sides, even without a block entity, so the click is consumed
        // and nothing behind it fires.
        return InteractionResult.SUCCESS;
    }

    // Met een BLOK in de hand doorlaten zodat er geplaatst kan worden; met elk ander item de info tonen.
    @Override
    protected InteractionResult useItemOn(
        ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit
    ) {
        // Any non-block item, such as a tool, falls through to the same summary as an empty hand.
        if (stack.getItem() instanceof BlockItem) {
            return InteractionResult.PASS;
        }
        return useWithoutItem(state, level, pos, player, hit);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new VitrineBlockEntity(pos, state);
    }

    /**
     * serverTick runs every tick but refreshes only when (gameTime + (pos.asLong() & 127)) % 100
     * == 0; with an offset of 27 that is at game times 73, 173, 273.
     */
    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client. createTickerHelper yields null for any other type, so the ticker
        // only ever gets a VitrineBlockEntity.
        return level.isClientSide() ? null : createTickerHelper(type, Vitrine.BE.get(), (lvl, blockPos, blockState, blockEntity) ->
            VitrineBlockEntity.serverTick(lvl, blockPos, blockState, blockEntity));
    }

    /** Blok-item met een hover-tip. */
    public static final class VitrineItem extends BlockItem {
        public VitrineItem(Block block, Properties properties) {
            // The item takes its name from the block's translation key.
            super(block, properties.useBlockDescriptionPrefix());
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display, Consumer<Component> t, TooltipFlag flag) {
            // Both tip lines are added regardless of stack contents or tooltip flag.
            t.accept(Component.translatable("block.guhs.vr_vitrine.tip").withStyle(ChatFormatting.GRAY));
            t.accept(Component.translatable("block.guhs.vr_vitrine.tip2").withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
