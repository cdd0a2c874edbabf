/*
 * Defines the portal block to the Vadsrijk. Its state holds a horizontal axis and a sleeping/awake
 * flag. It is a thin upright panel along its axis, and any non-spectating server player inside it
 * is handed to `Portalen.aanraking` with the position and state. Rotation swaps the axis on
 * quarter turns.
 */
package nl.qualero.guhs.feature.vadsrijk.wereld;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Het portaal naar het Vadsrijk. Slapend (zoals in een tempel uit de wereld) of {@link #WAKKER};
 * wie erin staat, gaat via {@link Portalen#aanraking} verder.
 */
public class PortaalBlok extends Block {

    /**
     * Only X and Z are allowed, so the portal always stands upright.
     */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;
    public static final BooleanProperty WAKKER = BooleanProperty.create("wakker");

    /**
     * 4 pixels thick, from z 6 to 10, spanning the full width and height along X.
     */
    private static final VoxelShape X_VLAK = Block.box(0, 0, 6, 16, 16, 10);
    /**
     * The same panel turned a quarter, from x 6 to 10, for the Z axis.
     */
    private static final VoxelShape Z_VLAK = Block.box(6, 0, 0, 10, 16, 16);

    public PortaalBlok(BlockBehaviour.Properties properties) {
        super(properties);
        // New portals stand along X and sleep.
        registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.X).setValue(WAKKER, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS, WAKKER);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only Z picks the Z panel; every other axis value gets the X panel.
        return state.getValue(AXIS) == Direction.Axis.Z ? Z_VLAK : X_VLAK;
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
            InsideBlockEffectApplier effects, boolean precies) {
        // Fires for sleeping and awake portals alike, and the state is passed on for the callee to
        // judge. Spectators and non-players are ignored.
        if (entity instanceof ServerPlayer speler && !speler.isSpectator()) Portalen.aanraking(speler, pos, state);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // A 90° turn either way swaps X and Z, so an X portal becomes Z. A 180° turn or no turn
        // keeps the axis, because the panel is symmetric.
        boolean kwart = rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90;
        return kwart ? state.setValue(AXIS, state.getValue(AXIS) == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X) : state;
    }
}
