package nl.qualero.guhs.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Hulpmiddelen om blokstaten mee te draaien en te spiegelen.
 */
public final class Draaien {

    private Draaien() {}

    /** Draait een kant mee met de draai. */
    public static BlockState facing(BlockState state, EnumProperty<Direction> facing, Rotation rotation) {
        return state.setValue(facing, rotation.rotate(state.getValue(facing)));
    }

    /** Spiegelt een kant mee. */
    public static BlockState facing(BlockState state, EnumProperty<Direction> facing, Mirror mirror) {
        return state.setValue(facing, mirror.mirror(state.getValue(facing)));
    }

    /** Wisselt een horizontale as bij een kwartslag; de Y-as blijft staan. */
    public static BlockState as(BlockState state, EnumProperty<Direction.Axis> as, Rotation rotation) {
        // Only a quarter turn swaps X and Z; a half turn or no turn leaves the axis as it was.
        if (rotation != Rotation.CLOCKWISE_90 && rotation != Rotation.COUNTERCLOCKWISE_90) return state;
        Direction.Axis axis = state.getValue(as);
        return axis == Direction.Axis.Y ? state
                : state.setValue(as, axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
    }

    /** Draait de waarden per horizontale kant mee. */
    public static <T extends Comparable<T>> BlockState kanten(BlockState state,
            Map<Direction, ? extends Property<T>> kanten, Rotation rotation) {
        BlockState out = state;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            // Values are read from the original state and written into the copy, so a side that
            // has already been overwritten is never read again. The map must hold a property for
            // all four horizontal sides.
            out = out.setValue(kanten.get(rotation.rotate(dir)), state.getValue(kanten.get(dir)));
        }
        return out;
    }

    /** Spiegelt de waarden per horizontale kant mee. */
    public static <T extends Comparable<T>> BlockState kanten(BlockState state,
            Map<Direction, ? extends Property<T>> kanten, Mirror mirror) {
        BlockState out = state;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            // Reads from the original state for the same reason as the rotation.
            out = out.setValue(kanten.get(mirror.mirror(dir)), state.getValue(kanten.get(dir)));
        }
        return out;
    }

    /** Draait een verschuiving mee: dx en dz tellen vanaf het midden. */
    public static BlockState offset(BlockState state, IntegerProperty dx, IntegerProperty dz,
            int midden, Rotation rotation) {
        // Offsets are taken relative to the centre before rotating. With midden 1, dx 2 and dz 1,
        // the offset (1, 0, 0) turned clockwise becomes (0, 0, 1), giving dx 1 and dz 2. The
        // properties must span 0 to 2 * midden, or the result can fall out of range.
        BlockPos verplaatst = new BlockPos(state.getValue(dx) - midden, 0, state.getValue(dz) - midden)
                .rotate(rotation);
        return state.setValue(dx, verplaatst.getX() + midden)
                .setValue(dz, verplaatst.getZ() + midden);
    }

    /** Spiegelt zo'n verschuiving mee rond het midden. */
    public static BlockState offset(BlockState state, IntegerProperty dx, IntegerProperty dz,
            int midden, Mirror mirror) {
        return switch (mirror) {
            // LEFT_RIGHT flips along Z and FRONT_BACK along X. With midden 1, dz 0 becomes 2.
            case LEFT_RIGHT -> state.setValue(dz, 2 * midden - state.getValue(dz));
            case FRONT_BACK -> state.setValue(dx, 2 * midden - state.getValue(dx));
            case NONE -> state;
        };
    }

    /**
     * Zet de as van een rij langs de gegeven richting; bij een negatieve richting loopt de
     * nummering andersom.
     */
    public static BlockState rij(BlockState state, EnumProperty<Direction.Axis> as,
            IntegerProperty nr, int lengte, Direction langs) {
        BlockState out = state.setValue(as, langs.getAxis());
        // With lengte 3 on a negative direction, nr 0 becomes 2 and nr 2 becomes 0.
        return langs.getAxisDirection() == Direction.AxisDirection.POSITIVE ? out
                : out.setValue(nr, lengte - 1 - state.getValue(nr));
    }

    /** De kant waar een rij zich langs strekt. */
    public static Direction langs(Direction.Axis as) {
        // Every axis other than X, including Y, maps to SOUTH.
        return as == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
    }
}
