/*
 * Core block of a 3 by 3 wheel that stands in the plane across FACING. Placement first checks that
 * all eight surrounding spots can be replaced, and then the server fills them with
 * GuhWheelPartBlock. Each part stores its index into partPositions, which kern turns back into the
 * core position. Removing the core clears its parts, removing a part destroys the core, and both
 * placement and removal ask VadsKracht to rebuild. The guh lives in GuhWheelBlockEntity, which is
 * filled by using a picked-up guh and ticks on the server only.
 */
package nl.qualero.guhs.block;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import nl.qualero.guhs.block.entity.GuhWheelBlockEntity;
import nl.qualero.guhs.feature.vadskracht.VadsKracht;
import nl.qualero.guhs.item.PickedUpGuhItem;
import nl.qualero.guhs.registry.ModBlockEntities;
import nl.qualero.guhs.registry.ModBlocks;

/**
 * Het guhrad: een wiel van drie bij drie blokken, met het kernblok onderin het midden. Zet er een
 * opgepakte guh in en hij rent: het rad geeft vadskracht aan het net.
 */
public class GuhWheelBlock extends NaarPlaatserEntityBlock {

    public static final MapCodec<GuhWheelBlock> CODEC = simpleCodec(GuhWheelBlock::new);
    /** Draait het rad (rent er een guh in)? */
    public static final BooleanProperty RUNNING = BooleanProperty.create("running");

    public GuhWheelBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(RUNNING, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        // super adds FACING; this line adds RUNNING on top of it.
        super.createBlockStateDefinition(b);
        b.add(RUNNING);
    }

    /**
     * De acht delen rond het kernblok: in het vlak van het wiel (dwars op {@code facing}), van
     * links naar rechts en van onder naar boven.
     */
    public static List<BlockPos> partPositions(BlockPos wiel, Direction facing) {
        // zij is the wheel's sideways axis, a quarter turn clockwise from facing.
        Direction zij = facing.getClockWise();
        List<BlockPos> uit = new ArrayList<>();
        // This order fixes the DEEL index. The bottom row's left and right spots are 0 and 1, with
        // the core between them; the middle row is 2..4 and the top row 5..7. kern depends on this
        // exact order.
        for (int dy = 0; dy <= 2; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dy == 0) continue;
                uit.add(wiel.relative(zij, dx).above(dy));
            }
        }
        return uit;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext c) {
        // The wheel faces back toward the placer.
        Direction facing = c.getHorizontalDirection().getOpposite();
        LevelReader level = c.getLevel();
        for (BlockPos p : partPositions(c.getClickedPos(), facing)) {
            // Any blocked spot returns null, which cancels the placement, so no half wheel is ever
            // built.
            if (!level.getBlockState(p).canBeReplaced(c)) return null;
        }
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable net.minecraft.world.entity.LivingEntity by, ItemStack stack) {
        super.setPlacedBy(level, pos, state, by, stack);
        // Only the server places the parts. Flag 3 updates the neighbours and sends the change to
        // clients.
        if (level.isClientSide()) return;
        Direction facing = state.getValue(FACING);
        List<BlockPos> delen = partPositions(pos, facing);
        for (int i = 0; i < delen.size(); i++) {
            // i, the index into partPositions, is stored as DEEL so each part can find its core
            // again.
            level.setBlock(delen.get(i), ModBlocks.GUH_WHEEL_PART.get().defaultBlockState()
                    .setValue(GuhWheelPartBlock.FACING, facing).setValue(GuhWheelPartBlock.DEEL, i), 3);
        }
        VadsKracht.herbouw(level, pos);
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, net.minecraft.server.level.ServerLevel level, BlockPos pos, boolean moved) {
        super.affectNeighborsAfterRemoval(state, level, pos, moved);
        // Only spots that still hold a wheel part are cleared, so a block that has replaced a part
        // is kept. A part's own removal hook only destroys the core while the core position still
        // holds a wheel.
        for (BlockPos p : partPositions(pos, state.getValue(FACING))) {
            if (level.getBlockState(p).is(ModBlocks.GUH_WHEEL_PART.get())) level.removeBlock(p, false);
        }
        VadsKracht.herbouw(level, pos);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GuhWheelBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Ticks only on the server; createTickerHelper returns no ticker unless the type is
        // GUH_WHEEL.
        return level.isClientSide() ? null
                : createTickerHelper(type, ModBlockEntities.GUH_WHEEL.get(), GuhWheelBlockEntity::serverTick);
    }

    /** Een opgepakte guh gaat het rad in. */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Anything other than a picked-up guh, or a wheel that already holds one, falls through to
        // the empty-hand use.
        if (!stack.is(nl.qualero.guhs.registry.ModItems.PICKED_UP_GUH.get())
                || !(level.getBlockEntity(pos) instanceof GuhWheelBlockEntity wiel) || wiel.hasGuh()) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        if (!level.isClientSide()) {
            // On the server the guh data goes into the wheel and one item is used up; the client
            // returns the same SUCCESS.
            wiel.insert(PickedUpGuhItem.guhData(stack));
            stack.consume(1, player);
        }
        return InteractionResult.SUCCESS;
    }

    /** Met lege hand haalt de eigenaar zijn guh er weer uit. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Nothing happens when there is no guh or while isVast is true.
        if (!(level.getBlockEntity(pos) instanceof GuhWheelBlockEntity wiel) || !wiel.hasGuh() || wiel.isVast()) {
            return InteractionResult.PASS;
        }
        // A wheel with no recorded owner lets anyone take the guh out; otherwise only the owner
        // can.
        if (wiel.getGuhOwner() != null && !wiel.getGuhOwner().equals(player.getUUID())) return InteractionResult.FAIL;
        if (!level.isClientSide()) {
            ItemStack item = PickedUpGuhItem.of(wiel.takeOut());
            if (!player.getInventory().add(item)) player.drop(item, false);
            // RUNNING is reset here because the guh has just left the wheel.
            level.setBlock(pos, state.setValue(RUNNING, false), 3);
        }
        return InteractionResult.SUCCESS;
    }

    /** De plek van het kernblok voor een deel. */
    static BlockPos kern(BlockPos deel, Direction facing, int index) {
        // kern inverts partPositions. Indices 0 and 1 give dx -1 and 1 at dy 0. From index 2 on,
        // (index+1)%3-1 cycles through -1, 0, 1 and (index+1)/3 gives row 1 or 2. For example,
        // index 4 gives dx 1 and dy 1, so the core lies one step counter-clockwise and one block
        // down.
        int dx = index < 2 ? index * 2 - 1 : (index + 1) % 3 - 1;
        int dy = index < 2 ? 0 : (index + 1) / 3;
        return deel.relative(facing.getClockWise(), -dx).below(dy);
    }
}
