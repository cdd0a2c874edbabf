package nl.qualero.guhs.feature.vadsrijk.klassen.spec;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.BoomKnoop;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klasse;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.feature.vadsrijk.klassen.Advancement;
import nl.qualero.guhs.feature.vadsrijk.klassen.boom.Boom;

/**
 * Regels voor spec kiezen, wisselen, gevecht-staat en migratie van oude saves.
 * Wisselen ruilt de spec-knoop om in de boom van de klasse; knopen die daardoor
 * hun vereiste kwijtraken vallen mee weg.
 */
public final class Specs {
    /** Wachttijd tussen twee wissels. */
    public static final long WISSEL_MS = 10 * 60_000L;

    /** Hoelang na een klap iemand nog in gevecht telt. */
    static final int GEVECHT_TICKS = 10 * 20;
    static final Map<UUID, Long> GEVECHT = new ConcurrentHashMap<>();

    /** Spelers die voor tests buiten de balie mogen wisselen. */
    public static final Set<UUID> TEST_BALIE = ConcurrentHashMap.newKeySet();

    private Specs() {}

    // --- spec kiezen -------------------------------------------------------

    @Nullable
    public static Spec spec(Player p, String klasse) {
        // A class without a tree is looked up with an empty set.
        return Spec.uit(klasse, Spelers.data(p).boom.getOrDefault(klasse, Set.of()));
    }

    @Nullable
    public static Spec spec(Player p) {
        return spec(p, Spelers.klasse(p).id());
    }

    /** Zit p in de klasse en spec van s, en minstens op advancement-stap {@code stap}? */
    public static boolean heeft(Player p, Spec s, int stap) {
        if (!Spelers.klasse(p).id().equals(s.klasse) || !Spelers.heeftKnoop(p, s.knoop())) return false;
        // A stap of 0 or less checks only class and spec node.
        return stap <= 0 || Advancement.stap(p, s.klasse) >= stap;
    }

    /** Mag p in deze klasse nog een spec kiezen? */
    public static boolean open(Player p, String klasse) {
        return spec(p, klasse) == null
                && Spelers.data(p).extra("klassen").getBooleanOr("spec_open_" + klasse, false);
    }

    /** Zet of wist de open-vlag. */
    public static void zetOpen(SpelerData d, String klasse, boolean aan) {
        if (aan) d.extra("klassen").putBoolean("spec_open_" + klasse, true);
        else d.extra("klassen").remove("spec_open_" + klasse);
    }

    /** Kiest spec s. {@code null} = gelukt, anders een reden-sleutel
     *  (voor de commando-output). */
    @Nullable
    public static String kies(ServerPlayer p, Spec s) {
        // Refuses while a spec exists, so a caller must remove the old spec node first. It also
        // refuses unless the open flag is set.
        if (spec(p, s.klasse) != null) return "al";
        if (!open(p, s.klasse)) return "nog_niet";
        SpelerData d = Spelers.data(p);
        Boom.knopen(d, s.klasse).add(s.knoop());
        zetOpen(d, s.klasse, false);
        // From step 0, choosing a spec completes step 1. Otherwise the current step's ceremony is
        // replayed after a sync.
        if (Advancement.stap(p, s.klasse) == 0) {
            Advancement.voltooi(p, s.klasse, 1);
        } else {
            Spelers.sync(p);
            Advancement.ceremonie(p, s.klasse, Advancement.stap(p, s.klasse));
        }
        return null;
    }

    // --- wisselen ----------------------------------------------------------

    /** Mag p wisselen? {@code null} = ja, anders de reden-sleutel onder
     *  "vadsrijk.klassen.spec.nee.". */
    @Nullable
    public static String waaromGeenWissel(ServerPlayer p, String klasse, boolean aanBalie, long nuMs) {
        Spec nu = spec(p, klasse);
        // Checks run in this order and the first failing reason is returned. TEST_BALIE bypasses
        // only the balie check.
        if (nu == null) return "geen";
        if (!aanBalie && !TEST_BALIE.contains(p.getUUID())) return "balie";
        if (inGevecht(p)) return "gevecht";
        if (Arenas.op(p.getX(), p.getY(), p.getZ()) != null) return "arena";
        if (wisselOver(p, nuMs) > 0) return "wacht";
        return null;
    }

    /** Resterende wachttijd tot de volgende wissel, in seconden (naar boven afgerond). */
    public static long wisselOver(Player p, long nuMs) {
        long laatst = Spelers.data(p).extra("klassen").getLongOr("spec_wissel", 0L);
        // Rounds up to whole seconds: 300,000 ms left gives 300 s, 1 ms left gives 1 s. Once the
        // wait is over, the result drops to zero or below and max clamps it to 0. A missing or
        // non-positive stamp means no wait at all.
        return laatst <= 0 ? 0 : Math.max(0, (laatst + WISSEL_MS - nuMs + 999) / 1000);
    }

