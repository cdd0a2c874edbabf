/*
 * Defines a tunnel block with a horizontal axis and, for each of the four sides, a state of
 * closed, open or entrance. Rotations move each side's value to the side it turns into, and
 * quarter turns also flip the axis. Mirroring swaps one opposite pair and keeps the axis. The
 * kanten helper writes all four sides at once, and ander flips the axis.
 */
package nl.qualero.guhs.feature.speelgoed;

import java.util.Locale;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** Een stuk speeltunnel: elke zijkant is dicht, open of een ingang, en de tunnel loopt langs een as. */
public class TunnelBlock extends Block {

    /**
     * Side state stored as a block-state property value.
     */
    public enum Kant implements StringRepresentable {
        DICHT, OPEN, INGANG;

        @Override
        public String getSerializedName() {
            // Block-state values must be lowercase, so the names serialise as dicht, open and
            // ingang.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Only X or Z, which is why ander can treat every non-X value as X.
     */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;
    /**
     * The property names are the English compass names used in block-state files, while the fields
     * keep the Dutch names.
     */
    public static final EnumProperty<Kant> NOORD = EnumProperty.create("north", Kant.class);
    public static final EnumProperty<Kant> OOST = EnumProperty.create("east", Kant.class);
    public static final EnumProperty<Kant> ZUID = EnumProperty.create("south", Kant.class);
    public static final EnumProperty<Kant> WEST = EnumProperty.create("west", Kant.class);

    public TunnelBlock(Properties properties) {
        super(properties);
        // The default runs along Z, open at north and south and closed at east and west: a
        // straight piece you can pass through.
        registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.Z)
                .setValue(NOORD, Kant.OPEN).setValue(ZUID, Kant.OPEN)
                .setValue(OOST, Kant.DICHT).setValue(WEST, Kant.DICHT));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS, NOORD, OOST, ZUID, WEST);
    }

    /** Een kwartslag rechtsom schuift elke kant één kant door: noord naar oost, oost naar zuid. */
    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return switch (rotation) {
            // Every value moves one side clockwise: the new north is the old west. For example,
            // the default state becomes north closed, east open, south closed, west open, with
            // axis X.
            case CLOCKWISE_90 -> kanten(state, state.getValue(WEST), state.getValue(NOORD),
                    state.getValue(OOST), state.getValue(ZUID)).setValue(AXIS, ander(state.getValue(AXIS)));
            // The mirror image of the clockwise case: the new north is the old east. The axis
            // still flips because a quarter turn either way swaps X and Z.
            case COUNTERCLOCKWISE_90 -> kanten(state, state.getValue(OOST), state.getValue(ZUID),
                    state.getValue(WEST), state.getValue(NOORD)).setValue(AXIS, ander(state.getValue(AXIS)));
            // Each side takes the opposite side's value. The axis is left alone because a half
            // turn keeps a line on the same axis.
            case CLOCKWISE_180 -> kanten(state, state.getValue(ZUID), state.getValue(WEST),
                    state.getValue(NOORD), state.getValue(OOST));
            // NONE falls here and leaves the state unchanged.
            default -> state;
        };
    }

    /** FRONT_BACK wisselt oost en west, LEFT_RIGHT noord en zuid. */
    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return switch (mirror) {
            // Both getValue calls read the original state variable, not the partly updated chain,
            // so the values really swap instead of both becoming the west value.
            case FRONT_BACK -> state.setValue(OOST, state.getValue(WEST)).setValue(WEST, state.getValue(OOST));
            case LEFT_RIGHT -> state.setValue(NOORD, state.getValue(ZUID)).setValue(ZUID, state.getValue(NOORD));
            // Mirror NONE keeps the state unchanged. Mirroring never touches the axis.
            default -> state;
        };
    }

    private static BlockState kanten(BlockState s, Kant noord, Kant oost, Kant zuid, Kant west) {
        // The parameters are the new values in north, east, south, west order. Callers pass the
        // old values already shifted.
        return s.setValue(NOORD, noord).setValue(OOST, oost).setValue(ZUID, zuid).setValue(WEST, west);
    }

    private static Direction.Axis ander(Direction.Axis a) {
        // Flips between the two horizontal axes; any value other than X is treated as Z and
        // becomes X.
        return a == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
    }
}
