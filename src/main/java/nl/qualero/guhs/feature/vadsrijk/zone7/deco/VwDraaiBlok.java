/*
 * A decorative block that extends VwBlok and gives each placed block a new block entity of type
 * Leeg, which carries no data of its own.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.deco;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Decoblok met een eigen (lege) block entity.
 */
public class VwDraaiBlok extends VwBlok implements EntityBlock {

    public VwDraaiBlok(BlockBehaviour.Properties p, VwDefs.Def def) {
        super(p, def);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Leeg(pos, state);
    }

    /** Lege block entity zonder eigen gegevens. */
    public static class Leeg extends BlockEntity {
        public Leeg(BlockPos pos, BlockState state) {
            // Reads VwDecoRegistry.DRAAI_BE on every construction, so it must be resolvable before
            // any Leeg is created. The raw cast passes its value to the super constructor
            // regardless of its declared generic type.
            super((BlockEntityType) VwDecoRegistry.DRAAI_BE.get(), pos, state);
        }
    }
}
