/*
 * A block with a block entity that has a small fixed shape, renders no block model, and creates a
 * BlubKnuffelBlockEntity for each placed block.
 */
package nl.qualero.guhs.feature.blub.knuffel;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.block.NaarPlaatserEntityBlock;

/**
 * Het knuffelblok: een blub als knuffel neergezet. De blub zit in de {@link BlubKnuffelBlockEntity}
 * en wordt door de renderer getekend, kijkend naar {@link #FACING}.
 */
public class BlubKnuffelBlock extends NaarPlaatserEntityBlock {
    /**
     * The codec rebuilds the block from its properties alone, which works because the constructor
     * takes nothing else.
     */
    public static final MapCodec<BlubKnuffelBlock> CODEC = simpleCodec(BlubKnuffelBlock::new);

    /**
     * The box runs from 3 to 13 pixels on x and z and from 0 to 10 pixels high: a 10 by 10 by 10
     * pixel cube centred on the block's footprint.
     */
    private static final VoxelShape VORM = Block.box(3, 0, 3, 13, 10, 13);

    public BlubKnuffelBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only getShape is overridden, so this same box also serves as the collision shape.
        return VORM;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The block entity renderer draws the blub itself.
        return RenderShape.INVISIBLE;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed block gets a fresh block entity at its own position.
        return new BlubKnuffelBlockEntity(pos, state);
    }
}
