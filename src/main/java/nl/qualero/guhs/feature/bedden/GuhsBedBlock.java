package nl.qualero.guhs.feature.bedden;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Een Guhs-bed dat werkt als een echt bed -- slapen, spawnen -- maar zonder
 * block-entity.
 */
public class GuhsBedBlock extends BedBlock {

    public GuhsBedBlock(DyeColor kleur, BlockBehaviour.Properties properties) {
        super(kleur, properties);
    }

    /** geen block-entity. */
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Null means no block entity is created for either half; nothing at a Guhs-bed position
        // can rely on one.
        return null;
    }
}
