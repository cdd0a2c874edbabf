/*
 * Ties the cloning tank's block entity to the type registered in MewtwoFeature.
 */
package nl.qualero.guhs.feature.mewtwo;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Block entity of the cloning tank. */
public class KloontankBlockEntity extends BlockEntity {

    public KloontankBlockEntity(BlockPos pos, BlockState state) {
        // The registered type is fetched through get() and cast to match the BlockEntity
        // constructor.
        super((BlockEntityType) MewtwoFeature.KLOONTANK_BE.get(), pos, state);
    }
}
