/*
 * Defines a horizontally facing block with a block entity that belongs to one player: whoever
 * places it, or the first to use it while unclaimed, becomes owner via zetEigenaar. Using it with
 * an empty hand opens the block entity's menu. Using it with a picked-up Guh item runs zetIn,
 * which spawns the Guh in front of the block and asks the block entity to take it in through
 * trekIn. Each interaction first checks mag on the block entity, and getDestroyProgress applies
 * the same check to mining. The logic runs only on the server; on the client each use just reports
 * SUCCESS.
 */
package nl.qualero.guhs.feature.mijnhuisje;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.item.PickedUpGuhItem;
import nl.qualero.guhs.registry.ModItems;

public class MijnhuisjeBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * Rebuilds the block from its properties alone; FACING lives in the block state, not in the
     * codec.
     */
    public static final MapCodec<MijnhuisjeBlock> CODEC = simpleCodec(MijnhuisjeBlock::new);

    /**
     * Union of two boxes in sixteenth-of-a-block units: a 12×10×12 body from y 0 to 10 and an
     * 11×4×11 top from y 10 to 14, used for every state whatever its FACING.
     */
    private static final VoxelShape VORM = Shapes.or(
            Block.box(2, 0, 2, 14, 10, 14),
            Block.box(2.5, 10, 2.5, 13.5, 14, 13.5));

    public MijnhuisjeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // FACING starts at NORTH, and getStateForPlacement replaces it when a player places the
        // block.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Faces back toward the placer: a player looking north places it facing south, which is
        // also the side where zetIn later spawns the Guh.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return VORM;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MijnhuisjeBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only server-side instances of this feature's own block entity type tick; returning null
        // on the client or for any other type attaches no ticker, and the cast relies on the type
        // having just been matched.
        return level.isClientSide() || type != MijnhuisjeFeature.BE.get() ? null
                : (tickLevel, tickPos, tickState, tickBlockEntity) ->
                        MijnhuisjeBlockEntity.serverTick(tickLevel, tickPos, tickState, (MijnhuisjeBlockEntity) tickBlockEntity);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Claims ownership for the placing player; a null or non-player placer leaves the block
        // unowned until someone uses it.
        if (placer instanceof Player player && level.getBlockEntity(pos) instanceof MijnhuisjeBlockEntity blok) {
            blok.zetEigenaar(player);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // On the client, or with no matching block entity at pos, nothing happens beyond reporting
        // SUCCESS.
        if (!(level instanceof ServerLevel) || !(player instanceof ServerPlayer sp)
                || !(level.getBlockEntity(pos) instanceof MijnhuisjeBlockEntity blok)) {
            return InteractionResult.SUCCESS;
        }
        // An unclaimed block goes to the first server player who uses it, so the mag check below
        // then passes for them.
        if (blok.eigenaar() == null) blok.zetEigenaar(sp);
        if (!blok.mag(sp)) {
            sp.sendOverlayMessage(Component.translatable("gui.guhs.mijnhuisje.van", blok.eigenaarNaam())
                    .withStyle(ChatFormatting.GRAY));
            return InteractionResult.CONSUME;
        }
        open(sp, blok);
        return InteractionResult.CONSUME;
    }

    /**
     * Does nothing once the block entity is removed, and writes the menu's opening data through
     * MijnhuisjeMenu.schrijf into the buffer sent to the client.
     */
    static void open(ServerPlayer sp, MijnhuisjeBlockEntity blok) {
        if (!blok.isRemoved()) {
            sp.openMenu(blok, buf -> MijnhuisjeMenu.schrijf(buf, blok));
        }
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                          InteractionHand hand, BlockHitResult hit) {
        // Any other item returns TRY_WITH_EMPTY_HAND, so the game falls back to useWithoutItem and
        // the menu opens.
        if (!stack.is(ModItems.PICKED_UP_GUH.get())) return InteractionResult.TRY_WITH_EMPTY_HAND;
        if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer sp)
                || !(level.getBlockEntity(pos) instanceof MijnhuisjeBlockEntity blok)) {
            return InteractionResult.SUCCESS;
        }
        if (blok.eigenaar() == null) blok.zetEigenaar(sp);
        if (!blok.mag(sp)) {
            sp.sendOverlayMessage(Component.translatable("gui.guhs.mijnhuisje.van", blok.eigenaarNaam())
                    .withStyle(ChatFormatting.GRAY));
            return InteractionResult.CONSUME;
        }
        // SUCCESS once a Guh was released, CONSUME when zetIn refused.
        return zetIn(serverLevel, sp, blok, stack) ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }

    /**
     * Returns true only after a Guh entity was released and one item taken from the stack;
     * refusals return false and leave the stack untouched.
     */
    static boolean zetIn(ServerLevel serverLevel, ServerPlayer sp, MijnhuisjeBlockEntity blok, ItemStack stack) {
        if (blok.isVol()) {
            sp.sendOverlayMessage(Component.translatable("gui.guhs.mijnhuisje.vol", 4)
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return false;
        }
        var data = PickedUpGuhItem.guhData(stack);
        // A missing owner tag reads as empty, and the check below lets an empty owner through.
        var van = data.getStringOr("GuhEigenaar", "");
        // Alleen een eigen Guh (of een zonder eigenaar) kruipt het huisje in; een voorbeeld nooit.
        if (data.contains("MijnVoorbeeld") || blok.eigenaar() == null
                || (!van.isEmpty() && !van.equals(blok.eigenaar().toString()))) {
            sp.sendOverlayMessage(Component.translatable("gui.guhs.mijnhuisje.niet_jouw_guh")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        // De Guh voor het huisje neerzetten en hem daarna laten intrekken.
        var voor = blok.getBlockState().getValue(FACING);
        // Example: a block at (10, 64, 10) facing south spawns the Guh centred at (10.5, 64,
        // 11.5), turned to the yaw of voor.
        var zet = blok.getBlockPos().relative(voor);
        var guh = PickedUpGuhItem.release(serverLevel, data, zet.getX() + 0.5, zet.getY(), zet.getZ() + 0.5, voor.toYRot());
        if (guh == null) return false;
        // The item is used up as soon as release returns an entity, even if trekIn then refuses
        // the Guh; the method still returns true in that case.
        stack.shrink(1);
        if (blok.trekIn(guh)) {
            sp.sendOverlayMessage(Component.translatable("gui.guhs.mijnhuisje.trekt_in", guh.getDisplayName())
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        } else {
            sp.sendOverlayMessage(Component.translatable("gui.guhs.mijnhuisje.niet_jouw_guh")
                    .withStyle(ChatFormatting.GRAY));
        }
        return true;
    }

    // Een ander breekt het huisje niet: nul voortgang.
    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Zero progress means a player for whom mag is false can keep attacking without the block
        // ever breaking; anyone else gets the normal progress.
        if (level.getBlockEntity(pos) instanceof MijnhuisjeBlockEntity blok && !blok.mag(player)) return 0F;
        return super.getDestroyProgress(state, player, level, pos);
    }
}
