/*
 * Base for the anchor block entities of the rides. Subclasses supply the per-tick ride logic, a
 * one-time clearing step, and the facing their design uses. `draai` turns that design facing into
 * the rotation for the current FACING, and `veegEenmaal` runs the clearing at most once per block
 * entity, surviving saves.
 */
package nl.qualero.guhs.feature.kermisritten2;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

// Wat ieder kermisanker deelt: de ontwerp-rotatie en het eenmalig leegvegen.
public abstract class AnkerBlockEntity extends BlockEntity {

    /**
     * Set the first time `veegEenmaal` runs and persisted as "Geveegd", so a reload does not clear
     * the area again.
     */
    private boolean geveegd;

    protected AnkerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Eén tick van de rit draaien. */
    protected abstract void rit(ServerLevel level);

    /** Wat eenmalig weg moet. */
    protected abstract void veeg(ServerLevel level);

    /** De kijkrichting (state FACING) waarin het ontwerp gemaakt is. */
    protected abstract Direction ontwerp();

    /**
     * Finds the Rotation that takes the design facing to the current FACING; `Anker.draai` returns
     * NONE when no Rotation matches.
     */
    protected Rotation draai() {
        return Anker.draai(ontwerp(), getBlockState().getValue(AnkerBlock.FACING));
    }

    protected final void veegEenmaal(ServerLevel level) {
        if (geveegd) return;
        // The flag is set before `veeg` runs, so even if `veeg` throws it is not retried.
        geveegd = true;
        veeg(level);
        setChanged();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putBoolean("Geveegd", geveegd);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Older saves without the key read as false, so their area gets cleared once.
        geveegd = input.getBooleanOr("Geveegd", false);
    }
}
