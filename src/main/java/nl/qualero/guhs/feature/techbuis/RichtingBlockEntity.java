/*
 * Block entity for the richting block with no state of its own. It binds to RICHTING_BE, so that
 * type must be registered before one is created.
 */
package nl.qualero.guhs.feature.techbuis;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** De blockentity van het richtingstuk; de richting zelf staat in de blokstaat ({@link RichtingBlock#FACING}). */
public class RichtingBlockEntity extends BlockEntity {

    public RichtingBlockEntity(BlockPos pos, BlockState state) {
        super(TechbuisFeature.RICHTING_BE.get(), pos, state);
    }
}
