/*
 * A part block that stores the position of its house's hart in its own state, so any part can find
 * the hart without searching. The default state 3, 0, 3 points at the part's own position.
 * controller turns the three values back into a block position.
 */
package nl.qualero.guhs.feature.huisje;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import nl.qualero.guhs.block.Draaien;

/**
 * Een deel van een huisje. Het deel weet waar het hart van het huisje zit:
 * {@link #DX} en {@link #DZ} zijn de verschuiving -3..3 plus 3, {@link #DY} de hoogte boven het hart.
 * Draaien en spiegelen draaien die verschuiving mee.
 */
public class HuisjeDeelBlock extends Block {

    public static final IntegerProperty DX = IntegerProperty.create("dx", 0, 6);
    public static final IntegerProperty DY = IntegerProperty.create("dy", 0, 6);
    public static final IntegerProperty DZ = IntegerProperty.create("dz", 0, 6);

    public HuisjeDeelBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(DX, 3).setValue(DY, 0).setValue(DZ, 3));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(DX, DY, DZ);
    }

    /** De plek van het hart van het huisje waar dit deel bij hoort. */
    public static BlockPos controller(BlockState state, BlockPos pos) {
        // Example: a part at (10, 64, 10) with dx 5, dy 2 and dz 1 gives the hart at (8, 62, 12).
        // Because dy only counts upward, the hart is never above a part.
        return pos.offset(3 - state.getValue(DX), -state.getValue(DY), 3 - state.getValue(DZ));
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only DX and DZ are handed over, with 3 as their middle value, so DY is left unchanged.
        return Draaien.offset(state, DX, DZ, 3, rotation);
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return Draaien.offset(state, DX, DZ, 3, mirror);
    }
}
