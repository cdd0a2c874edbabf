package nl.qualero.guhs.feature.vadsrijk.klassen.boom;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import nl.qualero.guhs.feature.vadsrijk.kern.Levels;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.BoomKnoop;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klasse;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;

/** Point-buy: skillpunten, een minimumniveau per knoop en uitsluitingen. */
public final class Boom {
    private Boom() {}

    /** Wachttijd na een respec, in ms. */
    public static final long RESPEC_MS = 0L;

    /** Minimumniveau om een knoop te nemen; ontbrekend = altijd. */
    public static final Map<String, Integer> MIN_LEVEL = new ConcurrentHashMap<>();

    /** De knoop met dit id in een klasse, of null. */
    @Nullable
    public static BoomKnoop knoop(Klasse k, String id) {
        for (BoomKnoop b : k.boom()) if (b.id().equals(id)) return b;
        return null;
    }

    /** Som van de kosten van de gekozen knopen. */
    public static int besteed(Klasse k, Set<String> heeft) {
        int n = 0;
        // Ids that are not in this class's tree count for nothing. Adv nodes cost 0.
        for (BoomKnoop b : k.boom()) if (heeft.contains(b.id())) n += b.kosten();
        return n;
    }

    public static int vrij(Klasse k, Set<String> heeft, int level) {
        // This goes negative when spent points exceed the points for the level; waaromNiet then
        // answers "punten".
        return Levels.skillpunten(level) - besteed(k, heeft);
    }

    /** Waarom dit nog niet kan ("al"/"onbekend"/"uitgesloten"/"vereist"/"level"/"punten"), of null als het kan. */
    @Nullable
    public static String waaromNiet(Klasse k, Set<String> heeft, int level, String id) {
        // The order of the checks decides which code is returned. An owned node gives "al" even if
        // it is excluded, and exclusion is reported before missing prerequisites.
        BoomKnoop b = knoop(k, id);
        if (b == null || b.rij() < 0) return "onbekend"; // een adv-knoop is geen boomkeuze.
        if (heeft.contains(id)) return "al";
        for (String uit : Bomen.uitgesloten(id)) if (heeft.contains(uit)) return "uitgesloten";
        for (String v : b.vereist()) { // een "a|b" is EEN keuze tussen twee knopen, niet "beide vereist"
            boolean een = false;
            // The pipe is escaped because split takes a regex. An unescaped "|" would split the
            // string into single characters.
            for (String alt : v.split("\\|")) een |= heeft.contains(alt);
            if (!een) return "vereist";
        }
        if (level < MIN_LEVEL.getOrDefault(id, 0)) return "level";
        if (vrij(k, heeft, level) < b.kosten()) return "punten";
        return null;
    }

    /** De gekozen knopen van een klasse; maakt een lege set aan als die nog ontbreekt. */
    public static Set<String> knopen(SpelerData d, String klasse) {
        // Mutates d.boom. LinkedHashSet keeps the nodes in purchase order.
        return d.boom.computeIfAbsent(klasse, k -> new LinkedHashSet<>());
    }

    /** Koop een knoop in de ACTIEVE klasse. Geeft een foutcode bij een weigering, anders null. */
    @Nullable
    public static String koop(ServerPlayer p, String id) {
        return koop(p, Spelers.klasse(p).id(), id);
    }

    /** Koop een knoop in een GEKOZEN klasse. Geeft een foutcode bij een weigering, anders null. */
    @Nullable
    public static String koop(ServerPlayer p, String klasse, String id) {
        SpelerData d = Spelers.data(p);
        Klasse k = Klassen.van(klasse);
        if (k == null) return "onbekend";
        Set<String> heeft = knopen(d, k.id());
        // Uses the level of the class being bought into, not the active class.
        String nee = waaromNiet(k, heeft, d.level(k.id()), id);
        if (nee != null) return nee;
        // Adds to the live set from d.boom, then syncs so the client sees the purchase.
        heeft.add(id);
        Spelers.sync(p);
        return null;
    }

    /** Herbegin de keuzes van een klasse (verwijdert alléén de boomknopen — adv-pad blijft) en zet
     *  het moment waarop een volgende respec mag. Geeft "leeg" als er niets te herbeginnen is. */
    @Nullable
    public static String respec(SpelerData d, String klasse, long nuMs) {
        Klasse k = Klassen.van(klasse);
        // Runs before the null check, so even an unknown klasse gets an empty set in d.boom.
        Set<String> heeft = knopen(d, klasse);
        // A set holding only adv nodes or unknown ids spends 0 points. It returns "leeg" and is
        // left untouched.
        if (k == null || besteed(k, heeft) == 0) return "leeg";
        // Verwijdert de BOOMKNOPEN (rij >= 0) en onbekende ids; een adv-pad-knoop blijft.
        heeft.removeIf(id -> {
            BoomKnoop b = knoop(k, id);
            return b == null || b.rij() >= 0;
        });
        // With RESPEC_MS at 0, respecKlaar is simply nuMs.
        d.respecKlaar = nuMs + RESPEC_MS;
        return null;
    }

    /** Resterende wachttijd tot een respec weer mag; altijd 0. */
    public static long respecOver(SpelerData d, long nuMs) { return 0L; }

    public static boolean heeft(Player p, String id) {
        return Spelers.heeftKnoop(p, id);
    }
}
