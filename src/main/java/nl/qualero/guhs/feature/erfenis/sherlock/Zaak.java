package nl.qualero.guhs.feature.erfenis.sherlock;

import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import nl.qualero.guhs.entity.GuhNpcEntity;

/**
 * Een zaak: kaarten (sporen, valse sporen en getuigenissen), verdachten, de dader, de getuigen en de
 * beloning. De {@code trigger} bepaalt op basis van de voortgang of de zaak beschikbaar is.
 */
public record Zaak(
        String id,
        int nr,
        Predicate<Voortgang> trigger,
        List<Kaart> kaarten,
        List<String> verdachten,
        @Nullable String dader,
        List<Getuige> getuigen,
        int guhlden,
        List<String> beloningen
) {

    /** Een kaart; zonder getuige is het een glaskaart. */
    public record Kaart(String id, String icoon, boolean goed, @Nullable String wijstNaar, int x, int z,
                        @Nullable String getuige, int kleur) {
        /**
         * A card with a witness is a testimony, not glass; glasKaarten depends on this null test.
         */
        public boolean glas() { return getuige == null; }
    }

    /**
     * kind may be null; the witness "hendrik" in VOORBEREIDING is built that way.
     */
    public record Getuige(String id, @Nullable GuhNpcEntity.Kind kind, int x, int z) {}

    /** Alleen de glaskaarten. */
    public List<Kaart> glasKaarten() { return kaarten.stream().filter(Kaart::glas).toList(); }

    @Nullable
    public Kaart kaart(String kaartId) {
        // Linear search that returns the first card with this id, or null when none matches.
        for (Kaart k : kaarten) if (k.id().equals(kaartId)) return k;
        return null;
    }

    @Nullable
    public Getuige getuige(String getuigeId) {
        // Same as kaart: the first witness with this id, or null for an unknown one.
        for (Getuige g : getuigen) if (g.id().equals(getuigeId)) return g;
        return null;
    }

    /** Een zaak zonder dader maar met kaarten om te verzamelen. */
    public boolean verzamelZaak() { return dader == null && !kaarten.isEmpty(); }

    /** De slotzaak: een zaak zonder kaarten. */
    public boolean finale() { return kaarten.isEmpty(); }
}
