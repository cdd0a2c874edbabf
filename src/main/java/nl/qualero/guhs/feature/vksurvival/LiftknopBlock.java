/*
 * A wall button that calls a lift cage. On the server, use searches the four horizontal neighbours
 * downward through shaft blocks for a LiftBlock.Kern. It asks that core to call the cage to the
 * floor one block below the button and shows the key the core returns as an overlay message. Use
 * also sets POWERED and schedules a tick 20 ticks later that clears it, so the button shows as
 * pressed for about a second. The outline comes from VORM by facing, and the button has no
 * collision.
 */
package nl.qualero.guhs.feature.vksurvival;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * De knop naast de liftschacht. Rechts-klikken roept de kooi naar deze verdieping.
 */
public class LiftknopBlock extends Block {

    public static final MapCodec<LiftknopBlock> CODEC = simpleCodec(LiftknopBlock::new);
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    /** Per richting de vorm, tegen de muur achter de knop. */
    private static final VoxelShape[] VORM = {
            Block.box(5, 4, 14, 11, 12, 16),  // N
            Block.box(0, 4, 5, 2, 12, 11),  // O
            Block.box(5, 4, 0, 11, 12, 2),  // Z
            Block.box(14, 4, 5, 16, 12, 11),  // W
    };

    public LiftknopBlock(BlockBehaviour.Properties p) {
        super(p);
        // Placement replaces FACING, so NORTH here is only the fallback for states built without a
        // placement context.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(POWERED, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, POWERED);
    }

    /** Kijkt weg van de muur waartegen hij geplaatst wordt; op vloer of plafond naar de speler toe. */
    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Example: clicking the east face of a wall gives FACING east. Placing on a floor while
        // looking north gives south, facing the player.
        Direction kant = context.getClickedFace();
        return defaultBlockState().setValue(FACING,
                kant.getAxis().isHorizontal() ? kant
                        : context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The indices must match the row order of VORM (N, E, S, W). NORTH falls to default 0.
        // FACING east picks the box at x 0–2, on the west side of the cell, against the wall
        // behind it.
        return VORM[switch (state.getValue(FACING)) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        }];
    }

    /** Geen botsvorm: je loopt er gewoon langs. */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only collision is empty. getShape still gives the outline used for aiming and clicking.
        return Shapes.empty();
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @SuppressWarnings("deprecation")
    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror is turned into a rotation for the current facing, so only FACING changes.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    /**
     * Zoekt de kern die bij deze knop hoort: per zijkant omlaag door de schacht,
     * tot hooguit 97 blokken diep.
     */
    @Nullable
    public static LiftBlock.Kern motor(Level level, BlockPos knop) {
        // Sides are tried in the iteration order of Direction.Plane.HORIZONTAL, and the first side
        // that reaches a core wins.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos.MutableBlockPos p = knop.relative(d).mutable();
            // A side checks at most 98 positions (i from 0 to 97), starting level with the button.
            // It stops early once it reaches the world's minimum Y.
            for (int i = 0; i <= 97 && p.getY() > level.getMinY(); i++) {
                // The core is tested before the shaft check, so the core's own block does not need
                // to count as shaft.
                if (level.getBlockEntity(p) instanceof LiftBlock.Kern k) return k;
                // Any block that is neither a core nor shaft ends this side's search.
                if (!LiftBlock.schacht(level, p)) break;
                p.move(Direction.DOWN);
            }
        }
        return null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client does no work. Searching, calling, state change and sound all happen server
        // side.
        if (!(level instanceof ServerLevel server)) return InteractionResult.SUCCESS;
        LiftBlock.Kern m = motor(server, pos);
        // Example: a button at y 65 calls the cage to 64. When no core is found, the key suffix
        // "geen" is used.
        String wat = m == null ? "geen" : m.roep(pos.getY() - 1);
        player.sendOverlayMessage(Component.translatable("guhs.vk.lift." + wat));
        // Only the client-update flag is set, so neighbouring blocks are not notified of the
        // POWERED change.
        server.setBlock(pos, state.setValue(POWERED, true), Block.UPDATE_CLIENTS);
        // Pressing again before this tick runs sets POWERED again and schedules another tick.
        server.scheduleTick(pos, this, 20);
        server.playSound(null, pos, SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.BLOCKS, 0.5f, 1.4f);
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // This guard skips the write when the state is already unpowered.
        if (state.getValue(POWERED)) {
            level.setBlock(pos, state.setValue(POWERED, false), Block.UPDATE_CLIENTS);
        }
    }
}
