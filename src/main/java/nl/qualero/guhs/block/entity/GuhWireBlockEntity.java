/*
 * Joins the vadskracht network as a VadsKijker and shows whether the network has power through the
 * block's POWERED property.
 */
package nl.qualero.guhs.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.block.GuhWireBlock;
import nl.qualero.guhs.feature.vadskracht.VadsKijker;
import nl.qualero.guhs.registry.ModBlockEntities;

/** De guhdraad in het vadskracht-net: hij hoort of het net stroom heeft. */
public class GuhWireBlockEntity extends BlockEntity implements VadsKijker {

    public GuhWireBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.GUH_WIRE.get(), pos, state);
    }

    @Override
    public BlockPos vadsPlek() {
        return worldPosition;
    }

    @Override
    public void vadsStroom(boolean stroom) {
        BlockState s = getBlockState();
        // The state is written only when it has POWERED and the value differs, so repeated reports
        // of the same power cause no block update.
        if (level != null && s.hasProperty(GuhWireBlock.POWERED) && s.getValue(GuhWireBlock.POWERED) != stroom) {
            level.setBlock(worldPosition, s.setValue(GuhWireBlock.POWERED, stroom), 3);
        }
    }
}