    /** Ruilt de spec om voor de andere — {@code null} bij gelukt, anders de reden-sleutel. */
    @Nullable
    public static String wissel(ServerPlayer p, String klasse, boolean aanBalie, long nuMs) {
        String nee = waaromGeenWissel(p, klasse, aanBalie, nuMs);
        if (nee != null) return nee;

        Spec oud = spec(p, klasse);
        SpelerData d = Spelers.data(p);
        Set<String> heeft = Boom.knopen(d, klasse);
        // oud is non-null here because waaromGeenWissel already returned "geen" otherwise.
        heeft.remove(oud.knoop());
        heeft.add(oud.ander().knoop());
        // Pruning removes nodes that depended on the old spec's node.
        snoei(Klassen.van(klasse), heeft);
        // The cooldown stamp is only written on a successful swap.
        d.extra("klassen").putLong("spec_wissel", nuMs);
        Spelers.sync(p);
        return null;
    }

    /**
     * Haalt knopen weg waarvan een vereiste niet meer in de boom staat, tot er
     * niets meer wegvalt. Een vereiste met "|" is voldaan als een van de
     * alternatieven aanwezig is.
     */
    static void snoei(@Nullable Klasse k, Set<String> heeft) {
        if (k == null) return;
        boolean weg = true;
        // Removing one node can break the requirement of a node already checked earlier in this
        // pass, so passes repeat until one removes nothing.
        while (weg) {
            weg = false;
            for (BoomKnoop b : k.boom()) {
                // Nodes with a negative row are never pruned. A node with an empty vereist list is
                // never removed.
                if (b.rij() < 0 || !heeft.contains(b.id())) continue;
                for (String v : b.vereist()) {
                    boolean een = false;
                    for (String alt : v.split("\\|")) een |= heeft.contains(alt);
                    if (!een) { heeft.remove(b.id()); weg = true; break; }
                }
            }
        }
    }

    // --- gevecht -----------------------------------------------------------

    /** Markeert p als nu in gevecht. */
    static void gevochten(ServerPlayer p) {
        GEVECHT.put(p.getUUID(), p.level().getGameTime());
    }

    /** Heeft p binnen {@link #GEVECHT_TICKS} ticks gevochten? */
    public static boolean inGevecht(ServerPlayer p) {
        Long t = GEVECHT.get(p.getUUID());
        // Game time is read from the player's current level. GEVECHT_TICKS is 200 ticks, which is
        // 10 seconds at 20 ticks per second. Entries are only removed by zetGevecht(false).
        return t != null && p.level().getGameTime() - t < GEVECHT_TICKS;
    }

    /** Zet de gevecht-staat aan of wist hem. */
    public static void zetGevecht(ServerPlayer p, boolean aan) {
        if (aan) gevochten(p);
        else GEVECHT.remove(p.getUUID());
    }

    // --- migratie ----------------------------------------------------------

    /** Versie van de spec-opslag: 1 = oude boom met vier adv-stappen,
     *  2 = de huidige indeling. */
    public static final int VERSIE = 2;

    /**
     * Zet een v1-save om naar v2: oude adv-stappen worden nieuwe stappen, de
     * overige boom-knopen vervallen en de spec-keuze gaat open waar nog geen
     * spec is. Eenmalig via de versie-vlag. Geeft terug of er iets veranderde.
     */
    public static boolean migreer(SpelerData d) {
        var x = d.extra("klassen");
        if (x.getIntOr("spec_v", 1) >= VERSIE) return false;    // al gemigreerd of nieuwe save
        // The version is written before the loop, so a save is migrated at most once, even if
        // nothing changes.
        x.putInt("spec_v", VERSIE);
        boolean iets = false;
        for (var k : Klassen.alle()) {
            var heeft = Boom.knopen(d, k.id());
            String pre = Spec.prefix(k.id());
            int oud = 0;
            for (int s = 4; s >= 1; s--)
                if (heeft.contains(pre + "_adv" + s)) { oud = s; break; }
            // Old adv steps 3 or 4 become new step 2, and old step 2 becomes step 1. Old step 1
            // becomes step 1 only if the class level reaches nodigLevel(0); otherwise it becomes
            // 0.
            int nieuw = oud >= 3 ? 2 : oud >= 2 ? 1
                    : oud == 1 && d.level(k.id()) >= Advancement.nodigLevel(0) ? 1 : 0;
            int voor = heeft.size();
            // Keeps only known nodes with a negative row that are not adv nodes. Unknown ids and
            // all row nodes are dropped.
            heeft.removeIf(id -> {                              // oude advs en boom-knopen weg
                var b = Boom.knoop(k, id);
                return b == null || b.rij() >= 0 || id.startsWith(pre + "_adv");
            });
            for (int s = 1; s <= nieuw; s++) heeft.add(pre + "_adv" + s);
            // A player who gets a step but has no spec is offered the spec choice through the open
            // flag.
            if (nieuw >= 1 && Spec.uit(k.id(), heeft) == null) zetOpen(d, k.id(), true);
            iets |= oud > 0 || voor != heeft.size();
        }
        return iets;
    }
}
