/*
 * Crafts whatever the stored Bouwtekening produces, once every duur() ticks. It takes the
 * ingredients from input slots 0 to 8 and puts the result in slot UIT. kanWerken combines mist,
 * which checks stock, with ruimte, which checks output space, and werk only consumes after
 * kanWerken passes. past decides what outside handlers may insert. Through
 * TechBlockEntity.isUitvoer, it also decides what they may take out: the output, and any input
 * that no longer fits the current drawing. zetTekening must reset the progress whenever the
 * drawing changes.
 */
package nl.qualero.guhs.feature.techmachine;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.item.ItemResource;

/**
 * De knutselmachine: met een ingetekende {@link Bouwtekening} neemt hij per beurt de
 * ingrediënten uit zijn invoervakken en legt het resultaat in vak {@link #UIT}.
 */
public class KnutselmachineBlockEntity extends TechBlockEntity {
    /** Invoervakken 0 tot en met 8, daarna het uitvoervak. */
    public static final int INVOER = 9;
    /**
     * The output slot shares the value of INVOER, so the machine has ten slots: inputs 0 to 8 and
     * output 9.
     */
    public static final int UIT = INVOER;
    /** Vadskracht die de machine vraagt. */
    public static final int KRACHT = 8;

    @Nullable
    private Bouwtekening tekening;

    public KnutselmachineBlockEntity(BlockPos pos, BlockState state) {
        // The slot count passed here is INVOER + 1, which makes room for the output slot after the
        // nine inputs.
        super(TechmachineFeature.KNUTSELMACHINE_BE.get(), pos, state, KRACHT, INVOER + 1);
    }

    @Override
    public MachineSoort soort() {
        return MachineSoort.KNUTSELMACHINE;
    }

    @Override
    public int duur() {
        return 40;
    }

    /** De ingetekende bouwtekening, of null. */
    @Nullable
    public Bouwtekening tekening() {
        return tekening;
    }

    public void zetTekening(@Nullable Bouwtekening t) {
        // Setting null removes the drawing; after that past rejects every item and kanWerken stays
        // false.
        tekening = t;
        // Progress restarts so that ticks gathered for the old drawing do not count toward the new
        // one.
        voortgang = 0;
        setChanged();
        sync();
    }

    /** Hoeveel er van dit ingrediënt (zelfde item en componenten) in de invoervakken ligt. */
    public int inVoorraad(ItemStack ing) {
        // Adds up every matching input slot, so an ingredient may be spread over several slots;
        // for example 2 in slot 0 and 5 in slot 4 gives 7.
        int n = 0;
        for (int vak = 0; vak < INVOER; vak++) {
            if (vakken().getResource(vak).matches(ing)) n += vakken().getAmountAsInt(vak);
        }
        return n;
    }

    /** Wat er voor één beurt van {@code t} nog ontbreekt, met het tekort als aantal; leeg als alles er is. */
    public List<ItemStack> mist(Bouwtekening t) {
        List<ItemStack> uit = new ArrayList<>();
        for (ItemStack ing : t.ingredienten()) {
            // A positive tekort means stock is short. For example, needing 3 with 1 in stock gives
            // 2, which is added as a copy of the ingredient with count 2. A surplus gives a zero
            // or negative value and adds nothing.
            int tekort = ing.getCount() - inVoorraad(ing);
            if (tekort > 0) uit.add(ing.copyWithCount(tekort));
        }
        return uit;
    }

    @Override
    protected boolean past(int vak, ItemResource wat) {
        // The output slot never accepts items from outside, and without a drawing no input slot
        // does either.
        if (vak >= INVOER || tekening == null) return false;
        for (ItemStack ing : tekening.ingredienten()) {
            // Matching uses ItemResource.matches, the same item-and-component comparison that
            // inVoorraad and werk use.
            if (wat.matches(ing)) return true;
        }
        return false;
    }

    private boolean ruimte() {
        // With no drawing there is nothing to place, so space counts as available; kanWerken still
        // fails on the null drawing.
        if (tekening == null) return true;
        ItemResource ligt = vakken().getResource(UIT);
        ItemStack res = tekening.resultaat();
        // The output fits if the slot is empty, or if it already holds the same result and one
        // more batch stays within capacity. For example, 60 held plus a batch of 4 against a
        // capacity of 64 fits, but a batch of 5 does not.
        return ligt.isEmpty() || (ligt.matches(res)
                && vakken().getAmountAsInt(UIT) + res.getCount() <= vakken().getCapacityAsInt(UIT, ligt));
    }

    @Override
    protected boolean kanWerken() {
        // An empty result is refused, so a drawing without output never uses up ingredients.
        return tekening != null && !tekening.resultaat().isEmpty() && mist(tekening).isEmpty() && ruimte();
    }

    @Override
    protected boolean isVol() {
        return !ruimte();
    }

    @Override
    protected void werk() {
        // Progress grows every call, and the real work runs only once it reaches duur(), 40 ticks,
        // on the server.
        if (++voortgang < duur() || !(level instanceof ServerLevel server)) return;
        // The counter resets even when the check below fails, so a machine missing ingredients
        // tries again 40 ticks later.
        voortgang = 0;
        if (!kanWerken()) return;
        for (ItemStack ing : tekening.ingredienten()) {
            int nodig = ing.getCount();
            // Takes each ingredient from the slots in order until the need is met. For example,
            // needing 3 with 2 in slot 0 and 5 in slot 4 takes 2 from slot 0 and 1 from slot 4.
            // kanWerken has just confirmed the total is there.
            for (int vak = 0; vak < INVOER && nodig > 0; vak++) {
                if (!vakken().getResource(vak).matches(ing)) continue;
                int neem = Math.min(nodig, vakken().getAmountAsInt(vak));
                vakken().set(vak, vakken().getResource(vak), vakken().getAmountAsInt(vak) - neem);
                nodig -= neem;
            }
        }
        ItemStack res = tekening.resultaat();
        // The resource is set from the result even when the slot already holds it, and ruimte
        // guaranteed that it matches and fits.
        vakken().set(UIT, ItemResource.of(res), vakken().getAmountAsInt(UIT) + res.getCount());
        server.playSound(null, worldPosition, SoundEvents.BUNDLE_INSERT, SoundSource.BLOCKS, 0.4F, 1.0F);
    }

    @Override
    protected void saveAdditional(ValueOutput uit) {
        // The drawing is written only when it is not null, and it is written before the base class
        // saves its own data.
        uit.storeNullable("Tekening", Bouwtekening.CODEC, tekening);
        super.saveAdditional(uit);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        // A missing or unreadable entry leaves the machine without a drawing.
        tekening = in.read("Tekening", Bouwtekening.CODEC).orElse(null);
        super.loadAdditional(in);
    }
}
