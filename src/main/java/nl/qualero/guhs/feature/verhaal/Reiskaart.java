/*
 * Holds a journey map as an id, a group and an unmodifiable copy of the caller's ordered stop
 * list.
 */
package nl.qualero.guhs.feature.verhaal;

import java.util.List;

/**
 * Een reiskaart van een verhaal: de {@link Halte haltes} van de lijnen van een groep, in volgorde,
 * elk met zijn plek op de kaart.
 */
public record Reiskaart(String id, String groep, List<Halte> haltes) {
    public Reiskaart {
        haltes = List.copyOf(haltes);
    }
}
