/*
 * Gives a sausvat its own block entity type and a fixed tank size of 64000; everything else comes
 * from SausvatBlockEntity.
 */
package nl.qualero.guhs.feature.techsaus;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Een sausvat met een tank van 64000. */
public class SaustankBlockEntity extends SausvatBlockEntity {

    public SaustankBlockEntity(BlockPos pos, BlockState staat) {
        super(TechsausFeature.SAUSTANK_BE.get(), pos, staat, 64000);
    }
}
