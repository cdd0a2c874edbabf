package nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern;

import java.time.LocalDate;
import java.time.ZoneId;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;

/**
 * Gedeelde bouwstenen voor de z9-spelen: het "dag"-getal (met een
 * instelbare verschuiving), mislukte pogingen, highscores, meldingen
 * en questvoorwaarden.
 */
public final class Z9Dag {

    /**
     * Every per-player day, failure count and record sits under this key, so renaming it leaves
     * stored data unread.
     */
    public static final String SLICE = "z9spelen";
    /** Tijdzone waarin een nieuwe dag begint. */
    private static final ZoneId HIER = ZoneId.of("Europe/Amsterdam");
    /** Verschuiving van het dag-getal, in dagen. */
    public static int verschuif = 0;
    /** Laat {@link #na} en {@link #vanaf} altijd slagen. */
    public static boolean allesOpen = false;

    private Z9Dag() {
    }

    /** Het huidige dag-getal: epochdag in {@link #HIER} plus {@link #verschuif}. */
    public static long dag() {
        // The day turns over at midnight Amsterdam time, not server time. verschuif moves every
        // day check at once, e.g. 1 makes everything marked today read as not done.
        return LocalDate.now(HIER).toEpochDay() + verschuif;
    }

    /** Deterministische dagkeuze uit een pool van n items. */
    public static int vandaag(String pool, int n) {
        // The inner floorMod keeps the pool offset in 0..n-1 even for a negative hashCode.
        // Example: dag 20000, offset 3, n 7 gives 20003 mod 7 = 4. n 0 throws.
        return (int) Math.floorMod(dag() + Math.floorMod(pool.hashCode(), n), (long) n);
    }

    public static CompoundTag data(ServerPlayer p) {
        return Spelers.data(p).extra(SLICE);
    }

    public static boolean vandaagGedaan(ServerPlayer p, String wat) {
        // A missing key reads as -1, which never matches the current day.
        return data(p).getLongOr("dag_" + wat, -1) == dag();
    }

    public static void zetGedaan(ServerPlayer p, String wat) {
        data(p).putLong("dag_" + wat, dag());
    }

    /** Telt een mislukte poging; bij de derde wordt de teller gewist en is het resultaat true. */
    public static boolean mislukt(ServerPlayer p, String spel) {
        // Successive calls return false, false, true; the third call clears the counter, so the
        // cycle starts over.
        int n = data(p).getIntOr("mis_" + spel, 0) + 1;
        if (n >= 3) {
            data(p).remove("mis_" + spel);
            return true;
        }
        data(p).putInt("mis_" + spel, n);
        return false;
    }

    public static void gelukt(ServerPlayer p, String spel) {
        data(p).remove("mis_" + spel);
    }

    /** Sla een waarde op als die het record verbetert; lager = beter als {@code lager}. */
    public static boolean record(ServerPlayer p, String spel, int waarde, boolean lager) {
        String key = "best_" + spel;
        // -1 means no record yet, so the first value is always stored. A stored negative value
        // also counts as no record.
        int oud = data(p).getIntOr(key, -1);
        boolean breek = oud < 0 || (lager ? waarde < oud : waarde > oud);
        if (!breek) {
            return false;
        }
        data(p).putInt(key, waarde);
        return true;
    }

    public static int best(ServerPlayer p, String spel) {
        return data(p).getIntOr("best_" + spel, -1);
    }

    /** Meldt dat het spel gespeeld is. */
    public static void gespeeld(ServerPlayer p, String spel) {
        NpcApi.meld(p, "z9spel", spel + ":gespeeld");
    }

    /** Eén verhaal-melding voor zone 9. */
    public static void verhaal(ServerPlayer p, String melding) {
        NpcApi.meld(p, "z9", melding);
    }

    /** Is de quest afgerond (of staat alles open)? */
    public static boolean na(ServerPlayer p, String quest) {
        return allesOpen || Questlog.klaarLees(p, quest);
    }

    /** Is de quest afgerond of actief (of staat alles open)? */
    public static boolean vanaf(ServerPlayer p, String quest) {
        return allesOpen || Questlog.klaarLees(p, quest) || Questlog.actief(p, quest);
    }
}
