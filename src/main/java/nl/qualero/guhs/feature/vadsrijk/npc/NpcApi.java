package nl.qualero.guhs.feature.vadsrijk.npc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

/**
 * API voor andere spel-systemen: zet hier je haken, lees de voortgang.
 */
public final class NpcApi {
    private NpcApi() {}

    /** Questlog-vlag die zone 1 als klaar markeert. */
    public static final String ZONE1_VLAG = "zone1_klaar";

    /** Haken die afgaan zodra zone 1 klaar is. */
    public static final List<Consumer<ServerPlayer>> ZONE1_KLAAR = new CopyOnWriteArrayList<>();
    /** Generieke quest-klaar-haak: (speler, questId). */
    public static final List<BiConsumer<ServerPlayer, String>> QUEST_KLAAR = new CopyOnWriteArrayList<>();
    /** Generieke melding-haak: (speler, soort, waarde). */
    public static final List<MeldHaak> MELD = new CopyOnWriteArrayList<>();

    @FunctionalInterface public interface MeldHaak { void meld(ServerPlayer p, String soort, String waarde); }

    /**
     * Een generieke voortgang-melding door het spel.
     * Voedt MELD-doelen: {@code soort:waarde} telt op, {@code soort:*} is het wildcard (elke waarde telt).
     */
    public static void meld(ServerPlayer p, String soort, String waarde) {
        // Een klasse-melding telt ook mee voor elk KLASSE-doel.
        if (soort.equals("klasse")) Questlog.tel(p, Quest.Doel.Type.KLASSE, d -> true, 1);
        // With soort "a" and waarde "b" the key is "a:b". A MELD goal matches either that key or
        // "a:*".
        String sleutel = soort + ":" + waarde;
        // Every matching goal gets 1, so one report can advance several goals at once.
        Questlog.tel(p, Quest.Doel.Type.MELD, d -> d.doel().equals(sleutel) || d.doel().equals(soort + ":*"), 1);
        // Hooks run after the questlog has counted, so they see the updated progress.
        MELD.forEach(h -> h.meld(p, soort, waarde));
    }

    /** Heeft deze speler zone 1 volledig klaar? */
    public static boolean zone1Klaar(ServerPlayer p) {
        return Questlog.vlag(p, ZONE1_VLAG);
    }

    /** Zet de "zone 1 klaar"-vlag en laat de haken afgaan. Idempotent. */
    static void zetZone1Klaar(ServerPlayer p) {
        // This guard makes the hooks fire at most once per player.
        if (zone1Klaar(p)) return;
        // The flag is set before the hooks run, so a hook that calls this again returns at once.
        Questlog.zetVlag(p, ZONE1_VLAG, true);
        ZONE1_KLAAR.forEach(h -> h.accept(p));
    }

    /** Is deze quest door de speler klaar? */
    public static boolean questKlaar(ServerPlayer p, String questId) {
        return Questlog.klaar(p, questId);
    }

    /** Heeft de speler deze quest aangenomen? */
    public static boolean questActief(ServerPlayer p, String questId) {
        return Questlog.actief(p, questId);
    }
}
