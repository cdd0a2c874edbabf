/*
 * Defines the block for each part of a large toy piece. Each part stores its position relative to
 * the piece's heart in three small integer block-state properties. controller turns those values
 * back into the heart's world position. Rotation and mirroring hand the horizontal pair to
 * Draaien.offset, so the stored offset turns along with the structure.
 */
package nl.qualero.guhs.feature.speelgoed;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import nl.qualero.guhs.block.Draaien;

/**
 * Een deel van een groot speelgoedstuk. Het deel weet waar het hart van het stuk zit:
 * {@link #DX} en {@link #DZ} zijn de verschuiving -1..1 plus 1, {@link #DY} de hoogte boven het hart.
 * Draaien en spiegelen draaien die verschuiving mee.
 */
public class SpeelDeelBlock extends Block {

    /**
     * The range 0..2 holds the horizontal offset -1..1 shifted up by 1, so 1 means the same column
     * as the heart.
     */
    public static final IntegerProperty DX = IntegerProperty.create("dx", 0, 2);
    /**
     * Height of this part above the heart, 0..2, so a piece can stand at most three blocks tall.
     */
    public static final IntegerProperty DY = IntegerProperty.create("dy", 0, 2);
    public static final IntegerProperty DZ = IntegerProperty.create("dz", 0, 2);

    public SpeelDeelBlock(Properties properties) {
        super(properties);
        // The default of 1, 0, 1 is the heart itself: controller then returns the block's own
        // position.
        registerDefaultState(stateDefinition.any().setValue(DX, 1).setValue(DY, 0).setValue(DZ, 1));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(DX, DY, DZ);
    }

    /** De plek van het hart van het stuk waar dit deel bij hoort. */
    public static BlockPos controller(BlockState state, BlockPos pos) {
        // The stored offsets are subtracted from pos. For example, DX=0, DY=2, DZ=2 at (10,64,10)
        // gives offset (1,-2,-1), so the heart is at (11,62,9).
        return pos.offset(1 - state.getValue(DX), -state.getValue(DY), 1 - state.getValue(DZ));
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Hands the DX/DZ pair and its centre value 1 to Draaien.offset. DY is left alone because
        // a horizontal rotation does not change height.
        return Draaien.offset(state, DX, DZ, 1, rotation);
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Uses the same helper as rotate, with the mirror in place of the rotation, so both
        // transforms treat the offset pair the same way.
        return Draaien.offset(state, DX, DZ, 1, mirror);
    }
}
