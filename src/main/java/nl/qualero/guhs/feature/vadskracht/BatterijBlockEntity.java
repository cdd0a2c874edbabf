/*
 * Holds one battery's charge as a long that is kept at zero or above on every change and on
 * reading from disk, and loading never pushes it past the block's capacity. Each real change marks
 * the entity dirty, so the charge is saved under the key Inhoud.
 */
package nl.qualero.guhs.feature.vadskracht;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** De lading van een {@link BatterijBlock}. */
public class BatterijBlockEntity extends BlockEntity implements VadsOpslag {
    private long inhoud;

    public BatterijBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public BlockPos vadsPlek() {
        return worldPosition;
    }

    @Override
    public long vadsInhoud() {
        return inhoud;
    }

    @Override
    public long vadsMax() {
        // The capacity comes from the current block state, so the entity has no maximum of its
        // own; under any other block it reports 0, and vadsLaad then accepts nothing.
        return getBlockState().getBlock() instanceof BatterijBlock b ? b.capaciteit() : 0;
    }

    @Override
    public long vadsLaad(long vul) {
        // Accepts the smaller of the offer and the free room, and never less than 0. With capacity
        // 1000, charge 900 and vul 250 it takes 100; a negative offer or a full battery takes 0.
        long erin = Math.max(0, Math.min(vul, vadsMax() - inhoud));
        if (erin > 0) {
            inhoud += erin;
            setChanged();
        }
        return erin;
    }

    @Override
    public long vadsOntlaad(long nodig) {
        // Gives out at most the stored charge; a negative request yields 0 and leaves the charge
        // alone.
        long eruit = Math.max(0, Math.min(nodig, inhoud));
        if (eruit > 0) {
            inhoud -= eruit;
            setChanged();
        }
        return eruit;
    }

    @Override
    protected void saveAdditional(ValueOutput uit) {
        super.saveAdditional(uit);
        uit.putLong("Inhoud", inhoud);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        inhoud = Math.max(0, in.getLongOr("Inhoud", 0L));
    }
}
