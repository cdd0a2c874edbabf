/*
 * Holds one fluid stack with a fixed capacity and exposes it as a single-slot NeoForge resource
 * handler. Machine code can set or drain it directly with zet and tap. Pipes go through insert and
 * extract, which record a rollback so that an aborted transaction restores the old fluid and
 * amount. Every change runs the veranderd callback, and opslaan and laden store the fluid by its
 * registry id through Sauzen.
 */
package nl.qualero.guhs.feature.vadskracht;

import javax.annotation.Nullable;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** Eén tank saus (in millibuckets), eventueel alleen voor één soort. */
public class SausTank implements ResourceHandler<FluidResource> {
    private final int max;
    /**
     * Null accepts any non-empty fluid; isValid checks this on every insert.
     */
    @Nullable
    private final FluidResource alleen;
    /**
     * Runs after every change made by zet, tap, insert or extract.
     */
    private final Runnable veranderd;
    private FluidResource saus = FluidResource.EMPTY;
    private int inhoud;

    /** {@code alleen} = de enige saus die erin mag, of null voor elke saus. */
    public SausTank(int max, @Nullable FluidResource alleen, Runnable veranderd) {
        this.max = max;
        this.alleen = alleen;
        this.veranderd = veranderd;
    }

    public FluidResource saus() {
        return saus;
    }

    public int inhoud() {
        return inhoud;
    }

    public int max() {
        return max;
    }

    public boolean isLeeg() {
        return inhoud <= 0 || saus.isEmpty();
    }

    /** Zet de inhoud meteen (afgekapt op het maximum). */
    public void zet(FluidResource wat, int hoeveel) {
        // Clamps to 0..max, so with max 1000 a request of 1500 stores 1000 and -5 stores nothing;
        // an empty fluid or a zero amount leaves the tank fully empty.
        int n = Math.max(0, Math.min(max, hoeveel));
        saus = n == 0 ? FluidResource.EMPTY : wat;
        inhoud = wat.isEmpty() ? 0 : n;
        veranderd.run();
    }

    /** Haalt tot {@code hoeveel} saus eruit; met {@code simuleer} alleen kijken. Geeft hoeveel. */
    public int tap(int hoeveel, boolean simuleer) {
        // Takes out whatever fluid is held, without checking its kind; asking 300 from 200 gives
        // 200 and empties the tank.
        int eruit = Math.max(0, Math.min(hoeveel, inhoud));
        if (!simuleer && eruit > 0) {
            inhoud -= eruit;
            if (inhoud == 0) saus = FluidResource.EMPTY;
            veranderd.run();
        }
        return eruit;
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public FluidResource getResource(int index) {
        return saus;
    }

    @Override
    public long getAmountAsLong(int index) {
        return inhoud;
    }

    @Override
    public long getCapacityAsLong(int index, FluidResource resource) {
        return max;
    }

    @Override
    public boolean isValid(int index, FluidResource resource) {
        return !resource.isEmpty() && (alleen == null || alleen.equals(resource));
    }

    @Override
    public int insert(int index, FluidResource resource, int amount, TransactionContext tx) {
        // A tank that holds one fluid refuses any other until it is empty, and a single-fluid tank
        // refuses all others.
        if (amount <= 0 || !isValid(index, resource) || (!isLeeg() && !saus.equals(resource))) return 0;
        // With max 1000 and 800 inside, offering 500 accepts 200.
        int erin = Math.min(amount, max - inhoud);
        if (erin <= 0) return 0;
        FluidResource oudeSaus = saus;
        int oud = inhoud;
        saus = resource;
        inhoud += erin;
        tx.onRollback(() -> { saus = oudeSaus; inhoud = oud; });
        veranderd.run();
        return erin;
    }

    @Override
    public int extract(int index, FluidResource resource, int amount, TransactionContext tx) {
        if (amount <= 0 || isLeeg() || !saus.equals(resource)) return 0;
        int eruit = Math.min(amount, inhoud);
        FluidResource oudeSaus = saus;
        int oud = inhoud;
        inhoud -= eruit;
        // Clearing the fluid at zero lets the next insert accept any valid fluid.
        if (inhoud == 0) saus = FluidResource.EMPTY;
        tx.onRollback(() -> { saus = oudeSaus; inhoud = oud; });
        veranderd.run();
        return eruit;
    }

    public void opslaan(ValueOutput uit) {
        uit.putInt("Inhoud", inhoud);
        uit.putString("Saus", Sauzen.id(saus));
    }

    public void laden(ValueInput in) {
        FluidResource s = Sauzen.uitId(in.getStringOr("Saus", ""));
        saus = s;
        // An empty or unparsable fluid id loads as an empty tank, and a saved amount above max is
        // clamped: 1500 into a 1000 tank gives 1000.
        inhoud = s.isEmpty() ? 0 : Math.max(0, Math.min(max, in.getIntOr("Inhoud", 0)));
    }
}
