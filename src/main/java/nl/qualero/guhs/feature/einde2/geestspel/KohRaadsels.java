package nl.qualero.guhs.feature.einde2.geestspel;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.geestwezens.GeestWezen;
import nl.qualero.guhs.feature.einde2.geestwezens.KohEntity;
import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.quest.GuhAdvancements;

/**
 * **Koh** en zijn drie raadsels.
 * Mechaniek: je klikt Koh, staat stil ({@link #STIL_TICKS} ticks) tot hij het
 * raadsel uitspreekt; beantwoord alle drie goed → hij overhandigt **Kohs Masker**.
 *
 * <p>Beweeg je, spring, sluip of sprint je tijdens het wachten, dan valt Koh stil
 * en moet je hem opnieuw aanklikken.
 */
public final class KohRaadsels {

    /** Hoeveel ticks je stil moet staan voor Koh het raadsel uitspreekt (~3,5 sec). */
    public static final int STIL_TICKS = 70;
    /**
     * Used both as the dialogue key for Praat.luister and as the advancement id granted after the
     * third riddle.
     */
    private static final String SLEUTEL = "einde2_geest_spel_koh";
    /** Goede optie per raadsel (1=A, 2=B, 3=C). */
    static final int[] GOED = {2, 1, 2};

    /**
     * Start tick and position at the click; tick measures both the wait and any movement against
     * these.
     */
    private record Wacht(long sinds, Vec3 plek) {}
    /**
     * An entry exists only while a player is standing still for a riddle. It is removed on
     * movement, when the riddle is asked, and in stop.
     */
    private static final Map<UUID, Wacht> WACHT = new ConcurrentHashMap<>();

    private KohRaadsels() {}

    private static Verhaallijn lijn() { return GeestLijnen.koh(); }

    static void register() {
        Praat.luister(SLEUTEL, (p, spreker, optie) -> {
            // Option 0 or lower is ignored; only 1..3 count as an answer.
            if (optie > 0) antwoord(p, optie);
        });
    }

    static boolean mag(ServerPlayer p) {
        return E2Verhaal.klaar(p, "guhvatar_water") && GeestToegang.zoneOpen(p, "koh_grot");
    }

    /** Raak Koh → begin (of herinner) het raadsel. */
    static boolean klikWezen(ServerPlayer p, GeestWezen w) {
        // False means this click is not Koh's to handle. True consumes it, even when only a hint
        // is shown.
        if (!"koh".equals(GeestPlek.markerVan(w)) || !mag(p)) return false;
        if (lijn().klaar(p)) {
            GeestSpel.zeg(p, w, "", "gui.guhs.einde2_geest_spel.koh.na."
                    + p.getRandom().nextInt(3));
            return true;
        }
        // Te ver van de raadselplek — loop dichterbij om te praten.
        if (!GeestPlek.bij(p, "koh_raadsel", 4.5) && GeestPlek.pos("koh_raadsel") != null) {
            GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.koh.dichterbij");
            return true;
        }
        // Al stil aan het wachten op zijn raadsel?
        if (WACHT.containsKey(p.getUUID())) return true;
        lijn().begin(p);
        // The welcome plays once, and only before the first riddle is solved.
        if (lijn().stap(p) == 0 && !lijn().vlag(p, "uitleg")) {
            lijn().vlag(p, "uitleg", true);
            GeestSpel.zeg(p, w, "", "gui.guhs.einde2_geest_spel.koh.welkom");
        }
        begin(p, w);
        return true;
    }

    /** Start het "stil staan"-wachten voordat Koh het volgende raadsel uitspreekt. */
    private static void begin(ServerPlayer p, GeestWezen koh) {
        // Replaces any earlier wait for this player, so the count starts again from zero.
        WACHT.put(p.getUUID(), new Wacht(p.level().getGameTime(), p.position()));
        GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.koh.stil");
        GeestSpel.geluid(p, "geest.koh_kraak", 0.9F, 1.0F);
        if (koh instanceof KohEntity k) k.zetAnimatie("praat");
    }

