/*
 * Provides the base class for machines that work in rounds of duur() ticks, with the progress
 * field voortgang saved alongside the base data. Subclasses supply past, which decides what
 * belongs in a slot. The same rule decides what may be taken out: any non-empty slot whose content
 * past rejects is output. Progress can be read as a fraction for display.
 */
package nl.qualero.guhs.feature.techmachine;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.item.ItemResource;

import nl.qualero.guhs.feature.vadskracht.MachineBlockEntity;

/**
 * Een techmachine: werkt in rondes van {@link #duur()} tikken en houdt zijn {@link #voortgang}
 * bij. Van buiten gaat er in wat {@link #past} in een vak, en komt eruit wat er niet hoort.
 */
public abstract class TechBlockEntity extends MachineBlockEntity {
    /** Tikken van de huidige ronde. */
    protected int voortgang;

    protected TechBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int vraag, int vakken) {
        super(type, pos, state, vraag, vakken);
    }

    public abstract MachineSoort soort();

    /** Tikken per ronde. */
    public abstract int duur();

    /** Hoe ver de huidige ronde is, 0..1. */
    public float voortgang() {
        // For example, 10 ticks of a 40-tick round gives 0.25. The value is capped at 1, and a
        // duur of zero or less gives 0 instead of dividing by zero.
        return duur() <= 0 ? 0f : Math.min(1f, voortgang / (float) duur());
    }

    @Override
    protected boolean isInvoer(int vak) {
        // Every slot accepts input here, and the filter on which item goes where is past.
        return true;
    }

    /** Een vak geeft af wat er niet als invoer in hoort: de uitkomst. */
    @Override
    protected boolean isUitvoer(int vak) {
        ItemResource r = vakken().getResource(vak);
        // The same rule covers output slots and leftover inputs that no longer fit: gravel in the
        // mill's IN slot stays put, while sand in its UIT slot can be taken out.
        return !r.isEmpty() && !past(vak, r);
    }

    @Override
    protected void saveAdditional(ValueOutput uit) {
        uit.putInt("Voortgang", voortgang);
        super.saveAdditional(uit);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        // Missing or negative saved progress is read as 0.
        voortgang = Math.max(0, in.getIntOr("Voortgang", 0));
        super.loadAdditional(in);
    }
}
