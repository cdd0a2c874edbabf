/*
 * Block entity that keeps one flag, whether the station is adopted. It saves and loads the flag
 * and sends a client update whenever adopteer changes it.
 */
package nl.qualero.guhs.feature.techbezorg;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Een stepstation: een bezorgpost die een beurs of dorp kan adopteren. */
public class StepstationBlockEntity extends BlockEntity {

    /**
     * False for new stations and for saved data without the key.
     */
    private boolean geadopteerd;

    public StepstationBlockEntity(BlockPos pos, BlockState state) {
        super(TechbezorgFeature.STEPSTATION_BE.get(), pos, state);
    }

    public boolean geadopteerd() {
        return geadopteerd;
    }

    /** Zet of het station geadopteerd is, en slaat dat op. */
    public void adopteer(Level level, boolean ja) {
        // Setting the same value again returns early, so nothing is marked dirty and no update is
        // sent.
        if (geadopteerd == ja) return;
        geadopteerd = ja;
        setChanged();
        // Old and new state are the same because only block-entity data changed; UPDATE_CLIENTS
        // sends the change to players without updating neighbours.
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        geadopteerd = in.getBooleanOr("Geadopteerd", false);
    }

    @Override
    protected void saveAdditional(ValueOutput uit) {
        super.saveAdditional(uit);
        uit.putBoolean("Geadopteerd", geadopteerd);
    }
}
