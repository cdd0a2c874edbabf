/*
 * Grinds one gravel from slot IN into one sand in slot UIT every 40 ticks, with a puff and a
 * grindstone sound. kanWerken requires gravel and room for more sand, werk does the exchange, and
 * past lets only gravel into IN, so the sand counts as output.
 */
package nl.qualero.guhs.feature.techmachine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.transfer.item.ItemResource;

/** De vadsmolen (spinmolen): maalt gruis in vak {@link #IN} tot zand in vak {@link #UIT}. */
public class VadsmolenBlockEntity extends TechBlockEntity {
    public static final int IN = 0;
    public static final int UIT = 1;
    /** Vadskracht die de molen vraagt. */
    public static final int KRACHT = 8;

    public VadsmolenBlockEntity(BlockPos pos, BlockState state) {
        // The machine has two slots, IN and UIT.
        super(TechmachineFeature.VADSMOLEN_BE.get(), pos, state, KRACHT, 2);
    }

    @Override
    public MachineSoort soort() {
        return MachineSoort.VADSMOLEN;
    }

    @Override
    public int duur() {
        return 40;
    }

    @Override
    protected boolean past(int vak, ItemResource wat) {
        return vak == IN && wat.is(Items.GRAVEL);
    }

    private boolean ruimte() {
        ItemResource ligt = vakken().getResource(UIT);
        // The check is strictly below capacity because each round adds exactly one sand; an output
        // slot holding anything other than sand blocks the mill.
        return ligt.isEmpty() || (ligt.is(Items.SAND)
                && vakken().getAmountAsInt(UIT) < vakken().getCapacityAsInt(UIT, ligt));
    }

    @Override
    protected boolean kanWerken() {
        return vakken().getAmountAsInt(IN) > 0 && vakken().getResource(IN).is(Items.GRAVEL) && ruimte();
    }

    @Override
    protected boolean isVol() {
        return !ruimte();
    }

    @Override
    protected void werk() {
        // Progress grows every call, and the exchange runs once duur() is reached on the server;
        // the counter resets even if the mill then cannot work.
        if (++voortgang < duur() || !(level instanceof ServerLevel server)) return;
        voortgang = 0;
        if (!kanWerken()) return;
        vakken().set(IN, vakken().getResource(IN), vakken().getAmountAsInt(IN) - 1);
        vakken().set(UIT, ItemResource.of(new ItemStack(Items.SAND)), vakken().getAmountAsInt(UIT) + 1);
        // Three puffs appear centred on the block, 1.2 blocks up.
        server.sendParticles(ParticleTypes.POOF, worldPosition.getX() + 0.5, worldPosition.getY() + 1.2,
                worldPosition.getZ() + 0.5, 3, 0.2, 0.1, 0.2, 0.0);
        server.playSound(null, worldPosition, SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 0.3F, 1.2F);
    }
}
