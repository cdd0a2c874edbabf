/*
 * Moon flag block, a NaarPlaatserBlock and therefore a horizontal directional block. Its outline
 * is a thin pole that stays the same for every state.
 */
package nl.qualero.guhs.feature.raket;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.block.NaarPlaatserBlock;

/** Het maanvlaggetje: een vlag op een paaltje, om op de maan te planten. */
public class MaanvlaggetjeBlock extends NaarPlaatserBlock {
    public static final MapCodec<MaanvlaggetjeBlock> CODEC = simpleCodec(MaanvlaggetjeBlock::new);
    /**
     * Block.box measures in sixteenths of a block. This is a 2 by 2 column centred in the block (x
     * and z from 7 to 9) running the full height from 0 to 16.
     */
    private static final VoxelShape PAAL = Block.box(7, 0, 7, 9, 16, 9);

    public MaanvlaggetjeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The same shape serves every facing, since the pole is symmetric about the block's
        // centre.
        return PAAL;
    }
}
