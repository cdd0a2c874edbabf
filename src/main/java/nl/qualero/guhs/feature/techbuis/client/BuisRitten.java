/*
 * Client-side list of running Rit payloads. ontvang appends a new entry, and tick advances every
 * entry by one tick, removing it once its count reaches the ride's duur. Both methods lock the
 * list, so packets and ticks may arrive on different threads.
 */
package nl.qualero.guhs.feature.techbuis.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nl.qualero.guhs.feature.techbuis.BuisPayloads;

/** Houdt de buis-ritten bij die de server stuurt en zet ze elke client-tick een tick verder. */
public final class BuisRitten {

    /** Een rit onderweg, met het aantal ticks dat hij al reist. */
    private static final class Lopend {
        final BuisPayloads.Rit rit;
        int ticks;

        Lopend(BuisPayloads.Rit rit) {
            this.rit = rit;
        }
    }

    private static final List<Lopend> RITTEN = new ArrayList<>();

    private BuisRitten() {}

    /** Een nieuwe rit van de server. */
    public static void ontvang(BuisPayloads.Rit rit) {
        synchronized (RITTEN) {
            RITTEN.add(new Lopend(rit));
        }
    }

    /** Elke client-tick: alle ritten een tick verder; een rit die aan is, valt weg. */
    public static void tick() {
        synchronized (RITTEN) {
            for (Iterator<Lopend> it = RITTEN.iterator(); it.hasNext(); ) {
                Lopend l = it.next();
                // A ride with duur 3 is removed on its third tick; one with duur 0 or less is
                // removed on its first tick.
                if (++l.ticks >= l.rit.duur()) it.remove();
            }
        }
    }
}