    /** Elke tick: houdt je stil → na wachttijd klinkt het raadsel. */
    static void tick(ServerPlayer p) {
        Wacht w = WACHT.get(p.getUUID());
        if (w == null) return;
        // Beweegt (of springt/sluipt/sprint) → Koh valt stil; opnieuw aanklikken.
        boolean beweegt = p.position().distanceToSqr(w.plek()) > 0.35 * 0.35
                || !p.onGround() || p.isShiftKeyDown() || p.isSprinting();
        if (beweegt) {
            WACHT.remove(p.getUUID());
            GeestSpel.geluid(p, "geest.koh_kraak", 1.0F, 0.6F);
            p.level().sendParticles(p, ParticleTypes.SQUID_INK, false, false,
                    p.getX(), p.getY() + 1.6, p.getZ(), 10, 0.2, 0.2, 0.2, 0.01);
            GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.koh.emotie."
                    + p.getRandom().nextInt(3));
            return;
        }
        long t = p.level().getGameTime() - w.sinds();
        // Stiltegeluid in de eerste helft van elke seconde; de toonhoogte stijgt per seconde.
        if (t > 0 && t % 20 < 10) {
            GeestSpel.geluid(p, "geest.koh_stilte", 0.4F, 1.0F + (float)(t / 20) * 0.05F);
        }
        // Wachtmaat: vijf bolletjes vullen tot het raadsel valt.
        int bolletjes = (int) Math.min(5, t * 5 / STIL_TICKS);
        GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.koh.stil_teller",
                "●".repeat(bolletjes) + "○".repeat(5 - bolletjes));
        if (t >= STIL_TICKS) {
            // Removed before asking, so the next tick cannot ask the same riddle again.
            WACHT.remove(p.getUUID());
            vraag(p);
        }
    }

    /** Koh spreekt het raadsel uit, met drie antwoordopties. */
    private static void vraag(ServerPlayer p) {
        int r = lijn().stap(p) + 1; // 1..3
        // stap counts the riddles already solved, so r is 1..3. After all three, nothing is asked.
        if (r > 3) return;
        String k = "gui.guhs.einde2_geest_spel.koh.raadsel." + r;
        net.minecraft.world.entity.Entity koh = GeestPlek.bewoner(p.level(), "koh");
        GeestSpel.praat(p, SLEUTEL, java.util.List.of(
                        GeestSpel.regel(koh, "entity.guhs.koh", k + ".vraag")),
                new Praat.Optie(1, k + ".a"), new Praat.Optie(2, k + ".b"),
                new Praat.Optie(3, k + ".c"));
    }

    static void antwoord(ServerPlayer p, int optie) {
        int stap = lijn().stap(p);
        // Also keeps stap a valid index into GOED (0..2).
        if (stap >= 3) return;
        net.minecraft.world.entity.Entity koh = GeestPlek.bewoner(p.level(), "koh");
        String k = "gui.guhs.einde2_geest_spel.koh.raadsel." + (stap + 1);
        // A wrong answer keeps the progress; the same riddle comes back after a new wait.
        if (optie != GOED[stap]) {
            GeestSpel.zeg(p, koh, "entity.guhs.koh", k + ".fout");
            GeestSpel.geluid(p, "geest.koh_kraak", 0.9F, 0.7F);
            // Fout: opnieuw stil staan voor hetzelfde raadsel.
            if (koh instanceof GeestWezen gw) begin(p, gw);
            return;
        }
        GeestSpel.zeg(p, koh, "entity.guhs.koh", k + ".goed");
        // Progress is stored before the klaar check, so the third correct answer completes the
        // line.
        lijn().zet(p, stap + 1);
        if (lijn().klaar(p)) {
            GeestSpel.geef(p, E2GeestSpelFeature.KOH_MASKER.get(), 1);
            nl.qualero.guhs.quest.GuhAdvancements.grant(p, SLEUTEL);
            GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.koh.masker");
            GeestSpel.geluid(p, "stinger.opgelost", 0.8F, 0.8F);
        } else {
            // Riddles left. Example: after the first correct answer, 3 − 1 = 2.
            GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.koh.nog",
                    3 - lijn().stap(p));
            // Goed: opnieuw stil staan voor het volgende raadsel.
            if (koh instanceof GeestWezen gw) begin(p, gw);
        }
    }

    /**
     * Ends a wait silently, without the sound or particles of breaking it.
     */
    static void stop(ServerPlayer p) { WACHT.remove(p.getUUID()); }
}
