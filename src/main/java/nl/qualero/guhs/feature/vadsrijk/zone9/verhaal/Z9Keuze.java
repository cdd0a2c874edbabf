package nl.qualero.guhs.feature.vadsrijk.zone9.verhaal;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import nl.qualero.guhs.feature.verhaal.Praat;

/**
 * Kiesbare antwoorden in een {@link Praat}-scene van het verhaal van zone 9: open vragen per
 * speler; een antwoord sluit de scene en voert de gekozen keuze uit.
 */
final class Z9Keuze {
    private Z9Keuze() {}

    /** Eén kiesbaar antwoord: de tekstsleutel van de knop en wat er daarna gebeurt. */
    record Keus(String tekstKey, Consumer<ServerPlayer> doe) {}

    /** Een openstaande vraag: de keuzes in knopvolgorde, en de index van de goede keuze. */
    private record Open(List<Keus> keuzes, int goed) {}

    /** Openstaande vragen per speler, alleen in het geheugen. */
    private static final Map<UUID, Open> OPEN = new ConcurrentHashMap<>();

    static final String SLEUTEL = "vr_z9_keuze";

    /** Haakt de luisteraar op de scenesleutel. */
    static void registreer() {
        Praat.luister(SLEUTEL, Z9Keuze::antwoord);
    }

    /** Opent een scene met de gegeven regels; de keuzes worden de knoppen. */
    static void vraag(ServerPlayer p, List<Praat.Regel> regels, int goed, Z9Keuze.Keus... keuzes) {
        // Replaces any question already open for this player, so the earlier choices can no longer
        // be answered. List.of copies the choices and throws on a null entry.
        OPEN.put(p.getUUID(), new Open(List.of(keuzes), goed));
        Praat.Optie[] opties = new Praat.Optie[keuzes.length];
        // The option number is the choice's position in keuzes, and antwoord uses it to look the
        // choice up again.
        for (int i = 0; i < opties.length; i++) opties[i] = new Praat.Optie(i, keuzes[i].tekstKey());
        Praat.scene(p, SLEUTEL, regels, opties);
    }

    /** Verwerkt een gekozen knop; een onbekende of ongeldige keuze doet niets. */
    private static void antwoord(ServerPlayer p, @Nullable Entity spreker, int optie) {
        // The question is removed before the range check. An out-of-range option still clears it,
        // and a repeated press finds nothing and does nothing.
        Open o = OPEN.remove(p.getUUID());
        if (o == null || optie < 0 || optie >= o.keuzes().size()) return;
        // Closes before running the choice, so a choice that opens a new scene through vraag is
        // not closed straight afterwards.
        Praat.sluit(p);
        o.keuzes().get(optie).doe().accept(p);
    }

    /** Heeft de speler een vraag openstaan? */
    static boolean open(ServerPlayer p) {
        return OPEN.containsKey(p.getUUID());
    }

    /** Beantwoordt openstaande vragen met hun goede keuze, hoogstens acht achter elkaar, omdat
     *  een keuze een nieuwe vraag kan openen. */
    static boolean losOp(ServerPlayer p) {
        boolean was = false;
        // A choice can call vraag and leave a new question, which the next round picks up. The cap
        // of 8 stops a chain of questions that keep reopening.
        for (int i = 0; i < 8; i++) {
            Open o = OPEN.remove(p.getUUID());
            if (o == null) break;
            was = true;
            o.keuzes().get(o.goed()).doe().accept(p);
        }
        return was;
    }

    /** Kiest keuze {@code i} alsof de speler op die knop drukte. */
    static void kies(ServerPlayer p, int i) {
        antwoord(p, null, i);
    }

    /**
     * Drops the open question without closing the scene.
     */
    static void vergeet(ServerPlayer p) {
        OPEN.remove(p.getUUID());
    }
}
