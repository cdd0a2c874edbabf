/*
 * Provides the base class for machines with sauce tanks next to their item slots. Subclasses
 * create tanks with maakTank, and the creation order fixes each tank's index, which is used both
 * for the combined handler and for the save keys Tank0, Tank1 and so on. Subclasses use ruimte and
 * leg to place products in a range of slots: when ruimte reports at least the stack's count, leg
 * places all of it. The readout lists each tank, then the result of wachtOp.
 */
package nl.qualero.guhs.feature.techsaus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import nl.qualero.guhs.feature.vadskracht.MachineBlockEntity;
import nl.qualero.guhs.feature.vadskracht.SausTank;

/**
 * Een machine met sauztanks naast zijn vakken. Buizen en pompen zien al zijn tanks samen
 * ({@link #sausHandler}); de uitlezing zegt waar hij op wacht.
 */
public abstract class SausMachineBlockEntity extends MachineBlockEntity {
    /**
     * Loading pairs saved data with tanks by index, so each instance must create the same tanks in
     * the same order before data is read.
     */
    private final List<SausTank> tanks = new ArrayList<>();

    protected SausMachineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int vraag, int vakken) {
        super(type, pos, state, vraag, vakken);
    }

    /** Een nieuwe tank van {@code max} voor alleen {@code saus}. */
    protected SausTank maakTank(int max, FluidResource saus) {
        // Each tank gets setChanged as a callback, so a change in a tank marks the machine as
        // changed.
        SausTank t = new SausTank(max, saus, this::setChanged);
        tanks.add(t);
        return t;
    }

    /** Alle tanks samen, als één saus-opslag. */
    public ResourceHandler<FluidResource> alleTanks() {
        // The handler is a live view over the list, with one index per tank, and each call passes
        // slot 0 to that tank, its only slot.
        return new ResourceHandler<>() {
            @Override public int size() { return tanks.size(); }
            @Override public FluidResource getResource(int i) { return tanks.get(i).saus(); }
            @Override public long getAmountAsLong(int i) { return tanks.get(i).inhoud(); }
            @Override public long getCapacityAsLong(int i, FluidResource r) { return tanks.get(i).max(); }
            @Override public boolean isValid(int i, FluidResource r) { return tanks.get(i).isValid(0, r); }

            @Override
            public int insert(int i, FluidResource r, int n, TransactionContext tx) {
                return tanks.get(i).insert(0, r, n, tx);
            }

            @Override
            public int extract(int i, FluidResource r, int n, TransactionContext tx) {
                return tanks.get(i).extract(0, r, n, tx);
            }
        };
    }

    /** De saus-opslag zoals een buis aan {@code kant} hem ziet. */
    public ResourceHandler<FluidResource> sausHandler(@Nullable Direction kant) {
        // The side is ignored, so every side sees all tanks.
        return alleTanks();
    }

    /** Hoeveel van {@code wat} er nog in de vakken {@code van} tot {@code tot} past. */
    protected int ruimte(ItemStack wat, int van, int tot) {
        ItemResource r = ItemResource.of(wat);
        int n = 0;
        for (int i = van; i < tot; i++) {
            ItemResource ligt = vakken().getResource(i);
            // A slot holding nothing, or an amount of zero, counts at full capacity. A slot
            // holding the same resource counts its remaining room, and any other slot counts 0.
            // For example, with a capacity of 64, a slot with 60 of the same item plus an empty
            // slot gives 4 + 64 = 68.
            if (ligt.isEmpty() || vakken().getAmountAsInt(i) == 0) n += vakken().getCapacityAsInt(i, r);
            else if (ligt.equals(r)) n += vakken().getCapacityAsInt(i, r) - vakken().getAmountAsInt(i);
        }
        return n;
    }

    /** Legt {@code wat} in de vakken {@code van} tot {@code tot}; geeft terug wat niet paste. */
    protected ItemStack leg(ItemStack wat, int van, int tot) {
        ItemResource r = ItemResource.of(wat);
        int rest = wat.getCount();
        for (int i = van; i < tot && rest > 0; i++) {
            ItemResource ligt = vakken().getResource(i);
            int heeft = vakken().getAmountAsInt(i);
            // Uses the same skip rule as ruimte, so the two stay in agreement; equality includes
            // item components.
            if (!ligt.isEmpty() && heeft > 0 && !ligt.equals(r)) continue;
            // Slots fill in order. For example, 10 items against a slot holding 60 of 64 add 4
            // there and put 6 in the next free slot.
            int erbij = Math.min(rest, vakken().getCapacityAsInt(i, r) - heeft);
            if (erbij <= 0) continue;
            vakken().set(i, r, heeft + erbij);
            rest -= erbij;
        }
        // The leftover comes back as a copy of the input; a count of zero means everything fit.
        return wat.copyWithCount(rest);
    }

    /** Waar de machine op wacht om te kunnen werken, of null. */
    @Nullable
    protected Component wachtOp() {
        // The default is null, which adds no waiting line; subclasses override this to name what
        // is missing.
        return null;
    }

    /** De regels over de stand van de machine: zijn tanks en waar hij op wacht. */
    protected void stand(Consumer<Component> regels) {
        for (SausTank t : tanks) {
            // One aqua line per tank, in creation order, shows the sauce name, the contents and
            // the maximum.
            regels.accept(Component.translatable("gui.guhs.techsaus.tank", SausTekst.naam(t.saus()),
                    t.inhoud(), t.max()).withStyle(ChatFormatting.AQUA));
        }
        Component wacht = wachtOp();
        // The line is copied before styling, so the component that wachtOp returned is not
        // changed.
        if (wacht != null) regels.accept(wacht.copy().withStyle(ChatFormatting.GOLD));
    }

    @Override
    public void vadsRegels(Consumer<Component> regels) {
        stand(regels);
    }

    @Override
    protected void opslaan(ValueOutput uit) {
        // Each tank writes into its own child, keyed by its index.
        for (int i = 0; i < tanks.size(); i++) tanks.get(i).opslaan(uit.child("Tank" + i));
    }

    @Override
    protected void laden(ValueInput in) {
        // childOrEmpty means a tank with no saved data loads from empty input instead of failing.
        for (int i = 0; i < tanks.size(); i++) tanks.get(i).laden(in.childOrEmpty("Tank" + i));
    }
}
