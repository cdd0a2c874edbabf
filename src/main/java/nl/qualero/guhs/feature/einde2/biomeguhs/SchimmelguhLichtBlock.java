/*
 * A block that has no outline shape and is never drawn; any light it gives comes from the
 * properties passed in at registration.
 */
package nl.qualero.guhs.feature.einde2.biomeguhs;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Het onzichtbare lichtblokje dat een brandende Schimmelguh op zijn plek houdt (zie
 * {@link Schimmellamp}): geeft licht, heeft geen vorm en wordt niet getekend.
 */
public class SchimmelguhLichtBlock extends Block {

    public SchimmelguhLichtBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The default collision shape follows this shape, so the block can neither be targeted nor
        // bumped into.
        return Shapes.empty();
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }
}
