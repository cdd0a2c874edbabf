/*
 * A thin plate block whose thickness range van to tot is fixed per instance, with the plate lying
 * across the block's FACING axis. Both possible shapes are built once in the constructor. getShape
 * only picks between them, and the codec passes the same range on to the blocks it builds.
 */
package nl.qualero.guhs.feature.safari.spullen;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.block.NaarPlaatserBlock;

/**
 * Een dun blok, zoals een bordje of een stuk omheining: een plaat over de hele breedte, van
 * {@code van} tot {@code tot} pixels dik, dwars op de kijkrichting.
 */
public class DunBlok extends NaarPlaatserBlock {
    private final double van;
    private final double tot;
    private final VoxelShape noordZuid;
    private final VoxelShape oostWest;

    public DunBlok(BlockBehaviour.Properties properties, double van, double tot) {
        super(properties);
        this.van = van;
        this.tot = tot;
        // For a north or south facing, the plate spans the full width in X and runs from van to
        // tot in Z. For example, van 7 and tot 9 give a two-pixel plate through the middle.
        this.noordZuid = Block.box(0, 0, van, 16, 16, tot);
        // The same plate turned a quarter, for east or west facings: van to tot runs along X
        // instead.
        this.oostWest = Block.box(van, 0, 0, tot, 16, 16);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // The codec carries the thickness over, so decoded blocks keep it.
        return simpleCodec(p -> new DunBlok(p, van, tot));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // North and south share the Z axis, and east and west share X. Two shapes cover all four
        // horizontal facings.
        return state.getValue(FACING).getAxis() == Direction.Axis.Z ? noordZuid : oostWest;
    }
}
