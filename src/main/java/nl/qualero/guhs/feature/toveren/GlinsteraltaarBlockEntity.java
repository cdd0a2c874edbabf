/*
 * A block entity for the altar that stores nothing beyond its type and position.
 */
package nl.qualero.guhs.feature.toveren;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Het block-entity van het glinsteraltaar; het draagt alleen zijn plek voor de renderer. */
public class GlinsteraltaarBlockEntity extends BlockEntity {

    public GlinsteraltaarBlockEntity(BlockPos pos, BlockState state) {
        // The type comes from ToverenFeature.GLINSTERALTAAR_BE, which must be registered before
        // any altar is placed.
        super(ToverenFeature.GLINSTERALTAAR_BE.get(), pos, state);
    }
}
