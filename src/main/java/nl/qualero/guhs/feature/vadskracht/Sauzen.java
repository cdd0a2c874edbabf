/*
 * Collects the fluid helpers that the machines share: the fluid resources they use, lookup of a
 * block's fluid handler, one-shot pumping in and out, and the string form used to save a tank.
 * neem and stop wrap each move in its own root transaction, so a simulated move is undone when
 * that transaction closes without a commit.
 */
package nl.qualero.guhs.feature.vadskracht;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import nl.qualero.guhs.registry.ModFluids;

/** De sauzen van de machines en het pompen ervan. */
public final class Sauzen {
    private Sauzen() {
    }

    public static FluidResource kaassaus() {
        return FluidResource.of(ModFluids.KAAS_SAUS.get());
    }

    public static FluidResource water() {
        return FluidResource.of(Fluids.WATER);
    }

    /** De saus-opslag van het blok op {@code pos}, gezien vanaf {@code kant}; null als het er geen heeft. */
    @Nullable
    public static ResourceHandler<FluidResource> van(Level level, BlockPos pos, @Nullable Direction kant) {
        // The side may be null; what comes back depends on which handler the block registered.
        return level.getCapability(Capabilities.Fluid.BLOCK, pos, kant);
    }

    /** Haalt tot {@code hoeveel} saus eruit; met {@code simuleer} alleen kijken. Geeft hoeveel. */
    public static int neem(ResourceHandler<FluidResource> h, FluidResource saus, int hoeveel, boolean simuleer) {
        try (Transaction tx = Transaction.openRoot()) {
            int n = h.extract(saus, hoeveel, tx);
            // Leaving a root transaction without a commit undoes the move, which is how simuleer
            // only measures.
            if (!simuleer) tx.commit();
            return n;
        }
    }

    /** Stopt tot {@code hoeveel} saus erin; met {@code simuleer} alleen kijken. Geeft hoeveel. */
    public static int stop(ResourceHandler<FluidResource> h, FluidResource saus, int hoeveel, boolean simuleer) {
        try (Transaction tx = Transaction.openRoot()) {
            int n = h.insert(saus, hoeveel, tx);
            if (!simuleer) tx.commit();
            return n;
        }
    }

    static String id(FluidResource saus) {
        // An empty fluid becomes the empty string, which uitId turns back into an empty fluid.
        return saus.isEmpty() ? "" : BuiltInRegistries.FLUID.getKey(saus.getFluid()).toString();
    }

    static FluidResource uitId(String id) {
        // Text that does not parse as an identifier gives an empty fluid instead of failing.
        Identifier i = id.isEmpty() ? null : Identifier.tryParse(id);
        return i == null ? FluidResource.EMPTY : FluidResource.of(BuiltInRegistries.FLUID.getValue(i));
    }
}
