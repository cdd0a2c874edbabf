package nl.qualero.guhs.feature.vadsrijk.zone8.verhaal;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import nl.qualero.guhs.feature.verhaal.Praat;

/** Keuzemomenten in zone 8: een `Praat.scene` met opties, waarbij elke optie
 * een eigen effect op de speler heeft. Per speler staat hoogstens één keuze open. */
final class Z8Keuze {

    /** De scene-sleutel van alle z8-keuzemomenten. */
    static final String SLEUTEL = "vr_z8_keuze";

    /** Een keuze: de tekst van de optie (`tekstKey`) en het effect. */
    record Keus(String tekstKey, Consumer<ServerPlayer> doe) {}

    /** Een openstaande keuze: de opties en de index van de goede. */
    private record Open(List<Keus> keuzes, int goed) {}
    /**
     * One open choice per player UUID. A new vraag replaces any choice still open.
     */
    private static final Map<UUID, Open> OPEN = new ConcurrentHashMap<>();

    private Z8Keuze() {}

    /** Luister naar de antwoorden op de keuzes. */
    static void registreer() {
        Praat.luister(SLEUTEL, Z8Keuze::antwoord);
    }

    /** Stel een keuze voor met de gegeven regels en opties. `goed` is de index
     * van de optie die `losOp` kiest. */
    static void vraag(ServerPlayer p, List<Praat.Regel> regels, int goed, Keus... keuzes) {
        // Stored before the scene opens, so an answer that comes back is sure to find it.
        OPEN.put(p.getUUID(), new Open(List.of(keuzes), goed));
        Praat.Optie[] optjes = new Praat.Optie[keuzes.length];
        for (int i = 0; i < optjes.length; i++)
            optjes[i] = new Praat.Optie(i, keuzes[i].tekstKey());
        Praat.scene(p, SLEUTEL, regels, optjes);
    }

    private static void antwoord(ServerPlayer p, @Nullable Entity spreker, int optie) {
        // Removing first means a repeated answer runs the effect at most once. An out-of-range
        // option drops the choice without any effect and leaves the scene open.
        Open o = OPEN.remove(p.getUUID());
        if (o == null || optie < 0 || optie >= o.keuzes().size()) return;
        // Closes before running the effect, so a scene opened by the effect is not closed right
        // after.
        Praat.sluit(p);
        o.keuzes().get(optie).doe().accept(p);
    }

    /** Staat er op dit moment een keuze open voor deze speler? */
    static boolean open(ServerPlayer p) { return OPEN.containsKey(p.getUUID()); }

    /** Kies steeds het goede antwoord zolang er een keuze openstaat (hoogstens zes keer),
     * ook voor keuzes die door een effect opnieuw geopend worden. Geeft terug of er iets
     * open stond. */
    static boolean losOp(ServerPlayer p) {
        boolean was = false;
        // The limit of six stops effects that keep reopening a choice from looping forever.
        for (int i = 0; i < 6; i++) {
            Open o = OPEN.remove(p.getUUID());
            if (o == null) return was;
            was = true;
            // The choice is already removed, so one reopened by this effect is picked up on the
            // next pass.
            o.keuzes().get(o.goed()).doe().accept(p);
        }
        return was;
    }

    /** Kies antwoord `i` voor de speler. */
    static void kies(ServerPlayer p, int i) { antwoord(p, null, i); }

    /** Vergeet een openstaande keuze zonder een optie uit te voeren. */
    static void vergeet(ServerPlayer p) { OPEN.remove(p.getUUID()); }
}
