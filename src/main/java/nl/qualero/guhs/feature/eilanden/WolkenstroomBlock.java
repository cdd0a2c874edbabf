/*
 * A passable block that carries any entity inside it straight up, or slowly down when its down
 * flag is set, and that also supplies the push routine used by the lift pad. The push overwrites
 * only the vertical speed and leaves horizontal movement to the entity. It also clears fall
 * distance, so height lost while riding is not counted as a fall.
 */
package nl.qualero.guhs.feature.eilanden;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Een wolkenstroom: wie erin staat, zweeft omhoog (of met {@link #DOWN} zachtjes omlaag). */
public class WolkenstroomBlock extends Block {

    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty DOWN = BooleanProperty.create("down");

    /** Snelheid van de stroom, in blokken per tik. */
    static final double SNELHEID = 0.35;

    public WolkenstroomBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(DOWN, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, DOWN);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Empty collision on top of noCollision, so nothing can stand on the current and entities
        // pass into its cell.
        return Shapes.empty();
    }

    /** Duwt een wezen met de stroom mee. */
    static void stroom(BlockState state, Entity entity) {
        Vec3 v = entity.getDeltaMovement();
        // Upward the speed is 0.35 blocks per tick; downward it is half that, -0.175, so a descent
        // is gentler than the climb.
        double y = state.getValue(DOWN) ? -SNELHEID * 0.5 : SNELHEID;
        // The vertical speed is replaced, not added to, so it stays constant each tick and neither
        // gravity nor earlier speed builds up inside the current.
        entity.setDeltaMovement(v.x, y, v.z);
        entity.resetFallDistance();
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
            InsideBlockEffectApplier effects, boolean past) {
        // The game calls this for entities inside the block, so the push is renewed on every tick
        // the entity stays in the current.
        stroom(state, entity);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
