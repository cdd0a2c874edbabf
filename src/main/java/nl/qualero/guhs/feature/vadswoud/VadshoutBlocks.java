/*
 * Groups the forest's wood block classes. Log hooks the NeoForge tool-modification call so that
 * axe stripping swaps in a block supplied at construction.
 */
package nl.qualero.guhs.feature.vadswoud;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;

/** De houtblokken van het vadswoud. */
public final class VadshoutBlocks {

    private VadshoutBlocks() {}

    /** Een stam of hout dat met een bijl zijn gestripte versie wordt, in dezelfde stand. */
    public static class Log extends RotatedPillarBlock {

        /**
         * A supplier, so the stripped block is resolved when it is used, after registration,
         * instead of when this block is built.
         */
        private final Supplier<? extends Block> gestript;

        public Log(Supplier<? extends Block> gestript, Properties properties) {
            super(properties);
            this.gestript = gestript;
        }

        @Nullable
        @Override
        public BlockState getToolModifiedState(BlockState state, UseOnContext context, ItemAbility ability, boolean simulate) {
            // withPropertiesOf copies the properties both blocks share, such as the axis. Other
            // tool abilities get the default handling.
            if (ability == ItemAbilities.AXE_STRIP) return gestript.get().withPropertiesOf(state);
            return super.getToolModifiedState(state, context, ability, simulate);
        }
    }
}
