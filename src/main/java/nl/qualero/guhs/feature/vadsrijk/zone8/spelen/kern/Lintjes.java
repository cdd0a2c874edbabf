package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Z3Data;

/**
 * Lintjes: de beloning voor de spellen, per speler opgeslagen samen met de behaalde sterren,
 * het aantal potjes per dag en de mislukte pogingen.
 */
public final class Lintjes {
    private Lintjes() {
    }

    /**
     * Key of the stored data. Renaming it loses all saved lintjes, stars and counters.
     */
    public static final String SLICE = "z8spelen";

    /** Basisloon per potje. */
    public static final int BASIS = 2;
    /** Extra lintjes per ster. */
    public static final int PER_STER = 3;
    /** Na zoveel potjes per dag in een spel levert een potje nog maar de helft op. */
    public static final int VOL_PER_DAG = 10;

    public static CompoundTag tag(Player p) {
        return Spelers.data(p).extra(SLICE);
    }

    /** Wat je op zak hebt. */
    public static int aantal(Player p) {
        return tag(p).getIntOr("lintjes", 0);
    }

    /** Geeft n lintjes; een negatief aantal neemt af, nooit onder nul. */
    public static void geef(Player p, int n) {
        // Example: with 3 held and n = -5 the result is 0, not -2.
        tag(p).putInt("lintjes", Math.max(0, aantal(p) + n));
    }

    /** Neemt n lintjes af, alleen als er genoeg zijn. */
    public static boolean neem(Player p, int n) {
        if (aantal(p) < n) {
            return false;
        }
        tag(p).putInt("lintjes", aantal(p) - n);
        return true;
    }

    /** Het hoogste aantal sterren dat in een spel behaald is. */
    public static int ster(Player p, String spel) {
        return tag(p).getCompoundOrEmpty("ster").getIntOr(spel, 0);
    }

    /** Hoeveel potjes vandaag in dit spel gespeeld zijn. */
    public static int potjesVandaag(Player p, String spel) {
        // The day is checked first, so a count from a previous day reads as 0.
        dag(p);
        return tag(p).getCompoundOrEmpty("potjes").getIntOr(spel, 0);
    }

    /** Bij een nieuwe dag gaan de tellers van de potjes op nul. */
    private static void dag(Player p) {
        String nu = Z3Data.dag();
        // Any change of the day string resets the counters, not only a later day.
        if (!nu.equals(tag(p).getStringOr("dag", ""))) {
            tag(p).putString("dag", nu);
            // The counters of all games reset together.
            tag(p).put("potjes", new CompoundTag());
        }

    }

    // De waarde van het n-de potje van vandaag: boven VOL_PER_DAG maar de helft, naar boven afgerond.
    public static int waarde(int sterren, int n) {
        int bonus = BASIS + PER_STER * sterren;
        // Example: 2 stars give 2 + 6 = 8. The 11th game that day gives (8 + 1) / 2 = 4, while the
        // 10th still gives 8.
        return n > VOL_PER_DAG ? (bonus + 1) / 2 : bonus;
    }

    /**
     * Telt een gespeeld potje, onthoudt de sterren en geeft de lintjes. Geeft het aantal verdiende lintjes terug.
     */
    public static int verdien(ServerPlayer p, String spel, int sterren) {
        dag(p);
        var potjes = tag(p).getCompoundOrEmpty("potjes");
        int n = potjes.getIntOr(spel, 0) + 1;
        potjes.putInt(spel, n);
        // The tag is written back because getCompoundOrEmpty returns a detached tag when the key
        // is missing.
        tag(p).put("potjes", potjes);
        zetSter(p, spel, sterren);
        // The reward uses this game's stars, not the best stored.
        int v = waarde(sterren, n);
        geef(p, v);
        return v;
    }

    /** Onthoudt de sterren alleen als het er meer zijn dan eerder. */
    public static void zetSter(Player p, String spel, int sterren) {
        if (sterren > ster(p, spel)) {
            var s = tag(p).getCompoundOrEmpty("ster");
            s.putInt(spel, sterren);
            tag(p).put("ster", s);
        }
    }

    /** Telt een mislukte poging; geeft het aantal mislukte pogingen terug. */
    static int mislukt(ServerPlayer p, String spel) {
        var m = tag(p).getCompoundOrEmpty("mislukt");
        // This count is not reset by the day change; only gelukt clears it.
        int n = m.getIntOr(spel, 0) + 1;
        m.putInt(spel, n);
        tag(p).put("mislukt", m);
        return n;
    }

    /** Gelukt: de teller van mislukte pogingen vervalt. */
    static void gelukt(ServerPlayer p, String spel) {
        var m = tag(p).getCompoundOrEmpty("mislukt");
        m.remove(spel);
        tag(p).put("mislukt", m);
    }

    /**
     * Of de speler in elk spel minstens een ster heeft; van "boog" en "valk" is een van beide genoeg.
     */
    public static boolean overalEenSter(Player p) {
        return ster(p, "steek") > 0
                && ster(p, "taart") > 0
                && ster(p, "zeepkist") > 0
                && (ster(p, "boog") > 0 || ster(p, "valk") > 0);
    }

}
