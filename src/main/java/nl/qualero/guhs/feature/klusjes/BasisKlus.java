/*
 * Shared base for klusjes that stores the id, an icon supplier and the wait time that Klus
 * exposes, and leaves kan, stand, zoek and the rest to subclasses such as FarmenKlus. The static
 * helpers classify residents by entity class.
 */
package nl.qualero.guhs.feature.klusjes;

import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.MikaEntity;
import nl.qualero.guhs.feature.huisje.Klus;

/** De basis van een klusje: zijn naam, icoon en wachttijd; de rest doet elk klusje zelf. */
public abstract class BasisKlus implements Klus {

    private final String id;
    /**
     * A supplier rather than a stack, so icoon() returns whatever the supplier makes on each call;
     * FarmenKlus's supplier makes a new wheat stack every time.
     */
    private final Supplier<ItemStack> icoon;
    /**
     * Ticks a resident waits after finishing a task before it looks for the next one; the test
     * loop in KlusjesGameTests reads it through wacht().
     */
    private final int wacht;

    protected BasisKlus(String id, Supplier<ItemStack> icoon, int wacht) {
        this.id = id;
        this.icoon = icoon;
        this.wacht = wacht;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public ItemStack icoon() {
        return icoon.get();
    }

    @Override
    public int wacht() {
        return wacht;
    }

    /** Is deze bewoner een guh? */
    protected static boolean isGuh(Mob bewoner) {
        return bewoner instanceof GuhEntity;
    }

    /** Is dit een mika (ook een endermika)? */
    public static boolean isMika(Entity e) {
        return e instanceof MikaEntity;
    }
}
