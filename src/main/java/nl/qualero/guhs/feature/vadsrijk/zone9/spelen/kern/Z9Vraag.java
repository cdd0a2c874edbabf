package nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntConsumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.verhaal.Praat;

/**
 * Keeps one open question per player. A new stel() replaces the callback of an unanswered one.
 */
public final class Z9Vraag {

    /** De "vraag"-sleutel bij de gedeelde verhaal-dienst ({@link Praat}). */
    public static final String SLEUTEL = "vr_z9spelen";

    /** Wie op welke vraag een antwoord ging geven. */
    private static final Map<UUID, IntConsumer> OPEN = new ConcurrentHashMap<>();

    private Z9Vraag() {}

    /** Luistert naar antwoorden op vragen onder {@link #SLEUTEL}. */
    public static void init() {
        Praat.luister(SLEUTEL, (p, spreker, optie) -> antwoord(p, optie));
    }

    /**
     * Stelt een vraag en geeft het gekozen antwoord door aan {@code antwoord}. {@code naam}
     * is de spreker; de opties krijgen de nummers 0 tot {@code opties.size()}.
     */
    public static void stel(ServerPlayer p, String naam, String tekst, Object[] args,
                            List<String> opties, IntConsumer antwoord) {
        // Stored before the scene opens, so an answer that arrives at once still finds its
        // callback.
        OPEN.put(p.getUUID(), antwoord);
        Praat.Optie[] o = new Praat.Optie[opties.size()];
        // Each option's number equals its index in opties.
        for (int i = 0; i < o.length; i++) o[i] = new Praat.Optie(i, opties.get(i));
        Praat.scene(p, SLEUTEL, List.of(new Praat.Regel(null, naam, tekst, args)), o);
    }

    /**
     * Vertelt een verhaal van één of meer regels, zonder keuze, met {@code naam} als spreker.
     * Verwijdert eerst een eventueel openstaande vraag.
     */
    public static void vertel(ServerPlayer p, String naam, List<String> teksten, Object... args) {
        OPEN.remove(p.getUUID());
        List<Praat.Regel> l = new ArrayList<>();
        for (String t : teksten) l.add(new Praat.Regel(null, naam, t, args));
        Praat.scene(p, SLEUTEL, l);
    }

    /** De vertaalsleutel voor de naam van een NPC. */
    public static String npc(String id) {
        return "vadsrijk.npc.naam." + id;
    }

    public static void antwoord(ServerPlayer p, int optie) {
        // A negative option is ignored and leaves the question open.
        if (optie < 0) return;
        // Removed before the callback runs, so the callback can ask a follow-up question without
        // it being cleared.
        IntConsumer c = OPEN.remove(p.getUUID());
        Praat.sluit(p);
        if (c != null) c.accept(optie);
    }

    /** {@code true} als {@code p} op een antwoord wacht. */
    public static boolean open(ServerPlayer p) {
        return OPEN.containsKey(p.getUUID());
    }

    /** Vergeet een openstaande vraag. */
    public static void vergeet(ServerPlayer p) {
        OPEN.remove(p.getUUID());
    }

    /** De vertaalde tekst van {@code sleutel}. */
    public static Component tekst(String sleutel) {
        return Component.translatable(sleutel);
    }
}
