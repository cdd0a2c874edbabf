/*
 * A block entity owning one SausTank of the capacity given at construction. The tank is written to
 * and read from a child named "Tank".
 */
package nl.qualero.guhs.feature.techsaus;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import nl.qualero.guhs.feature.vadskracht.SausTank;

/** Een vat dat één soort saus bewaart, tot {@code max}. */
public class SausvatBlockEntity extends BlockEntity {
    private final SausTank tank;

    public SausvatBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int max) {
        super(type, pos, state);
        // The tank is handed setChanged as a callback, so changes to it can mark this block entity
        // for saving.
        this.tank = new SausTank(max, null, this::setChanged);
    }

    public SausTank tank() {
        return tank;
    }

    @Override
    protected void saveAdditional(ValueOutput uit) {
        super.saveAdditional(uit);
        tank.opslaan(uit.child("Tank"));
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // childOrEmpty lets data without a "Tank" entry load as empty input instead of failing.
        tank.laden(in.childOrEmpty("Tank"));
    }
}
