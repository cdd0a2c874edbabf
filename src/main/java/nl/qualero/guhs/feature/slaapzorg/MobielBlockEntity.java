/*
 * Block entity that Speeldoos.newBlockEntity creates only for a music box built with mobiel set.
 * Its type is read from SlaapzorgFeature.MOBIEL_BE, which must be registered before one is
 * constructed.
 */
package nl.qualero.guhs.feature.slaapzorg;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Blokentiteit van het mobiel; draagt geen eigen state.
 */
public class MobielBlockEntity extends BlockEntity {

    public MobielBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType<?>) SlaapzorgFeature.MOBIEL_BE.get(), pos, state);
    }
}
